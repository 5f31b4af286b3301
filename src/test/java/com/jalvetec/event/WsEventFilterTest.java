/*
 * Checks that WsEventFilter's in-memory filter(event) and the event manager's database query agree
 * on which events each filter takes. Three events are stored through a manager whose trap handler
 * does nothing, and the third is acknowledged. Each filter is then run both ways, and assertTaken
 * demands the same IDs, newest first, from both.
 */
package com.jalvetec.event;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvetec.TestDatabase;
import com.jalvetec.topology.WsDatabaseTopologyManagerTest;
import com.jalvetec.util.ID;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

public class WsEventFilterTest {
	/**
	 * Builds an unsaved event; the path parts become the source path, and the type name is always
	 * test.
	 */
	static WsEvent event(String time, int severity, int type, String ip, String... path) {
		WsEvent event = new WsEvent();
		event.setTimeDate(time);
		event.setSeverity(severity);
		event.setType(new WsEvent.EventType(type, "test"));
		WsEvent.EventSource source = new WsEvent.EventSource();
		source.setSourcePath(path);
		source.setIp(ip);
		event.setSource(source);
		return event;
	}

	static WsEventFilter filter(Consumer<WsEventFilter> criteria) {
		WsEventFilter filter = new WsEventFilter();
		criteria.accept(filter);
		return filter;
	}

	@Test
	void theFilterTakesTheEventsThatTheManagersQueryTakes() throws Exception {
		WsDatabaseTopologyManagerTest.freshTables();
		TestDatabase.execute("INSERT INTO eventtypes VALUES (2, 'Alarm')");
		WsAbstractHttpEventManager manager = new WsAbstractHttpEventManager(0, TestDatabase.DRIVER, TestDatabase.url(),
				TestDatabase.user(), TestDatabase.password()) {
			public void onTrap(Vector varBinds, String community, String ip) {
			}
		};
		List<WsEvent> events = List.of(event("2024-01-01 10:00:00", 1, 1, "127.0.0.1", "Lab", "printer"),
				event("2024-01-02 10:00:00", 3, 2, "10.0.0.1", "Router"), event("2024-01-03 10:00:00", 5, 1, null, "Lab", "scanner"));
		for (WsEvent event : events)
			manager.addEvent(event);
		events.get(2).setAckStatus(new WsEvent.Acknowledgment("ann", "2024-01-04 09:00:00", true));
		// Acknowledges the third event in the database as well as in its object, so the query and
		// the in-memory filter both see it.
		manager.changeEventState(true, new Vector<WsEvent>(events.subList(2, 3)));

		assertTaken("3 2 1", filter(f -> {}), manager, events);
		assertTaken("2", filter(f -> { f.setStartID(2); f.setEndID(2); }), manager, events);
		// The end date written without zero padding must stand for the same time as the padded
		// form.
		assertTaken("2", filter(f -> { f.setStartDate("2024-01-02 00:00:00"); f.setEndDate("2024-1-2 10:00:00"); }), manager, events);
		assertTaken("3 2", filter(f -> f.setStartSeverity(2)), manager, events);
		assertTaken("2 1", filter(f -> f.setEndSeverity(4)), manager, events);
		assertTaken("3", filter(f -> f.setAcknowledged(1)), manager, events);
		assertTaken("2 1", filter(f -> f.setAcknowledged(0)), manager, events);
		assertTaken("3 1", filter(f -> f.setEventType(1)), manager, events);
		assertTaken("3", filter(f -> { f.setEventType(1); f.setStartSeverity(3); }), manager, events);
		// a part of the source, or all of it; the case does not matter
		assertTaken("3 1", filter(f -> f.setSourcePath("lab")), manager, events);
		assertTaken("1", filter(f -> f.setSourcePath("lab\\Printer")), manager, events);
		// Source filter type 2 takes only a whole source match, the address in brackets included,
		// so the name alone below matches nothing.
		assertTaken("2", filter(f -> { f.setSourcePath("router[10.0.0.1]"); f.setSourceFilterType(2); }), manager, events);
		assertTaken("", filter(f -> { f.setSourcePath("Router"); f.setSourceFilterType(2); }), manager, events);
	}

	/** Both the manager's query and filter(event) take the events of these IDs, newest first. */
	static void assertTaken(String ids, WsEventFilter filter, WsAbstractHttpEventManager manager, List<WsEvent> events) {
		List<String> queried = new ArrayList<String>(), filtered = new ArrayList<String>();
		// The manager's reply is a Vector of WsEvent in query order.
		for (Object event : (Vector<?>) manager.getEvents(filter))
			queried.add(((WsEvent) event).getId().toString());
		for (WsEvent event : events)
			if (filter.filter(event))
				filtered.add(0, event.getId().toString());
		assertEquals(ids, String.join(" ", queried), "query");
		assertEquals(ids, String.join(" ", filtered), "filter");
	}
}
