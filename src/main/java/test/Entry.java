package test;

import java.util.HashMap;
import java.util.Map;

/**
 * The traps of one second, counted by trap type and by source IP.
 */
public class Entry {
	private Map<String, Integer> countByType = new HashMap<String, Integer>();
	private Map<String, Integer> countByIp = new HashMap<String, Integer>();

	public void add(String type, String ip) {
		countByType.put(type, getCount4Type(type) + 1);
		countByIp.put(ip, getCount4Ip(ip) + 1);
	}

	public int getCount4Type(String type) {
		Integer count = countByType.get(type);
		return count == null ? 0 : count;
	}

	public int getCount4Ip(String ip) {
		Integer count = countByIp.get(ip);
		return count == null ? 0 : count;
	}
}
