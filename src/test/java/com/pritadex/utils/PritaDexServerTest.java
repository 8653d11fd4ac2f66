package com.pritadex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pritadex.ifponto.ClientListener;
import com.pritadex.ifponto.SIINClient;
import com.pritadex.ifponto.SIINMonitor;
import com.pritadex.ifponto.SIINServer;
import com.pritadex.ifponto.ServerListener;
import com.pritadex.ifponto.Version;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The relay (on the ifdevice4j stand-in) with a SIINServer registered and observers through SIINClient. */
public class PritaDexServerTest {

	static int relay;

	/**
	 * The port is released on return, so another process could take it before it is bound again.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		relay = freePort();
		PritaDexServer.start(null, new String[] {"local_port", relay + "", "admins", "127.0.0.1"});
		Path db = Files.createTempDirectory("relay").resolve("ifponto.db");
		// internal_delay 0 and a temp SQLite file per run; the tunnel host and port point this
		// SIINServer at the relay started above.
		SIINServer.start(null, null, new ServerListener() {}, new String[] {"local_port", freePort() + "",
				"tunnel_host", "127.0.0.1", "tunnel_port", relay + "", "WEBHOST", "127.0.0.1", "WEBPORT", freePort() + "",
				"CLIENTID", "demo/abc", "internal_delay", "0", "DB", "jdbc:sqlite:" + db});
		// The insert runs after SIINServer.start, which must have created the equipamento table by
		// then. The getDBDevices answers below look for this "Relay" row.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db)) {
			c.createStatement().executeUpdate("INSERT INTO equipamento(codigo_ifponto,numero,modelo,nome,ativo) VALUES(8,4,'test','Relay',0)");
		}
	}

	/**
	 * Drops log messages so each test overrides only the callbacks it checks.
	 */
	static abstract class Listener implements ClientListener<String> {
		public void onMessage(Producer prod, int level, String msg, int code) {}
		public void onMessage(Producer prod, int level, String msg) {}
	}

	/** Observer login, the servers list, match and a method call answered by SIINServer through the relay. */
	@Test
	public void observerMatchesAndCallsThroughRelay() throws Exception {
		BlockingQueue<JSONArray> lists = new LinkedBlockingQueue<>();
		BlockingQueue<String[]> answers = new LinkedBlockingQueue<>();
		SIINClient<String> cli = new SIINClient<String>(new Listener() {
			public void onAvailable(SIINClient<String> c, String ctx, JSONArray servers) { lists.add(servers); }
			public void onResponse(SIINClient<String> c, String ctx, String[] msg) { answers.add(msg); }
		}, "chave");
		cli.connectTunnel("127.0.0.1", relay);

		JSONObject serv = null;
		// Early lists can be empty before the SIIN login reaches the relay. Loop until one server
		// appears; a 20 s timeout gives null and fails.
		while (serv == null) {
			JSONArray servers = lists.poll(20, TimeUnit.SECONDS);
			assertNotNull(servers);
			serv = servers.isEmpty() ? null : (JSONObject) servers.get(0);
		}
		assertEquals("SIIN", serv.get("modulo"));
		assertEquals("local", serv.get("access")); // one host: the relay sees both at 127.0.0.1
		// Compared as strings so a numeric or textual port in info both match.
		assertEquals(SIINServer.localPort + "", ((JSONObject) serv.get("info")).get("port").toString());

		serv.put("access", "tunnel"); // as an observer with the same CHAVE elsewhere gets it: SIINClient matches
		assertTrue(cli.connect(serv, null, "chave"));
		cli.getDBDevices();
		String[] ans = answers.poll(20, TimeUnit.SECONDS);
		assertNotNull(ans);
		assertEquals("getDBDevices", Util.getValueFromArgs(ans, "method"));
		assertTrue(Util.getValueFromArgs(ans, "onResponse").contains("\"nome\":\"Relay\""));
	}

	/** SIINMonitor on a loopback relay is dropped by it, takes SIINServer's local port from the servers list, starts SIIN and gets the device list;
	 *  the tunnel it opens on onEnable goes to the relay given to its main. */
	@Test
	public void monitorFallsBackToLocalPort() throws Exception {
		BlockingQueue<String> devices = new LinkedBlockingQueue<>();
		BlockingQueue<String> tunnel = new LinkedBlockingQueue<>();
		SIINMonitor sm = new SIINMonitor(null) {
			public void onAvailable(SIINClient<String> cli, String ctx, JSONArray servers) {
				if ("tunnel".equals(ctx)) tunnel.add(ctx); // the relay answered the tunnel client's login
				super.onAvailable(cli, ctx, servers);
			}
			public void onResponse(SIINClient<String> cli, String ctx, String[] params) {
				if ("getDBDevices".equals(Util.getValueFromArgs(params, "method")))
					devices.add(ctx + " " + Util.getValueFromArgs(params, "onResponse"));
			}
		};
		new SIINClient<String>(sm, "chave").connectTunnel("127.0.0.1", relay);
		String got = devices.poll(20, TimeUnit.SECONDS);
		assertNotNull(got);
		assertTrue(got, got.startsWith("local ") && got.contains("\"nome\":\"Relay\""));

		// Set to another free port so the wait below can tell when main has pointed it at the
		// relay.
		SIINServer.tunnelPort = freePort(); // as in the monitor's own process: not the relay
		// Daemon thread, so main's loop cannot keep the JVM alive after the tests.
		Thread main = new Thread(() -> { try { SIINMonitor.main(new String[] {"chave", "127.0.0.1", relay + ""}); } catch (InterruptedException e) {} });
		main.setDaemon(true);
		main.start();
		// Waits up to 100 × 50 ms = 5 s, then goes on even if tunnelPort was not set.
		for (int i = 0; i < 100 && SIINServer.tunnelPort != relay; i++) Thread.sleep(50);
		// The tunnel opened here must reach the relay; its login answer shows up as onAvailable
		// with ctx "tunnel".
		sm.onEnable(null, "local", "0123456789");
		assertNotNull(tunnel.poll(20, TimeUnit.SECONDS));
	}

	/** class/method calls are answered for admins only. */
	@Test
	public void invokeOnlyForAdmins() throws Exception {
		int admin = freePort(), plain = freePort();
		PritaDexServer.start(null, new String[] {"local_port", admin + "", "admins", "127.0.0.1"});
		PritaDexServer.start(null, new String[] {"local_port", plain + ""});
		String[] call = {"class", "com.pritadex.utils.TunnelServer", "method", "getVersion"};
		assertArrayEquals(new String[] {"version", Version.getFormatedText()}, TunnelNative.sendRecv("127.0.0.1", admin + "", call));
		// The relay without admins gives no reply, so sendRecv returns null.
		assertNull(TunnelNative.sendRecv("127.0.0.1", plain + "", call));
	}

	/** Peer of the relay: sends its first pack on connect, keeps what it gets and its close. */
	static BlockingQueue<Object> peer(int port, String... first) {
		BlockingQueue<Object> got = new LinkedBlockingQueue<>();
		Peer.connect("p", new TunnelClientListener<String>() {
			// The first pack is sent only when given; peer(port) just connects.
			public void onConnect(String ctx, TunnelPeer<String> peer) { got.add(peer); if (first.length > 0) peer.send(first); }
			public void onMessage(String ctx, TunnelServer<String> ts, TunnelPeer<String> peer, String[] pack) { got.add(pack); }
			public void onClose(String ctx, TunnelPeer<String> peer) { got.add("closed"); }
			public void onMessage(Producer prod, int level, String msg, int code) {}
			public void onMessage(Producer prod, int level, String msg) {}
		}, "127.0.0.1", port);
		return got;
	}

	/** match before login closes that peer; neither a peer that never logs in nor a match of an absent id stops the match of an observer. */
	@Test
	public void matchWithPeersNotLoggedIn() throws Exception {
		int port = freePort();
		PritaDexServer.start(null, new String[] {"local_port", port + ""});
		// This peer stays connected without logging in.
		peer(port); // connected, never logs in
		BlockingQueue<Object> siin = peer(port, "peer", "{\"modulo\":\"SIIN\",\"CHAVE\":\"k\",\"info\":{\"id\":\"s1\"}}");
		BlockingQueue<Object> obs = peer(port, "peer", "{\"modulo\":\"Observer\",\"CHAVE\":\"k\",\"info\":{\"id\":\"o1\"}}");
		TunnelPeer<String> o = (TunnelPeer<String>) obs.poll(10, TimeUnit.SECONDS);
		String[] servers = {"servers", ""};
		// A poll timeout gives null and fails here rather than looping forever.
		while (!servers[1].contains("s1"))
			servers = (String[]) obs.poll(10, TimeUnit.SECONDS); // the SIIN's login sends the list again

		BlockingQueue<Object> early = peer(port, "match", "s1");
		// The first poll takes the peer added on connect; the second waits for the close.
		early.poll(10, TimeUnit.SECONDS);
		assertEquals("closed", early.poll(10, TimeUnit.SECONDS));
		o.send(new String[] {"match", "gone"}); // no such SIIN
		o.send(new String[] {"match", "s1"});
		// Skips the peer object queued on connect.
		siin.poll(10, TimeUnit.SECONDS);
		String[] match = (String[]) siin.poll(10, TimeUnit.SECONDS);
		assertNotNull(match);
		assertEquals("match", match[0]);
	}
}

