/*
 * Tests AutoDiscovery, which sweeps an IP range with SNMP queries through a DataServer and reports
 * progress and the devices it finds to a requester. One test runs a real local agent in the middle
 * of a three-address loopback range. The other uses dynamic proxies as data servers to check that
 * discovery ends both when every reply comes at once and when it is stopped.
 */
package com.jalvetec.net.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.lang.reflect.Proxy;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AutoDiscoveryTest {

	@Test
	void findsTheAgentInALoopbackRange() throws Exception {
		String agent = NetSnmp.loopbackAddress();
		// Splits the agent's dotted address into the prefix up to the last dot and the final
		// number, so the range runs from one below the agent to one above it.
		String net = agent.substring(0, agent.lastIndexOf('.') + 1);
		int host = Integer.parseInt(agent.substring(net.length()));
		NetSnmp snmpd = NetSnmp.snmpd(agent, 161);
		DataServerImpl dataServer = new DataServerImpl(0, 300, 5, 5);
		List<String> progress = Collections.synchronizedList(new ArrayList<String>());
		CompletableFuture<String> discovered = new CompletableFuture<String>();
		try {
			new AutoDiscovery(new AutoDiscoveryRequester() {
				public void updateDiscoveryProgress(String ip, int percent, String status) {
					progress.add(percent + "% " + status);
				}

				public void discoveredDevices(String[] ip, String[] objId, String[] param, int sent, int found, int known) {
					discovered.complete(Arrays.toString(ip) + Arrays.toString(objId) + " " + param[0].startsWith("Linux")
						+ " " + sent + " " + found + " " + known);
				}
			}, dataServer, net + (host - 1), net + (host + 1), "public", new String[] { ".1.3.6.1.4.1.8072.3.2.10" },
				".1.3.6.1.2.1.1.1.0");

			// Of the three addresses sent, only the agent answers with the expected object ID, and
			// its reply to the queried OID begins with Linux.
			assertEquals("[" + agent + "][.1.3.6.1.4.1.8072.3.2.10] true 3 1 1", discovered.get(5, TimeUnit.SECONDS));
			assertEquals(3, progress.size());
			assertTrue(progress.contains("100% Processing"), progress.toString());
		} finally {
			dataServer.destroy();
			snmpd.stop();
		}
	}

	@Test
	void endsWhenTheLastReplyComesAtOnceAndWhenStopped() throws Exception {
		CountDownLatch built = new CountDownLatch(1);
		CompletableFuture<Integer> discovered = new CompletableFuture<Integer>();
		AutoDiscoveryRequester requester = new AutoDiscoveryRequester() {
			public void updateDiscoveryProgress(String ip, int percent, String status) {
			}

			public void discoveredDevices(String[] ip, String[] objId, String[] param, int sent, int found, int known) {
				discovered.complete(sent);
			}
		};
		// a data server that answers each query with a timeout at once, on the thread that sends it
		DataServer instant = (DataServer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DataServer.class },
			(proxy, method, args) -> {
				// Waits until the constructor has returned, so a timeout delivered on the sending
				// thread only reaches a fully built AutoDiscovery.
				built.await();
				((DataModel) args[0]).onSNMPTimeout(((String[]) args[1])[0], (Integer) args[4]);
				return 0;
			});
		new AutoDiscovery(requester, instant, "127.0.0.1", "127.0.0.3", "public", new String[0], null);
		built.countDown();
		assertEquals(3, discovered.get(5, TimeUnit.SECONDS));

		// a data server that never answers: stop ends the discovery
		AutoDiscovery stopped = new AutoDiscovery(requester, (DataServer) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { DataServer.class }, (proxy, method, args) -> 0), "127.0.0.1", "127.0.0.3", "public", new String[0], null);
		stopped.stop();
		stopped.recieveThread.join(2000);
		assertFalse(stopped.recieveThread.isAlive());
	}
}
