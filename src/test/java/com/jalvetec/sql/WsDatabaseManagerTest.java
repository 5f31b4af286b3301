/*
 * Checks the connection pool kept by WsDatabaseManager: a closed connection is handed back out
 * rather than ended, concurrent borrowers never hold the same connection, and the expiry callback
 * can run while other threads borrow. The shared manager from TestDatabase serves the concurrent
 * tests, while the first test builds a manager of its own. The last test checks that the database
 * name is taken from the URL.
 */
package com.jalvetec.sql;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvetec.TestDatabase;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

public class WsDatabaseManagerTest {

	@Test
	void closedConnectionGoesBackToThePool() throws Exception {
		// TestDatabase.manager() returns one shared instance, so the other tests borrow from the
		// same pool.
		assertSame(TestDatabase.manager(), TestDatabase.manager());
		// a pool of its own: no other test's thread takes its connections, and
		// none is near the use count at which the pool recycles it
		String url = TestDatabase.url() + (TestDatabase.url().contains("?") ? "&" : "?") + "connectTimeout=0";
		WsDatabaseManager manager = WsDatabaseManager.createManager(TestDatabase.DRIVER, url,
				TestDatabase.user(), TestDatabase.password());

		Connection first = manager.openConnection();
		Connection second = manager.openConnection();
		assertNotSame(first, second, "a connection in use is not handed out twice");
		int size = manager.getPoolSize();

		// close() returns the connection to the pool, so the next openConnection hands back the
		// same object and the pool size does not change.
		first.close();
		assertFalse(first.isClosed(), "close gives it back, it stays open");
		assertSame(first, manager.openConnection());
		assertEquals(size, manager.getPoolSize());

		((WsConnection) second).forceClose();
		assertTrue(second.isClosed());
		first.close();
	}

	@Test
	void threadsNeverShareAConnection() throws Exception {
		WsDatabaseManager manager = TestDatabase.manager();
		Set<Connection> held = ConcurrentHashMap.newKeySet();
		AtomicInteger shared = new AtomicInteger();
		ExecutorService pool = Executors.newFixedThreadPool(20);
		for (int t = 0; t < 20; t++)
			pool.execute(() -> {
				for (int i = 0; i < 1000; i++)
					try {
						Connection c = manager.openConnection();
						// A failed add means another thread holds the same connection at this
						// moment.
						if (!held.add(c))
							shared.incrementAndGet();
						Statement s = c.createStatement();
						s.execute("SELECT 1");
						s.close();
						// The connection leaves the set before it is closed, because once closed
						// another thread may borrow it and its add would then count as shared.
						held.remove(c);
						c.close();
					} catch (SQLException e) {
						throw new RuntimeException(e);
					}
			});
		pool.shutdown();
		assertTrue(pool.awaitTermination(30, TimeUnit.SECONDS));
		assertEquals(0, shared.get());
	}

	@Test
	void expiryTimerRunsWhileThreadsOpenConnections() throws Exception {
		WsDatabaseManager manager = TestDatabase.manager();
		ExecutorService pool = Executors.newFixedThreadPool(8);
		for (int t = 0; t < 8; t++)
			pool.execute(() -> {
				for (int i = 0; i < 2000; i++)
					try {
						manager.openConnection().close();
					} catch (SQLException e) {
						throw new RuntimeException(e);
					}
			});
		pool.shutdown();
		// Runs the expiry callback again and again, with a null event, until every borrowing task
		// has ended, so expiry overlaps with openConnection and close.
		while (!pool.isTerminated())
			manager.actionPerformed(null);
	}

	@Test
	void databaseNameComesFromTheUrl() throws Exception {
		assertEquals(TestDatabase.url().replaceAll("^.*/|\\?.*$", ""), TestDatabase.manager().getDatabaseName());
		assertTrue(TestDatabase.manager().isMySql());
	}
}
