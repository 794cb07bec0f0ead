package com.melledor.zenseremote;

import static org.junit.Assert.assertEquals;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The error paths and rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ErrorPathsTest extends UnitCase 
{
	@Test
	public void unreachableUnit() throws Exception {
		unit.close();

		PluginResult result = call("setOn", 5);
		assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
		assertEquals("1000", result.getMessage());

		assertOk("0", app.call(10, "verifyConnection", args(500)));
	}

	@Test
	public void refusedLogin() throws Exception {
		// The refusal's number is the error, and the socket is closed: getType then finds no open
		// connection and gives -1.
		PluginResult refused = app.call(10, "setOn", args(1, 5));
		assertEquals(PluginResult.Status.ERROR.ordinal(), refused.getStatus());
		assertEquals("1", refused.getMessage());
		waitIdle(1);
		assertOk("-1", call("getType", 5));
		assertEquals(0, unit.devices.get(5).value);

		// verifyCode hands on the refusal's number, and sends no Logout.
		assertOk("2", app.call(10, "verifyCode", args(1)));
		assertReceived(">>Login 1<<", ">>Login 1<<");
	}

	@Test
	public void openConnectionReplies() throws Exception {
		connect();
		// A "?" type gives -1.
		assertOk("-1", call("getType", 9));
		// A 15-character name loses one trailing non-ASCII character.
		assertOk("\"Bordlampe stue\"", call("getName", 40));
		disconnect();
	}

	@Test
	public void wifiDown() throws Exception {
		app.setWifi(null);
		assertOk("0", app.call(10, "haveWifiConnection", new JSONArray()));
	}
}
