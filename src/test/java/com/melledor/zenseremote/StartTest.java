/*
 * Starting MainActivity through AppRun must leave the plugin Cordova registered under "ZClient" an
 * instance of ZClient.
 */
package com.melledor.zenseremote;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest 
{
	@Test
	public void mainActivityStartsWithZClientRegistered() {
		assertTrue(new AppRun().plugin instanceof ZClient);
	}
}
