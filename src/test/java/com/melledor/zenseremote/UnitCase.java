package com.melledor.zenseremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;

import stubs.UnitStandIn;

/** The app started and the unit's stand-in listening on a loopback port, for each test. */
abstract class UnitCase 
{
	static final int CODE = 1234;

	UnitStandIn unit;
	AppRun app;
	int port;

	@Before
	public void start() throws Exception {
		unit = new UnitStandIn(CODE, Arrays.asList(
				"device;5;1;Lamp;Ground;Kitchen;60",
				"device;7;2;Heater;First;Bath;1200",
				"device;40;1;Bordlampe stue\u00f8;First;Living;100",
				"day;3;120",
				"version;42"));
		port = unit.start(0);
		app = new AppRun();
	}

	@After
	public void stop() throws Exception {
		unit.close();
	}

	/** Host, port and login code, then the action's own args. */
	JSONArray args(int code, Object... own) {
		JSONArray args = new JSONArray().put("127.0.0.1").put(port).put(code);

		for (Object value : own) {
			args.put(value);
		}

		return args;
	}

	PluginResult call(String action, Object... own) throws Exception {
		return app.call(10, action, args(CODE, own));
	}

	static void assertOk(String message, PluginResult result) {
		assertNotNull("no callback", result);
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		assertEquals(message, result.getMessage());
	}

	void assertReceived(String... lines) {
		assertEquals(Arrays.asList(lines), unit.received);
	}

	/** Waits until the unit has received count lines and has no connection open. */
	void waitIdle(int count) throws Exception {
		for (int i = 0; (unit.received.size() < count || unit.open.get() > 0) && i < 500; i++) {
			Thread.sleep(10);
		}

		assertEquals("connections open at the unit", 0, unit.open.get());
	}

	void connect() throws Exception {
		assertOk("\"OK\"", call("openConnection"));
	}

	void disconnect() throws Exception {
		app.send("closeConnection", new JSONArray());
		waitIdle(0);
	}
}
