/*
 * Runs each ZClient action once from the started MainActivity against a UnitStandIn on loopback,
 * which UnitCase loads with devices 5, 7 and 40, a day 3 total and version 42. Tests using call
 * send host, port and code 1234, so the unit receives Login, the command and Logout on one
 * connection. The connection tests wrap the action in connect and disconnect instead, and no
 * Logout appears.
 */
package com.melledor.zenseremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One test a job: each ZClient action, run from MainActivity against the unit's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends UnitCase 
{
	@Test
	public void setOn() throws Exception {
		assertOk("\"OK\"", call("setOn", 5));
		// The unit stores the Set value on device 5, which starts at 0.
		assertEquals(1, unit.devices.get(5).value);
		assertReceived(">>Login 1234<<", ">>Set 5 1<<", ">>Logout<<");
	}

	@Test
	public void setOff() throws Exception {
		unit.devices.get(5).value = 1;
		assertOk("\"OK\"", call("setOff", 5));
		assertEquals(0, unit.devices.get(5).value);
	}

	@Test
	public void setFade() throws Exception {
		assertOk("\"OK\"", call("setFade", 7, 40));
		assertEquals(40, unit.devices.get(7).value);
	}

	@Test
	public void setAllOff() throws Exception {
		unit.devices.get(5).value = 1;
		unit.devices.get(7).value = 40;
		assertOk("\"OK\"", call("setAllOff"));
		assertEquals(0, unit.devices.get(5).value + unit.devices.get(7).value);
	}

	@Test
	public void setSimulationOn() throws Exception {
		assertOk("\"OK\"", call("setSimulationOn"));
		assertTrue(unit.simulation);
	}

	@Test
	public void setSimulationOff() throws Exception {
		unit.simulation = true;
		assertOk("\"OK\"", call("setSimulationOff"));
		assertFalse(unit.simulation);
	}

	@Test
	public void getSimulationState() throws Exception {
		unit.simulation = true;
		// The unit answers ">>Sim ? 1<<", and the result is that number.
		assertOk("1", call("getSimulationState"));
		assertReceived(">>Login 1234<<", ">>Sim ?<<", ">>Logout<<");
	}

	@Test
	public void getDevices() throws Exception {
		assertOk("[5,7,40]", call("getDevices"));
		assertReceived(">>Login 1234<<", ">>Get Devices<<", ">>Logout<<");

		// A unit with no devices sends ">>Get Devices <<".
		unit.devices.clear();
		assertOk("[]", call("getDevices"));
		// Two calls of three lines each; the wait also checks that the second connection closed.
		waitIdle(6);
	}

	@Test
	public void getState() throws Exception {
		unit.devices.get(7).value = 40;
		// The two-word command makes the unit answer ">>Get 40<<".
		assertOk("{\"id\":7,\"state\":40}", call("getState", 7, false));
		assertReceived(">>Login 1234<<", ">>Get 7<<", ">>Logout<<");
	}

	@Test
	public void getWattNow() throws Exception {
		unit.devices.get(5).value = 1;
		// The unit reports watts only while the device's value is above 0; here that is 60 from
		// the fixture.
		assertOk("60", call("getWattNow", 5));
		assertReceived(">>Login 1234<<", ">>WNow 5<<", ">>Logout<<");
	}

	@Test
	public void getTotalConsumptionForDay() throws Exception {
		// Day and command are joined without a space; 120 is the fixture's day 3 total.
		assertOk("120", call("getTotalConsumptionForDay", 3));
		assertReceived(">>Login 1234<<", ">>WTotal3D<<", ">>Logout<<");
	}

	@Test
	public void getStatusPutsTheLastWordFirst() throws Exception {
		// Devices 5 and 7 are in the first word, 40 in the second.
		assertOk("\"00000000000000000000000100000000" + "00000000000000000000000010100000\"", call("getStatus"));
		assertReceived(">>Login 1234<<", ">>Get Status<<", ">>Logout<<");
	}

	@Test
	public void getVersion() throws Exception {
		assertOk("42", call("getVersion"));
		assertReceived(">>Version<<");
	}

	@Test
	public void setSceneRun() throws Exception {
		// Calling answer directly stores the scene step without a socket, so it never reaches
		// received.
		unit.answer(">>Scene Add 2 Fade 7 80<<");
		assertOk("\"OK\"", call("setSceneRun", 2));
		assertEquals(80, unit.devices.get(7).value);
	}

	@Test
	public void setSceneInit() throws Exception {
		unit.answer(">>Scene Add 2 Fade 7 80<<");
		assertOk("\"OK\"", call("setSceneInit", 2));
		// Running the scene right after Init shows that Init dropped the stored Fade step.
		unit.answer(">>Scene Run 2<<");
		assertEquals(0, unit.devices.get(7).value);
		assertReceived(">>Login 1234<<", ">>Scene Init 2<<", ">>Logout<<");
	}

	@Test
	public void setSceneAddSet() throws Exception {
		assertOk("\"OK\"", call("setSceneAddSet", 2, 5, 1));
		unit.answer(">>Scene Run 2<<");
		assertEquals(1, unit.devices.get(5).value);
		assertReceived(">>Login 1234<<", ">>Scene Add 2 Set 5 1<<", ">>Logout<<");
	}

	@Test
	public void setSceneAddFade() throws Exception {
		assertOk("\"OK\"", call("setSceneAddFade", 2, 7, 80));
		unit.answer(">>Scene Run 2<<");
		assertEquals(80, unit.devices.get(7).value);
		assertReceived(">>Login 1234<<", ">>Scene Add 2 Fade 7 80<<", ">>Logout<<");
	}

	@Test
	public void verifyConnection() throws Exception {
		// Arg 2 is the connect timeout in ms.
		assertOk("1", app.call(10, "verifyConnection", args(500)));
		// The check connects and closes without sending a line, so nothing is received.
		waitIdle(0);
		assertReceived();
	}

	@Test
	public void verifyCode() throws Exception {
		assertOk("0", call("verifyCode"));
		assertReceived(">>Login 1234<<", ">>Logout<<");
	}

	@Test
	public void openConnection() throws Exception {
		connect();
		// The socket stays open after the OK, so the unit counts one connection.
		assertEquals(1, unit.open.get());
		assertReceived(">>Login 1234<<");
		disconnect();

		// A refused login is the error, and leaves no socket open.
		assertEquals(PluginResult.Status.ERROR.ordinal(), app.call(10, "openConnection", args(1)).getStatus());
		// Two Login lines: the accepted one and the refused one with code 1.
		waitIdle(2);
	}

	@Test
	public void getType() throws Exception {
		connect();
		assertOk("2", call("getType", 7));
		disconnect();
		// No Logout line reaches the unit.
		assertReceived(">>Login 1234<<", ">>Get Type 7<<");
	}

	@Test
	public void getName() throws Exception {
		connect();
		// The unit wraps names in single quotes, and the result has them stripped.
		assertOk("\"Lamp\"", call("getName", 5));
		disconnect();
		assertReceived(">>Login 1234<<", ">>Get Name 5<<");
	}

	@Test
	public void getFloor() throws Exception {
		connect();
		assertOk("\"Ground\"", call("getFloor", 5));
		disconnect();
		assertReceived(">>Login 1234<<", ">>Get Floor 5<<");
	}

	@Test
	public void getRoom() throws Exception {
		connect();
		assertOk("\"Kitchen\"", call("getRoom", 5));
		disconnect();
		assertReceived(">>Login 1234<<", ">>Get Room 5<<");
	}

	@Test
	public void closeConnection() throws Exception {
		connect();
		assertEquals(1, unit.open.get());
		// The unit sees the socket close.
		disconnect();
		// With no connection open, getType gives -1 and sends nothing.
		assertOk("-1", call("getType", 5));
		assertReceived(">>Login 1234<<");
	}

	@Test
	public void getIP() throws Exception {
		app.setWifi("192.0.2.7");
		assertOk("\"192.0.2.7\"", app.call(10, "getIP", new JSONArray()));
	}

	@Test
	public void haveWifiConnection() throws Exception {
		app.setWifi("192.0.2.7");
		// Connected Wi-Fi gives 1; ErrorPathsTest shows 0 when it is down.
		assertOk("1", app.call(10, "haveWifiConnection", new JSONArray()));
	}
}
