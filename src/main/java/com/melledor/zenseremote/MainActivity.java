package com.melledor.zenseremote;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: Cordova reads res/xml/config.xml, which registers ZClient, and loads its page.
 */
public class MainActivity extends CordovaActivity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loadUrl(launchUrl);
	}
}
