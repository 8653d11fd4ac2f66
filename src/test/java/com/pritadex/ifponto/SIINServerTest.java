package com.pritadex.ifponto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pritadex.utils.FiledirIter;
import com.pritadex.utils.Producer;
import com.pritadex.utils.TunnelPeer;
import com.pritadex.utils.Util;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

public class SIINServerTest {

	/**
	 * Binds port 0 to get a port that is free at that moment, then releases it.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Default pairs, with the extra pairs appended after them. "closed" is a port with no
	 * listener, used for the tunnel and web targets so those connections fail.
	 */
	static String[] args(int port, int closed, String... more) {
		String[] a = { "VERBOSITY", "4", "local_port", "" + port, "tunnel_host", "127.0.0.1", "tunnel_port", "" + closed,
				"WEBHOST", "127.0.0.1", "WEBPORT", "" + closed, "CLIENTID", "demo/abc", "internal_delay", "0" };
		String[] r = new String[a.length + more.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(more, 0, r, a.length, more.length);
		return r;
	}

	/**
	 * Polls every 100 ms for up to 20 s, returning false on timeout. The first check happens
	 * before any sleep.
	 */
	static boolean waitFor(BooleanSupplier cond) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100))
			if (cond.getAsBoolean())
				return true;
		return false;
	}

	static boolean hasFile(File dir, String prefix) {
		String[] names = dir.list();
		if (names != null)
			for (String n : names)
				if (n.startsWith(prefix))
					return true;
		return false;
	}

	/**
	 * Runs SIINServer in its own JVM with this test's classpath. Its relative paths (conf/, offs/)
	 * and its merged output land in dir.
	 */
	static Process start(Path dir, String[] args, String log) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String[] cmd = new String[args.length + 4];
		cmd[0] = java; cmd[1] = "-cp"; cmd[2] = System.getProperty("java.class.path"); cmd[3] = "com.pritadex.ifponto.SIINServer";
		System.arraycopy(args, 0, cmd, 4, args.length);
		return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve(log).toFile()).start();
	}

	/** The start on an empty folder, its reuse, the local port (method calls and broadcast) and onIdle's DummyDevice loop. */
	@Test
	public void startsOnEmptyFolderAndServesLocalPort() throws Exception {
		Path dir = Files.createTempDirectory("siinserver");
		int port = freePort(), closed = freePort();
		Process p = start(dir, args(port, closed), "first.log");
		try {
			// The first start on an empty folder must write version.txt and create
			// conf/ifponto.db.
			assertTrue(waitFor(() -> new File(dir.toFile(), "version.txt").exists()));
		} finally {
			p.destroy();
			p.waitFor();
		}
		assertTrue(new File(dir.toFile(), "conf/ifponto.db").exists());
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("conf/ifponto.db"))) {
			// The device is added directly to the database while no server is running; the second
			// start must pick it up.
			c.createStatement().executeUpdate("INSERT INTO equipamento(codigo_ifponto,numero,modelo,nome) VALUES(5,1,'test','Teste')");
		}

		p = start(dir, args(port, closed), "second.log");
		try {
			// Retries until the second server accepts on the local port.
			assertTrue(waitFor(() -> { try (Socket s = new Socket("127.0.0.1", port)) { return true; } catch (Exception e) { return false; } }));
			BlockingQueue<String> responses = new LinkedBlockingQueue<>();
			BlockingQueue<JSONObject> finalized = new LinkedBlockingQueue<>();
			ClientListener<String> cl = new ClientListener<String>() {
				// Asks for the DB devices as soon as the connection is up; the answer arrives in
				// onResponse under method getDBDevices.
				public void onConnect(SIINClient<String> cli, String ctx, TunnelPeer<String> peer) { cli.getDBDevices(); }
				public void onResponse(SIINClient<String> cli, String ctx, String[] msg) {
					if ("getDBDevices".equals(Util.getValueFromArgs(msg, "method")))
						responses.add(Util.getValueFromArgs(msg, "onResponse"));
				}
				// Fires after a device pass; used to wait for onIdle's DummyDevice loop on device
				// 5.
				public void onFinalize(SIINClient<String> cli, String ctx, JSONObject dev, boolean online, JSONArray u, JSONArray r) { finalized.add(dev); }
				public void onMessage(Producer prod, int level, String msg, int code) {}
				public void onMessage(Producer prod, int level, String msg) {}
			};
			new SIINClient<String>(cl, "local").connect(port);

			String resp = responses.poll(20, TimeUnit.SECONDS);
			assertNotNull(resp);
			JSONObject dev = (JSONObject) ((JSONArray) new JSONParser().parse(resp)).get(0);
			assertEquals("5", dev.get("codigo"));
			assertEquals("test", dev.get("modelo"));

			JSONObject bdev = finalized.poll(20, TimeUnit.SECONDS);
			assertNotNull(bdev);
			assertEquals("5", bdev.get("codigo"));
			// The pass writes its events to an off_ file named by codigo 5 and nro 1.
			assertTrue(hasFile(dir.resolve("offs").toFile(), "off_c5_n1_"));
		} finally {
			p.destroy();
			p.waitFor();
		}
		String second = new String(Files.readAllBytes(dir.resolve("second.log")));
		// This log line would show the second start re-initialized the database it was meant to
		// reuse.
		assertFalse(second.contains("Inicializa Banco de Dados"));
	}

	/** onIdle starts the DB's DummyDevice; SIIN's file scan takes its status and results back into the DB. */
	@Test
	public void dummyDeviceStatusAndResultsReachTheDB() throws Exception {
		Path dir = Files.createTempDirectory("siindb");
		// PATH_OFFS is shared with PostgreSQLTest, which uses the same "_c6_n2_" names, so they
		// are cleared before and after.
		File offs = new File(SIIN.PATH_OFFS);
		String ref = "_c6_n2_";
		for (String n : offs.exists() ? offs.list() : new String[0])
			if (n.contains(ref))
				new File(offs, n).delete();
		SIINServer.start(null, null, new ServerListener() {}, args(freePort(), freePort(), "DB", "jdbc:sqlite:" + dir.resolve("ifponto.db")));
		JSONArray devs = (JSONArray) new JSONParser().parse("[{\"codigo\":\"6\",\"nro\":\"2\",\"modelo\":\"test\",\"nome\":\"Teste\","
				+ "\"ip\":\"\",\"porta\":\"0\",\"pessoas\":[{\"cod\":\"9\",\"codigo\":\"7\",\"nome\":\"Ana\",\"pis\":\"21009632215\"}]}]");
		assertEquals(1, SIINServer.idb.updateDevices(devs));

		SIINServer.server.onIdle();
		SIIN siin = SIINServer.siin;
		FiledirIter dir2 = new FiledirIter(SIIN.PATH_OFFS);
		// The DummyDevice writes asynchronously, so the scan repeats until the status reads ONLINE
		// and exactly one unsynced result exists.
		assertTrue(waitFor(() -> {
			for (String prefix : new String[] { SIIN.RESULT_PREFIX, SIIN.STATUS_PREFIX })
				dir2.perform(siin.processFileIter, prefix, SIIN.JSON_SUFFIX, new Object[] { siin });
			JSONObject row = (JSONObject) SIINServer.idb.getDeviceByCod(6).get(0);
			return row.get("status").toString().contains("ONLINE") && SIINServer.idb.getNotSyncResults(2, 10).size() == 1;
		}));
		assertTrue(hasFile(offs, SIIN.OFF_PREFIX + "c6_n2_"));

		JSONObject res = (JSONObject) SIINServer.idb.getNotSyncResults(2, 10).get(0);
		assertEquals("9", res.get("cod"));
		assertEquals("0", res.get("cod_error"));
		// Removes this device's files so later tests start clean.
		for (String n : offs.list())
			if (n.contains(ref))
				new File(offs, n).delete();
	}
}
