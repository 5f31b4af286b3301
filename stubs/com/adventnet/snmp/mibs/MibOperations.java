/*
 * Stand-in for the AdventNet SNMP API, which no registry serves (see README, "stubs/"): only the
 * members that the jalvetec code calls, written from those callers; SNMP4J does the UDP work.
 */
package com.adventnet.snmp.mibs;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Loads MIB files: each must hold an ASN.1 module ("NAME DEFINITIONS ::= BEGIN ... END").
 */
public class MibOperations
{
	static final Pattern MODULE = Pattern.compile("(?s)\\b[A-Z][\\w-]*\\s+DEFINITIONS\\s*::=\\s*BEGIN\\b.*\\bEND\\b");

	/**
	 * Loads the files whose names are given, separated by white space.
	 */
	public void loadMibModules(String mibFileNames) throws MibException, IOException
	{
		for (String fileName : mibFileNames.trim().split("\\s+"))
		{
			StringBuilder text = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new FileReader(fileName)))
			{
				for (String line = reader.readLine(); line != null; line = reader.readLine())
					text.append(line).append('\n');
			}
			if (!MODULE.matcher(text).find())
				throw new MibException(fileName + " holds no MIB module");
		}
	}
}
