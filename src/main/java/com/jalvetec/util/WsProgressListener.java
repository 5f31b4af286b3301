package com.jalvetec.util;

/**
 * Progress callbacks of a long operation (backup, restore, zip).
 */
public interface WsProgressListener {
	public void start(String message, int total);

	public void progressUpdate(String message, long progressOfCurrent, long maxOfCurrent, long progressOfOverral,
			long maxOfOverall);

	public void end(String message, boolean success);
}
