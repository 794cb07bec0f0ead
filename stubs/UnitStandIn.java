/*
 * A stand-in for the home-automation unit that ZClient drives: not the device, a plain program
 * that listens on 127.0.0.1 and answers ZClient's line commands, one reply line each, from its own
 * state. The devices, day totals and version come from a devices file (see the README).
 *
 * Run: java stubs/UnitStandIn.java PORT CODE DEVICES-FILE
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnitStandIn 
{
	public static class Device {
		int type;
		String name;
		String floor;
		String room;
		int watts;
		public int value;
	}

	private static final Pattern WTOTAL = Pattern.compile("WTotal(\\d+)D");

	private final int code;
	private int version;
	private int refusals = 0;
	public boolean simulation = false;
	public final TreeMap<Integer, Device> devices = new TreeMap<>();
	private final Map<Integer, Integer> dayTotals = new HashMap<>();
	private final Map<Integer, List<String[]>> scenes = new HashMap<>();
	/** Every line received, in order. */
	public final List<String> received = Collections.synchronizedList(new ArrayList<>());
	/** Connections open now. */
	public final AtomicInteger open = new AtomicInteger();
	private ServerSocket server;
	private Thread acceptor;

	/**
	 * Lines of the devices file: "device;id;type;name;floor;room;watts", "day;N;total",
	 * "version;N"; empty lines and lines starting with # are skipped.
	 */
	public UnitStandIn(int code, List<String> lines) {
		this.code = code;

		for (String line : lines) {
			String[] f = line.trim().split(";");

			if (f[0].equals("device")) {
				Device d = new Device();
				d.type = Integer.parseInt(f[2]);
				d.name = f[3];
				d.floor = f[4];
				d.room = f[5];
				d.watts = Integer.parseInt(f[6]);
				devices.put(Integer.parseInt(f[1]), d);
			} else if (f[0].equals("day")) {
				dayTotals.put(Integer.parseInt(f[1]), Integer.parseInt(f[2]));
			} else if (f[0].equals("version")) {
				version = Integer.parseInt(f[1]);
			}
		}
	}

	/** Listens on 127.0.0.1 (port 0 takes a free one) and returns the port. */
	public int start(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());

		acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket client = server.accept();
					Thread handler = new Thread(() -> serve(client));
					handler.setDaemon(true);
					handler.start();
				} catch (IOException ex) {
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();

		return server.getLocalPort();
	}

	/**
	 * Returns once nothing listens: a ServerSocket closed while another thread is in accept()
	 * still takes connections until that call ends.
	 */
	public void close() throws Exception {
		server.close();
		acceptor.join();
	}

	private void serve(Socket client) {
		open.incrementAndGet();

		// UTF-8, as an Android phone reads.
		try (Socket s = client;
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true)) {
			String line;

			while ((line = in.readLine()) != null) {
				received.add(line);
				String reply = answer(line);
				System.out.println("unit: " + line + " -> " + reply);
				out.println(reply);
			}
		} catch (IOException ex) {
		} finally {
			open.decrementAndGet();
		}
	}

	public synchronized String answer(String line) {
		String[] w = line.replaceAll("^>>|<<$", "").split(" ");
		Matcher total = WTOTAL.matcher(w[0]);

		if (total.matches()) {
			int day = Integer.parseInt(total.group(1));
			return ">>WTotal" + day + "D " + dayTotals.getOrDefault(day, 0) + "<<";
		}

		switch (w[0]) {
		case "Login":
			return (Integer.parseInt(w[1]) == code) ? ">>Login Ok<<" : ">>Login Refused " + (++refusals) + "<<";
		case "Logout":
			return ">>Logout Ok<<";
		case "Version":
			return ">>Version " + version + "<<";
		case "Set":
		case "Fade":
			return set(Integer.parseInt(w[1]), Integer.parseInt(w[2])) ? ">>" + w[0] + " Ok<<" : ">>" + w[0] + " ?<<";
		case "Sluk":
			for (Device d : devices.values()) {
				d.value = 0;
			}
			return ">>Sluk Alt Ok<<";
		case "Sim":
			if (!w[1].equals("?")) {
				simulation = w[1].equals("On");
			}
			return ">>Sim " + (w[1].equals("?") ? "? " + (simulation ? 1 : 0) : w[1] + " Ok") + "<<";
		case "WNow":
			Device d = devices.get(Integer.parseInt(w[1]));
			return ">>WNOW " + ((d != null && d.value > 0) ? d.watts : 0) + "<<";
		case "Get":
			return get(w);
		case "Scene":
			return scene(w);
		default:
			return ">>" + w[0] + " ?<<";
		}
	}

	private boolean set(int id, int value) {
		Device d = devices.get(id);

		if (d != null) {
			d.value = value;
		}

		return d != null;
	}

	private String get(String[] w) {
		if (w[1].equals("Devices")) {
			List<String> ids = new ArrayList<>();

			for (int id : devices.keySet()) {
				ids.add(String.valueOf(id));
			}

			return ">>Get Devices " + String.join(",", ids) + "<<";
		} else if (w[1].equals("Status")) {
			// Device id n is bit n % 32 of word n / 32; words go out first word first.
			int words = devices.isEmpty() ? 1 : devices.lastKey() / 32 + 1;
			long[] bits = new long[words];
			StringBuilder status = new StringBuilder(">>Get Status");

			for (int id : devices.keySet()) {
				bits[id / 32] |= 1L << (id % 32);
			}

			for (long word : bits) {
				status.append(String.format(" 0x%08X", word));
			}

			return status.append("<<").toString();
		} else if (w.length == 2) {
			Device d = devices.get(Integer.parseInt(w[1]));
			return ">>Get " + ((d != null) ? d.value : "?") + "<<";
		}

		Device d = devices.get(Integer.parseInt(w[2]));

		switch (w[1]) {
		case "Type":
			return ">>Get Type " + ((d != null) ? String.valueOf(d.type) : "?") + "<<";
		case "Name":
			return ">>Get Name '" + ((d != null) ? d.name : "") + "'<<";
		case "Floor":
			return ">>Get Floor '" + ((d != null) ? d.floor : "") + "'<<";
		case "Room":
			return ">>Get Room '" + ((d != null) ? d.room : "") + "'<<";
		default:
			return ">>Get ?<<";
		}
	}

	private String scene(String[] w) {
		int scene = Integer.parseInt(w[2]);

		switch (w[1]) {
		case "Init":
			scenes.put(scene, new ArrayList<>());
			return ">>Scene Init Ok<<";
		case "Add":
			// "Scene Add s Set d v" or "Scene Add s Fade d v": both give device d the value v.
			scenes.computeIfAbsent(scene, k -> new ArrayList<>()).add(new String[] { w[4], w[5] });
			return ">>Scene Add Ok<<";
		case "Run":
			for (String[] step : scenes.getOrDefault(scene, new ArrayList<>())) {
				set(Integer.parseInt(step[0]), Integer.parseInt(step[1]));
			}
			return ">>Scene Run Ok<<";
		default:
			return ">>Scene ?<<";
		}
	}

	public static void main(String[] args) throws Exception {
		UnitStandIn unit = new UnitStandIn(Integer.parseInt(args[1]), Files.readAllLines(Paths.get(args[2])));
		System.out.println("unit stand-in listening on 127.0.0.1:" + unit.start(Integer.parseInt(args[0])));
		Thread.currentThread().join();
	}
}
