/*
 * Supplies an updateable HTTP client whose defaults give app ID 1 and drop errors. Each greet call
 * is appended to CALLS as the name, " x" and the count.
 */
package com.jalvetec.reflect;

import com.jalvetec.net.http.client.WsHttpClient;
import com.jalvetec.net.http.client.WsHttpClientUpdateable;
import com.jalvetec.util.ID;

import java.util.ArrayList;
import java.util.List;

/** A client application of ReflectionCodeGeneratorTest, whose only own method is reflectable. */
public interface Greeter extends WsHttpClientUpdateable {
	/**
	 * Static and never cleared, so it gathers the calls made through every implementation during
	 * the run.
	 */
	List<String> CALLS = new ArrayList<String>();

	default ID getAppID() {
		return new ID(1);
	}

	default void onError(WsHttpClient client, Object data) {
	}

	@ReflectableMethod
	default void greet(String name, int times) {
		CALLS.add(name + " x" + times);
	}
}
