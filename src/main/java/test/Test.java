/*
 * Scratch entry point plus two CSV writers that tabulate per-second counts, with one column per
 * trap type or per IP address, from a map of Entry objects.
 */
package test;

import com.adventnet.snmp.mibs.MibException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Test {
	
	
	public static void main(String[] args) throws FileNotFoundException, MibException,
			IOException {
		byte value= -116;
		// toHexString sign-extends the byte, so -116 prints ffffff8c.
		System.out.println(Integer.toHexString(value));
		int unsigned = value;
		// Masking keeps the low eight bits, turning -116 into 140 (-116 + 256).
		unsigned = unsigned & 0xff;
		System.out.println(unsigned);
	}
	
	public static void printByType(List<String> types, Map<String, Entry> secondsMap) throws FileNotFoundException{
		// Creates or truncates the named file in the working directory.
		PrintStream byTypeReport = new PrintStream(new File("wavion_traps_count_by_type.csv"));
		byTypeReport.print("Time,");
		for (int i=0; i<types.size(); i++){
			byTypeReport.print(types.get(i));
			byTypeReport.print(',');
		}
		byTypeReport.println();
		Iterator<String> iter = secondsMap.keySet().iterator();		
		// Rows follow the map's iteration order; each holds the key and then one count per type,
		// in the header's order.
		while (iter.hasNext()){
			String second = iter.next();
			Entry entry = secondsMap.get(second);
			StringBuilder sb = new StringBuilder(second);
			sb.append(',');
			for (int i=0; i<types.size(); i++){
				sb.append(entry.getCount4Type(types.get(i)));
				sb.append(',');
			}
			// Drops the comma appended after the last count.
			byTypeReport.println(sb.substring(0, sb.length()-1));
		}
		byTypeReport.close();
	}
	
	/**
	 * Same layout as printByType, with counts looked up per IP address.
	 */
	public static void printByIp(List<String> ips, Map<String, Entry> secondsMap) throws FileNotFoundException{
		PrintStream byIPReport = new PrintStream(new File("wavion_traps_count_by_ip.csv"));
		byIPReport.print("Time,");
		for (int i=0; i<ips.size(); i++){
			byIPReport.print(ips.get(i));
			byIPReport.print(',');
		}
		byIPReport.println();
		Iterator<String> iter = secondsMap.keySet().iterator();		
		while (iter.hasNext()){
			String second = iter.next();
			Entry entry = secondsMap.get(second);
			StringBuilder sb = new StringBuilder(second);
			sb.append(',');
			for (int i=0; i<ips.size(); i++){
				sb.append(entry.getCount4Ip(ips.get(i)));
				sb.append(',');
			}
			byIPReport.println(sb.substring(0, sb.length()-1));
		}
		byIPReport.close();
	}
	
	
}
