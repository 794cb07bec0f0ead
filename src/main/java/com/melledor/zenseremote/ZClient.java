/*
 * Runs a Cordova plugin that controls a home-control unit over a line-based TCP text protocol,
 * where each request and reply is one ">>text<<" line. Each JavaScript action runs on the Cordova
 * thread pool under one static lock. Most actions open a socket to host args[0] and port args[1],
 * log in with the code in args[2], send one command, log out, close the socket and answer through
 * the callback. The socket, writer and reader are static fields shared by all calls, so the lock
 * keeps exchanges from interleaving. getType, getName, getFloor and getRoom open nothing
 * themselves and use the socket that openConnection leaves open until closeConnection.
 */
package com.melledor.zenseremote;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZClient extends CordovaPlugin 
{	
	/**
	 * Milliseconds, used both as the connect timeout and as the read timeout, so readLine gives up
	 * after 3 s of silence.
	 */
	private static final int SOCKET_TIMEOUT = 3000;
	/**
	 * Pause in milliseconds between the up to three connect attempts in openSocket.
	 */
	private static final int RETRY_TIMEOUT = 300;

	/**
	 * Monitor held for a whole action, from open to close, so only one command sequence uses the
	 * static socket at a time.
	 */
	private static final Object lockObj = new Object();

	/**
	 * Connection state shared by all actions: openSocket sets these, closeSocket clears them, and
	 * executeCommand sends only while socket is non-null.
	 */
	private static Socket socket = null;
	private static PrintWriter writer = null;
	private static BufferedReader reader = null;
		
	@Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView); 
    }
        
	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException 
	{
		// execute returns at once, and the result arrives later through callbackContext. Arguments
		// by position: 0 host, 1 port, 2 login code, 3 device, scene or day number, 4 and 5 extra
		// values.
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				synchronized (lockObj) {
					try {
						if (action.equals("setOn")) {
							if (openSocket(args.getString(0), args.getInt(1))) {
								// A nonzero login result closes the socket and is sent as the error.
								int login = commandLogin(args.getInt(2));
								if (login != 0) { 
									closeSocket();
									callbackContext.error(login);
									return; 
								}
								
								// The boolean from commandSetOn is not read, so success here
								// reports that connect and login worked.
								commandSetOn(args.getInt(3));

								commandLogout();
								closeSocket();
								
								callbackContext.success();
							} else {
								// 1000 is the error code for every case where no socket could be
								// opened.
								callbackContext.error(1000);
							}
						} else if (action.equals("setOff")) {
							if (openSocket(args.getString(0), args.getInt(1))) {
								int login = commandLogin(args.getInt(2));
								if (login != 0) { 
									closeSocket();
									callbackContext.error(login);
								
									return; 
								}

								commandSetOff(args.getInt(3));

								commandLogout();
								closeSocket();
								
								callbackContext.success();
							} else {
								callbackContext.error(1000);
							}
						} else if (action.equals("setFade")) {
							if (openSocket(args.getString(0), args.getInt(1))) {
								int login = commandLogin(args.getInt(2));
								if (login != 0) { 
									closeSocket();
									callbackContext.error(login);
								
									return; 
								}

								commandSetFade(args.getInt(3), args.getInt(4));

								commandLogout();
								closeSocket();
							
								callbackContext.success();
							} else {
								callbackContext.error(1000);
							}
						} else if (action.equals("setSimulationOn")) {
							if (openSocket(args.getString(0), args.getInt(1))) {
								int login = commandLogin(args.getInt(2));
								if (login != 0) { 
									closeSocket(); 
									callbackContext.error(login);
								
									return; 
								}

								commandSetSimulationOn();

								commandLogout();
								closeSocket();
							
								callbackContext.success();
							} else {
								callbackContext.error(1000);
							}
						} else if (action.equals("setSimulationOff")) {
							if (openSocket(args.getString(0), args.getInt(1))) {
								int login = commandLogin(args.getInt(2));
								if (login != 0) { 
									closeSocket(); 
									callbackContext.error(login);
								
									return; 
								}

								commandSetSimulationOff();
							
								commandLogout();
								closeSocket();
							
								callbackContext.success();
							} else {
								callbackContext.error(1000);
							}
						
						} else if (action.equals("getDevices")) {
							if (openSocket(args.getString(0), args.getInt(1))) {
								int login = commandLogin(args.getInt(2));
								if (login != 0) { 
									closeSocket(); 
									callbackContext.error(login);
						
									return; 
								}

								// An empty or unrecognised reply gives an empty int array, which
								// is sent as an empty JSON array with success.
								int[] devices = commandGetDevices();
							
								commandLogout();
								closeSocket();
 
                                JSONArray returnValues = new JSONArray();

                                for (int value : devices) {
                                    returnValues.put(value); 
                                }     

								callbackContext.success(returnValues);
							} else {
								callbackContext.error(1000);
							}
						} else if (action.equals("getType")) {
							// No socket is opened here; without an earlier openConnection,
							// executeCommand returns null on each try and the result is -1.
							int type = commandGetType(args.getInt(3));

							callbackContext.success(type);
						} else if (action.equals("getName")) {
							String name = commandGetName(args.getInt(3));

                            // For a name of exactly 15 characters, one trailing non-ASCII
                            // character is removed because of the $ anchor; shorter names are
                            // passed through unchanged.
                            if ( name != null && name.length() == 15 )
                            {
                                name = name.replaceAll("[^\\x00-\\x7f]$","");
                            }

							callbackContext.success(name);
						} else if (action.equals("getFloor")) {
							String floor = commandGetFloor(args.getInt(3));
						
							callbackContext.success(floor);
						} else if (action.equals("getRoom")) {
							String room = commandGetRoom(args.getInt(3));
						
							callbackContext.success(room);
						} else if (action.equals("getWattNow")) {
							if (openSocket(args.getString(0), args.getInt(1))) {
								int login = commandLogin(args.getInt(2));
								if (login != 0) { 
									closeSocket();
									callbackContext.error(login);
									return; 
								} 
								
								// Waits 2 s between login and the WNow query.
								Thread.sleep(2000);

								int wattNow = commandGetWattNow(args.getInt(3));
							
								commandLogout();
								closeSocket();
							
								callbackContext.success(wattNow);
							} else {
								callbackContext.error(1000);
							}
						} else if (action.equals("getState")) {
							if (openSocket(args.getString(0), args.getInt(1))) {
								int login = commandLogin(args.getInt(2));
								if (login != 0) {
									closeSocket(); 
									callbackContext.error(login);
									return; 
								}

								// args[4] chooses whether to wait 2 s after login before reading
								// the state.
								if (args.getBoolean(4)) {
									Thread.sleep(2000);
								}
								
								int state = commandGetState(args.getInt(3));
							
								commandLogout();
								closeSocket();

								// The reply carries the requested id next to the state, so the
								// caller can match each reply to its device.
								JSONObject returnValue = new JSONObject();
								returnValue.put("id", args.getInt(3));
								returnValue.put("state", state);

								callbackContext.success(returnValue);
							} else {
								callbackContext.error(1000);
							}
						} else if (action.equals("getSimulationState")) {
							if (openSocket(args.getString(0), args.getInt(1))) {
								int login = commandLogin(args.getInt(2));
								if (login != 0) { 
									closeSocket(); 								
									callbackContext.error(login);
									return; 
						
								}

								boolean simulationState = commandGetSimulationState();
					
								commandLogout();
								closeSocket();
							
								// The boolean is sent as 1 for true and 0 for false.
								callbackContext.success((simulationState) ? 1 : 0);
							} else {
								callbackContext.error(1000);
							}
						} else if (action.equals("getTotalConsumptionForDay")) {
							if (openSocket(args.getString(0), args.getInt(1))) {
								int login = commandLogin(args.getInt(2));
								if (login != 0) { 	
									closeSocket(); 
									callbackContext.error(login);
								
									return; 
								}

								int totalConsumptionForDay = commandGetTotalConsumptionForDay(args.getInt(3));
							
								commandLogout();
								closeSocket();
														
								callbackContext.success(totalConsumptionForDay);
							} else {
								callbackContext.error(1000);
							}
						} else if (action.equals("setAllOff")) {
							if (openSocket(args.getString(0), args.getInt(1))) {
								int login = commandLogin(args.getInt(2));
								if (login != 0) { 
									closeSocket(); 
									callbackContext.error(login);
							
									return; 
								}

								commandSetAllOff();
										
								commandLogout();
								closeSocket();
							
								callbackContext.success();
							} else {
								callbackContext.error(1000);
							}
						} else if (action.equals("getVersion")) {
							if (openSocket(args.getString(0), args.getInt(1))) {
								// The version is asked for without a login or logout.
								int version = commandGetVersion();
							
								closeSocket();
														
								callbackContext.success(version);
							} else {
								callbackContext.error(1000);
							}
						} else if (action.equals("getStatus")) {
							if (openSocket(args.getString(0), args.getInt(1))) {
								int login = commandLogin(args.getInt(2));
								if (login != 0) { 
									closeSocket(); 
									callbackContext.error(login);
								
									return; 
								}

								String aliveStatusString = commandGetStatus();
								
								commandLogout();
								closeSocket();
														
								callbackContext.success(aliveStatusString);
							} else {
								callbackContext.error(1000);
							}
						} else if (action.equals("setSceneRun")) {
							if (openSocket(args.getString(0), args.getInt(1))) {
								int login = commandLogin(args.getInt(2));
								if (login != 0) { 
									closeSocket(); 
									callbackContext.error(login);
									
									return; 
								}

								commandSetSceneRun(args.getInt(3));
							
								commandLogout();
								closeSocket();
							
								callbackContext.success();
							} else {
								callbackContext.error(1000);
							}
						} else if (action.equals("setSceneInit")) {
							if (openSocket(args.getString(0), args.getInt(1))) {
								int login = commandLogin(args.getInt(2));
								if (login != 0) { 
									closeSocket(); 
									callbackContext.error(login);
									
									return; 
								}

								commandSetSceneInit(args.getInt(3));
							
								commandLogout();
								closeSocket();
							
								callbackContext.success();
							} else {
								callbackContext.error(1000);
							}
						} else if (action.equals("setSceneAddSet")) {
							if (openSocket(args.getString(0), args.getInt(1))) {
								int login = commandLogin(args.getInt(2));
								if (login != 0) { 
									closeSocket(); 
									callbackContext.error(login);
									
									return; 
								}

								commandSetSceneAddSet(args.getInt(3), args.getInt(4), args.getInt(5));
							
								commandLogout();
								closeSocket();
							
								callbackContext.success();
							} else {
								callbackContext.error(1000);
							}
						} else if (action.equals("setSceneAddFade")) {
							if (openSocket(args.getString(0), args.getInt(1))) {
								int login = commandLogin(args.getInt(2));
								if (login != 0) { 
									closeSocket(); 
									callbackContext.error(login);
									
									return; 
								}

								commandSetSceneAddFade(args.getInt(3), args.getInt(4), args.getInt(5));
							
								commandLogout();
								closeSocket();
							
								callbackContext.success();
							} else {
								callbackContext.error(1000);
							}
						} else if (action.equals("verifyConnection")) {
							// Only tests whether a TCP connect succeeds within args[2]
							// milliseconds, on a separate socket; the shared fields are not
							// touched.
							boolean verifyConnection = verifyConnection(args.getString(0), args.getInt(1), args.getInt(2));
													
							callbackContext.success((verifyConnection) ? 1 : 0);
						} else if (action.equals("verifyCode")) {
							if (openSocket(args.getString(0), args.getInt(1))) {
								// Unlike the other actions, the login result goes back as a
								// success value, refusal codes included; logout is sent only after
								// a login that returned 0.
								int verifyCode = commandLogin(args.getInt(2));

								if (verifyCode == 0) {
									commandLogout();
								}

								closeSocket();
														
								callbackContext.success(verifyCode);
							} else {
								callbackContext.error(1000);
							}
						} else if (action.equals("getIP")) {
							String ip = getIP(cordova.getActivity());
							
							callbackContext.success(ip);
						} else if (action.equals("openConnection")) {
							// Leaves the socket open and logged in for the later getType, getName,
							// getFloor and getRoom calls; closeConnection ends it.
							if (openSocket(args.getString(0), args.getInt(1))) {
								int login = commandLogin(args.getInt(2));
								if (login != 0) {
									closeSocket();
									callbackContext.error(login);
									return;
								}
								
								callbackContext.success();
							} else {
								callbackContext.error(1000);
							}
						} else if (action.equals("closeConnection")) {
							closeSocket();
							callbackContext.success();
						} else if (action.equals("haveWifiConnection"))	{
                            boolean haveWifiConnection = haveWifiConnection(cordova.getActivity());
							
							callbackContext.success((haveWifiConnection) ? 1 : 0);
						} 
					} catch (JSONException ex) {
						Log.e("MelledorRemote", ex.getMessage());
					} catch (InterruptedException ex) {
						Log.e("MelledorRemote", ex.getMessage());
					}
				}
			}
		});
		
		// Every action name gets true, and a name that matches no branch never gets a callback.
		return true;
	}
	
	private static int commandLogin(int zensecode) {
		String response = executeCommand("Login", zensecode);

		// No reply gives -1. ">>Login Refused 3<<" is cut at index 16, just after ">>Login Refused
		// ", which leaves "3<<" and gives 3. ">>Login Ok<<" gives 0, and any other reply gives -1.
		return (response != null) ? (response.contains(">>Login Refused") ? Integer.parseInt(response.substring(16).replace("<<", "").trim()) : ((response != null && response.contains(">>Login Ok<<")) ? 0 : -1)) : -1;
	}
	
	private static boolean commandLogout() {
		return (executeCommand("Logout") != null);
	}
	
	public static boolean commandSetOn(int id) {
		// For id 5 this sends ">>Set 5 1<<"; true means only that some reply line came back.
		return (executeCommand("Set", id, "1") != null);
	}

	public static boolean commandSetOff(int id) {
		return (executeCommand("Set", id, "0") != null);
	}
	
	public static boolean commandSetFade(int id, int fade) {
		// The fade level goes out as the value, so id 5 at level 50 is ">>Fade 5 50<<".
		return (executeCommand("Fade", id, String.valueOf(fade)) != null);
	}
	
	public static boolean commandSetSimulationOn() {
		return (executeCommand("Sim On") != null);
	}

	public static boolean commandSetSimulationOff() {
		return (executeCommand("Sim Off") != null);
	}

	private static int[] commandGetDevices() {
		String deviceList = executeCommand("Get Devices");
		int[] devices;

		if (deviceList != null && deviceList.contains(">>Get Devices ")) {
			// ">>Get Devices " is 14 characters, so ">>Get Devices 1,4,7<<" gives "1,4,7" and then
			// [1,4,7]. ">>Get Devices <<" splits to one empty string, which gives length 0.
			String[] deviceIds = deviceList.substring(14).replace("<<", "").split(",");	
			devices = new int[deviceIds[0].trim().isEmpty() ? 0 : deviceIds.length];
	
    		for (int i = 0; i < devices.length; i++) {
    			devices[i] = Integer.parseInt(deviceIds[i].trim());
    		}
    	} else {
    		devices = new int[0];
    	}    	
    	
    	return devices;
	}
	
	private static int commandGetType(int id) {
		int type = -1;
        String devicetype = null;
        
        // Up to three tries while the reply is null, whether from no socket, a read timeout or a
        // reply containing "Timeout".
        for (int i = 0; devicetype == null && i < 3; i++) {
            devicetype = executeCommand("Get Type", id);
        }
        
        if ( devicetype != null && devicetype.contains(">>Get Type ") ) {
            devicetype = devicetype.substring(11).replace("<<", "").trim();
            
            // A "?" reply leaves type at -1.
            if ( !devicetype.equals("?") )
                type = Integer.parseInt(devicetype);
        }
            
        return type;
	}

	private static String commandGetName(int id) {
		String name = null;

        for (int i = 0; name == null && i < 3; i++) {
            name = executeCommand("Get Name", id);
        }

        // Index 12 is one past the 11-character ">>Get Name " prefix, so ">>Get Name 'Lamp'<<"
        // gives "Lamp" after "'<<" is removed.
        return (name != null && name.contains(">>Get Name ")) ? name.substring(12).replace("'<<", "").trim() : null;
	}
	
	private static String commandGetFloor(int id) {
		String floor = null;

		for (int i = 0; floor == null && i < 3; i++) {
            floor = executeCommand("Get Floor", id);
        }

        // Same scheme with a 12-character prefix: ">>Get Floor '1st'<<" gives "1st".
        return (floor != null && floor.contains(">>Get Floor ")) ? floor.substring(13).replace("'<<", "").trim() : null;
	}
	
	private static String commandGetRoom(int id) {
		String room = null;

		for (int i = 0; room == null && i < 3; i++) {
            room = executeCommand("Get Room", id);
        }

        // ">>Get Room " is 11 characters, so ">>Get Room 'Hall'<<" gives "Hall".
        return (room != null && room.contains(">>Get Room ")) ? room.substring(12).replace("'<<", "").trim() : null;
                	
	}
	
	private static int commandGetWattNow(int id) {
		String wattnow = executeCommand("WNow", id);

		// The command goes out as "WNow", but the reply must contain the upper-case ">>WNOW ";
		// ">>WNOW 230<<" gives 230, and anything else gives 0.
		return (wattnow != null && wattnow.contains(">>WNOW ")) ? Integer.parseInt(wattnow.substring(7).replace("<<", "").trim()) : 0;
	}

	private static int commandGetState(int id) {
		String getValue = executeCommand("Get", id);

		// ">>Get 1<<" is cut at index 6 and gives 1; no reply gives 0.
		return (getValue != null && getValue.contains(">>Get ")) ? Integer.parseInt(getValue.substring(6).replace("<<", "").trim()) : 0;
	}
	
	private static boolean commandGetSimulationState() {
		String result = executeCommand("Sim ?");

		// Reads the single character at index 8, just after ">>Sim ? ", so ">>Sim ? 1<<" gives
		// true.
		return (result != null && result.contains(">>Sim ? ")) ? (Integer.valueOf(result.substring(8, 9)) == 1) : false;
	}
	
	private static int commandGetTotalConsumptionForDay(int day) {
		// The day number is joined into the command, so day 2 sends ">>WTotal2D<<". Index 11
		// covers one- and two-digit days once trim removes the leftover space: ">>WTotal2D 500<<"
		// gives 500.
		String Wtotal = executeCommand("WTotal" + day + "D");

		return (Wtotal != null && Wtotal.contains(">>WTotal" + day + "D")) ? Integer.parseInt(Wtotal.substring(11).replace("<<", "").trim()) : 0;
	}
	 
	private static boolean commandSetAllOff() {
		// The command text is sent as it stands; any reply line counts as true.
		return (executeCommand("Sluk Alt") != null);
	}
	
	private static int commandGetVersion() {
		String version = executeCommand("Version");
		
		// ">>Version " is 10 characters, so ">>Version 12<<" gives 12.
		return (version != null && version.contains(">>Version ")) ? Integer.parseInt(version.substring(10).replace("<<", "").trim()) : 0;
	}

	private static boolean commandSetSceneRun(int sceneid) {
		String result = executeCommand("Scene Run", sceneid);
		
		// Only an exact ">>Scene Run Ok<<" reply counts as success.
		return (result != null && result.equals(">>Scene Run Ok<<"));
	}

	private static boolean commandSetSceneInit(int sceneid) {
		String result = executeCommand("Scene Init", sceneid);
		
		return (result != null && result.equals(">>Scene Init Ok<<"));
	}

	private static boolean commandSetSceneAddSet(int sceneid, int deviceid, int state) {
		// Scene 2, device 5, state 1 sends ">>Scene Add 2 Set 5 1<<".
		String result = executeCommand("Scene Add " + sceneid + " Set " + deviceid + " " + state);
		
		return (result != null && result.equals(">>Scene Add Ok<<"));
	}

	private static boolean commandSetSceneAddFade(int sceneid, int deviceid, int state) {
		// Same as the set form with "Fade"; the third number goes out as the fade value.
		String result = executeCommand("Scene Add " + sceneid + " Fade " + deviceid + " " + state);
		
		return (result != null && result.equals(">>Scene Add Ok<<"));
	}
	
	// Each hex word becomes a 32-bit binary string; later words are placed first.
	private static String commandGetStatus() {
		String result = executeCommand("Get Status");
		String statusReturnValue;
		
		if (result != null && result.contains(">>Get Status ")) {
			// ">>Get Status " is 13 characters, and the rest splits on single spaces; each word
			// has its first two characters skipped before hex parsing, so "0x1 0x2" gives pad(2)
			// followed by pad(1), 64 characters in all.
			String[] statusString = result.substring(13).replace("<<", "").trim().split(" ");
			statusReturnValue = "";
			
			for (String status : statusString) {
				long decimalValue = Long.parseLong(status.trim().substring(2), 16);
				String binaryValue = Long.toBinaryString(decimalValue).trim();
				
				// Left-pads to 32 digits; a value wider than 32 bits stays longer.
				while (binaryValue.length() < 32) {
					binaryValue = "0" + binaryValue;
				}
				
				statusReturnValue = binaryValue + statusReturnValue;
			}
		} else {
			statusReturnValue = null;
		}
		
		return statusReturnValue;
	}
	
	private static boolean openSocket(String ip, int port) {
		boolean success = true;
		int count = 0;
	
		// An existing socket, such as one left by openConnection, is reused without a new connect.
		// Otherwise up to three tries are made, each of up to 3000 ms plus a 300 ms pause.
		while (socket == null && count < 3) {
			socket = getSocket(ip, port);
			
			if (socket == null) {
				count ++;
				
				try {
					Thread.sleep(RETRY_TIMEOUT);
				} catch (InterruptedException ex1) {
				}
			}
		}
		
		// Fresh writer and reader are made even for a reused socket, which replaces the earlier
		// ones.
		if (socket != null && socket.isConnected()) {
			try {
				socket.setSoTimeout(SOCKET_TIMEOUT);
				
				// Autoflush is on, so each println in executeCommand is sent at once.
				writer = new PrintWriter(socket.getOutputStream(), true);
		        reader = new BufferedReader(new InputStreamReader(socket.getInputStream()), 8192);
			} catch (Exception ex) {
				success = false;
				
				// After a stream or timeout setup failure the socket is closed and nulled, so the
				// next openSocket connects again.
				try {
					socket.close();
				} catch (IOException ex1) {
				}
				socket = null;
			}
		} else {
			success = false;
		}
		
		return success;
	}

	/**
	 * Each field is null-checked, so calling with nothing open does nothing. Any exception while
	 * closing is ignored.
	 */
	private static void closeSocket() {
		try {
			if (writer != null) {
				writer.close();
				writer = null;
			}
			
			if (reader != null) {
				reader.close();
				reader = null;
			}

			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (Exception ex) {
		}
	}

	private static Socket getSocket(String ip, int port) {
		// Returns a connected socket, or null if connect throws, including for an unresolvable
		// host.
		Socket mySocket = new Socket();
		SocketAddress sa;

		sa = new InetSocketAddress(ip, port);

		try {
			mySocket.connect(sa, SOCKET_TIMEOUT);
		} catch (IOException ex) {
			mySocket = null;
		}

		return mySocket;
	}
    
    private static String executeCommand(String command) {
    	// -1 is the marker for "no id", so a real id of -1 can never be sent.
    	return executeCommand(command, -1);
    }
    
    private static String executeCommand(String command, int id) {
    	return executeCommand(command, id, null);
    }
    
    private static String executeCommand(String command, int id, String value) {
    	String returnvalue = null;
    	
    	if (socket != null) {
			// Framing example: ("Get Type", 7, null) becomes ">>Get Type 7<<", and ("Set", 5, "1")
			// becomes ">>Set 5 1<<".
			String cmd = ">>" + command + (id == -1 ? "" : " " + id) + (value == null ? "" : " " + value) + "<<";
				
			writer.println(cmd);
			
			try {
				// Blocks until a line arrives or the 3 s read timeout fires; the timeout is an
				// IOException and leaves null.
				returnvalue = reader.readLine();
			} catch (IOException ex) {
			}
			
			// A reply containing "Timeout" is treated the same as no reply.
			if (returnvalue == null || returnvalue.contains("Timeout")) {
				returnvalue = null;
			}
		}
    	
    	return returnvalue;
    }
    
	private static boolean verifyConnection(String ip, int port, int timeout) {
		// This local socket hides the static field, so the check leaves the shared connection
		// alone.
		Socket socket = new Socket();
		SocketAddress sa;
		boolean success = false;
		
		try {
			sa = new InetSocketAddress(ip, port);
			
			socket.connect(sa, timeout);
			socket.close();
			
			success = true;
		} catch (IOException ex) {
		}
		
		return success;
	}
	
	private static String getIP(Activity activity) {
		WifiManager wifiMgr = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
		int ip = wifiMgr.getConnectionInfo().getIpAddress();

		return String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
	}
	
	private static boolean haveWifiConnection(Activity activity) {
		ConnectivityManager connManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Looks at the Wi-Fi network info only; the caller turns the result into 1 or 0.
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		return mWifi.isConnected();
	}
}
