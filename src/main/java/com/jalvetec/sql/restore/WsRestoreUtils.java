/*
 * Static helpers that build and parse backup archive names with the shared timestamp format from
 * WsDatabaseHandler.
 */
package com.jalvetec.sql.restore;

import com.jalvetec.sql.WsDatabaseHandler;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WsRestoreUtils {

	private static SimpleDateFormat sdf = WsDatabaseHandler.timestamp;

	public static String format(Date date) {
		return sdf.format(date);
	}

	public static Date parse(String s) throws ParseException {
		return sdf.parse(s);
	}

	/**
	 * For example, dir/mydb_<timestamp>.zip.
	 */
	public static String getBackupFileName(String dir, String database, Date date) {
		return dir + File.separatorChar + database + "_" + format(date) + ".zip";
	}

	public static String getTableName(File f) {
		return f.getName().replace(".sql", "");
	}

}
