/*
 * Callback interface that hands listeners the changed system configuration map.
 */
package com.jalvetec.ui.admin;

import java.util.Map;

public interface WsSystemConfigListener {
	void systemConfigChanged(Map<?, ?> config);
}
