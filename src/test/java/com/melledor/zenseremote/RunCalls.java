package com.melledor.zenseremote;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The run example, not a test: plain "mvn test" leaves it out. It does what the app's JavaScript
 * would: starts MainActivity and executes each call of a file on the ZClient that Cordova created.
 *
 * mvn -q test -Dtest=RunCalls -Dcalls=FILE [-Dwifi=ADDRESS|off]
 *
 * FILE has a call a line, "ACTION JSON-ARGS"; -Dwifi sets the phone's Wi-Fi, connected with that
 * IPv4 address or down.
 */
@RunWith(RobolectricTestRunner.class)
public class RunCalls 
{
	@Test
	public void run() throws Exception {
		AppRun app = new AppRun();
		String wifi = System.getProperty("wifi");

		if (wifi != null) {
			app.setWifi(wifi.equals("off") ? null : wifi);
		}

		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			String[] call = line.trim().split(" ", 2);

			if (call[0].isEmpty() || call[0].startsWith("#")) {
				continue;
			}

			PluginResult result = app.call(6, call[0], new JSONArray((call.length > 1) ? call[1] : "[]"));

			System.out.println(call[0] + " -> " + ((result != null)
					? PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage()
					: "no callback within 6 s"));
		}
	}
}
