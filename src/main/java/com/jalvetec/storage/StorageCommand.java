/*
 * Commands carried in a Payload between remote storage clients and servers.
 */
package com.jalvetec.storage;

import com.jalvetec.util.Command;

public enum StorageCommand implements Command {
	REGISTER, UNREGISTER, ADD, UPDATE, DELETE, GET
}
