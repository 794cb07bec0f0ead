package com.melledor.zenseremote;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Starts the app as a phone does and hands calls, as its JavaScript would, to the ZClient that
 * Cordova's PluginManager created from config.xml.
 */
class AppRun 
{
	final MainActivity activity;
	final CordovaPlugin plugin;

	AppRun() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// CordovaActivity gives its web view the id 100.
		SystemWebView webView = activity.findViewById(100);
		plugin = webView.getCordovaWebView().getPluginManager().getPlugin("ZClient");
	}

	/** Executes action; the results that reach its CallbackContext arrive in the queue. */
	BlockingQueue<PluginResult> send(String action, JSONArray args) throws Exception {
		final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<PluginResult>();

		plugin.execute(action, args, new CallbackContext(action, null) {
			@Override
			public void sendPluginResult(PluginResult result) {
				results.add(result);
			}
		});

		return results;
	}

	/** Executes action and waits up to seconds for its result; null when none came. */
	PluginResult call(int seconds, String action, JSONArray args) throws Exception {
		return send(action, args).poll(seconds, TimeUnit.SECONDS);
	}

	/** Sets the phone's Wi-Fi: connected with this IPv4 address, or down when address is null. */
	void setWifi(String address) throws Exception {
		ConnectivityManager connManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connManager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				(address != null) ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, address != null));

		if (address != null) {
			WifiInfo info = ShadowWifiInfo.newInstance();
			shadowOf(info).setInetAddress(InetAddress.getByName(address));
			shadowOf((WifiManager)activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		}
	}
}
