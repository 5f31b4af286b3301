/*
 * Formats java.util.logging records as one CRLF-terminated line: optional sequence number,
 * timestamp, level name, then for WARNING and above the simple class name and method, then the
 * message. A thrown exception and its direct cause each append their stack frames as tab-indented
 * lines.
 */
package com.jalvetec.util.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class WsLogFormatter extends Formatter {

	/**
	 * Shared by every instance; the pattern gives day-month-year and time to milliseconds.
	 */
	public static SimpleDateFormat sd = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS");
	private boolean enableSequenceNumber = true;

	public WsLogFormatter() {
	}
	
	public WsLogFormatter(boolean enableSequenceNumber){
		this.enableSequenceNumber = enableSequenceNumber;
	}

	@Override
	public String format(LogRecord record) {
		StringBuffer row = new StringBuffer();

		if (enableSequenceNumber) {
			row.append(record.getSequenceNumber());
			row.append(' ');
		}

		row.append(sd.format(new Date(record.getMillis())));
		row.append(' ');

		row.append(record.getLevel().getName());
		row.append(' ');

		if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
			String className = record.getSourceClassName();

			if (className != null) {
				// Keeps only the text after the last dot, e.g. a.b.Foo becomes Foo; a null name is
				// appended as the text null.
				int lastIndex = className.lastIndexOf(".");
				if (lastIndex > -1)
					className = className.substring(lastIndex + 1);
			}
			row.append(className);
			row.append(' ');
			row.append(record.getSourceMethodName());
			row.append(' ');
		}

		row.append(record.getMessage());

		row.append("\r\n");
		
		Throwable thrown = record.getThrown();
		if (thrown != null) {
			formatThrowable(thrown, row);
			if (thrown.getCause() != null)
				formatThrowable(thrown.getCause(), row);
		}

		return row.toString();
	}
	
	/**
	 * Echoes the row built so far and the standard stack trace to System.err, then appends frames
	 * starting from the last array element, so the outermost caller is listed first.
	 */
	private void formatThrowable(Throwable thrown, StringBuffer row) {

			System.err.println(row.toString());
			thrown.printStackTrace();
			for (int i = thrown.getStackTrace().length - 1; i >= 0; i--) {
				StackTraceElement elem = thrown.getStackTrace()[i];
				row.append('\t');
				row.append("at ");
				row.append(elem.getClassName());
				row.append('.');
				row.append(elem.getMethodName());
				row.append('(');
				row.append(elem.getFileName());
				row.append(':');
				row.append(elem.getLineNumber());
				row.append(')');
				row.append("\r\n");
			}
	}
}
