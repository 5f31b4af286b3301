package com.jalvetec.sql;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvetec.TestDatabase;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

public class WsDatabaseManagerTest {

	@Test
	void closedConnectionGoesBackToThePool() throws Exception {
		WsDatabaseManager manager = TestDatabase.manager();
		assertSame(manager, TestDatabase.manager());

		Connection first = manager.openConnection();
		Connection second = manager.openConnection();
		assertNotSame(first, second, "a connection in use is not handed out twice");
		int size = manager.getPoolSize();

		first.close();
		assertFalse(first.isClosed(), "close gives it back, it stays open");
		assertSame(first, manager.openConnection());
		assertEquals(size, manager.getPoolSize());

		((WsConnection) second).forceClose();
		assertTrue(second.isClosed());
		first.close();
	}

	@Test
	void databaseNameComesFromTheUrl() throws Exception {
		assertEquals(TestDatabase.url().replaceAll("^.*/|\\?.*$", ""), TestDatabase.manager().getDatabaseName());
		assertTrue(TestDatabase.manager().isMySql());
	}
}
