package com.jalvetec.net.snmp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Debian's snmpd or snmptrapd, started by a test with the project's config (snmpd.conf: communities
 * "public" to read and "private" to write; snmptrapd.conf: logs the traps of community "trap");
 * the lines it prints are kept.
 */
public class NetSnmp {
	static final Random random = new Random();

	Process process;
	List<String> output = Collections.synchronizedList(new ArrayList<String>());

	/** A loopback address such as 127.23.5.17 that no other test is likely to use. */
	public static String loopbackAddress() {
		return "127." + (1 + random.nextInt(254)) + "." + random.nextInt(256) + "." + (2 + random.nextInt(250));
	}

	public static int freePort() throws IOException {
		// Port 0 lets the system pick a free UDP port. The socket is closed before returning, so
		// the port is only free at that moment, not reserved.
		try (DatagramSocket socket = new DatagramSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** An SNMP agent answering on address:port. */
	public static NetSnmp snmpd(String address, int port) throws Exception {
		return new NetSnmp("/usr/sbin/snmpd", "snmpd.conf", "udp:" + address + ":" + port);
	}

	/** A trap receiver on 127.0.0.1:port that prints each trap with its varbinds, OIDs in numbers. */
	public static NetSnmp snmptrapd(int port) throws Exception {
		return new NetSnmp("/usr/sbin/snmptrapd", "snmptrapd.conf", "-On", "udp:127.0.0.1:" + port);
	}

	NetSnmp(String program, String config, String... arguments) throws Exception {
		// Options: -f keeps the daemon in the foreground as a child, -Lo logs to stdout for the
		// reader, -C skips the default config files, and -m "" loads no MIBs. Only the project's
		// file given by -c applies.
		List<String> command = new ArrayList<String>(List.of(program, "-f", "-Lo", "-C", "-m", "",
			"-c", getClass().getResource("/" + config).getPath()));
		command.addAll(List.of(arguments));
		// Stderr is merged so startup errors reach output. The reader drains the pipe so the
		// daemon never blocks on a full buffer.
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line = in.readLine(); line != null; line = in.readLine())
					output.add(line);
			} catch (IOException e) {
			}
		});
		// A daemon thread, so a reader still blocked on the pipe never keeps the JVM alive.
		reader.setDaemon(true);
		reader.start();
		// The version banner is the first sign the daemon is up. Five seconds without it means it
		// failed, and the lines so far are in the message.
		if (!waitFor("NET-SNMP version", 1, 5000))
			throw new IllegalStateException(program + " did not start: " + output);
	}

	/** Waits until count lines hold the text; false after timeout ms. */
	public boolean waitFor(String text, int count, long timeout) throws InterruptedException {
		// Polls every 20 ms. A timeout of 0 or less returns false without checking.
		for (long end = System.currentTimeMillis() + timeout; System.currentTimeMillis() < end; Thread.sleep(20)) {
			if (count(text) >= count)
				return true;
		}
		return false;
	}

	public int count(String text) {
		// A synchronized list still needs this lock for streaming. Otherwise the reader's adds can
		// throw ConcurrentModificationException.
		synchronized (output) {
			return (int) output.stream().filter(line -> line.contains(text)).count();
		}
	}

	public String output() {
		synchronized (output) {
			return String.join("\n", output);
		}
	}

	public void stop() throws InterruptedException {
		process.destroy();
		// Waits for the exit so the port is released before another daemon binds it.
		process.waitFor();
	}
}
