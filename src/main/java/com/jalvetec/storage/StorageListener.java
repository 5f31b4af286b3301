/*
 * Callback for add, update and delete events on stored objects.
 */
package com.jalvetec.storage;

import com.jalvetec.sql.WsStorageObject;
import com.jalvetec.util.EventType;

public interface StorageListener {

	<T extends WsStorageObject> void storageNotification(EventType type, T t);

}
