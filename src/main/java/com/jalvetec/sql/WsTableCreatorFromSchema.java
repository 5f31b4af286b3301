/*
 * Reads a SQL script file, drops its comment lines, splits the rest on a delimiter and executes
 * each non-blank piece on the given connection. A failing statement is logged, when logging is on,
 * and skipped, so later statements still run. A missing file is reported as FileNotFoundException.
 */
package com.jalvetec.sql;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a SQL script: its statements are split on a delimiter (";" by default);
 * lines that start with "--" or "#" are comments.
 */
public class WsTableCreatorFromSchema {
	private boolean logErrors = true;
	private Logger logger = Logger.getLogger(getClass().getPackage().getName());

	public void setLogErrors(boolean logErrors) {
		this.logErrors = logErrors;
	}

	public void createBySchema(String schemaFile, Connection c) throws IOException {
		createBySchema(schemaFile, ";", c);
	}

	public void createBySchema(String schemaFile, String delimiter, Connection c) throws IOException {
		StringBuilder script = new StringBuilder();
		try {
			for (String line : Files.readAllLines(Paths.get(schemaFile)))
				if (!line.trim().startsWith("--") && !line.trim().startsWith("#"))
					script.append(line).append('\n');
		} catch (NoSuchFileException e) {
			throw new FileNotFoundException(schemaFile);
		}
		// The delimiter is quoted, so characters such as "|" or "$$" match literally rather than
		// as regex syntax.
		for (String sql : script.toString().split(java.util.regex.Pattern.quote(delimiter))) {
			if (sql.trim().length() == 0)
				continue;
			// Each statement gets its own Statement, which try-with-resources closes even when
			// execute fails.
			try (Statement s = c.createStatement()) {
				s.execute(sql);
			} catch (SQLException e) {
				if (logErrors)
					logger.log(Level.WARNING, schemaFile + ": " + e.getMessage() + "\n" + sql.trim());
			}
		}
	}
}
