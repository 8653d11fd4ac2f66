package com.pritadex.ifponto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pritadex.stubs.IfpontoWebStub;
import com.pritadex.utils.ConnectDBAndroid;
import com.pritadex.utils.ConsumerDB;
import com.pritadex.utils.Producer;
import com.pritadex.utils.SessionDB;
import com.pritadex.utils.TunnelPeer;
import com.pritadex.utils.Util;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Android host path (job 11) under Robolectric: SIINServer.start with an application Context. */
@RunWith(RobolectricTestRunner.class)
public class AndroidHostTest {

	/** Start with a Context: the Android DB, one SIIN loop round against the ifPonto stand-in (devices and people in), getDBDevices over the local port. */
	@Test
	public void startWithContextSyncsAndServesDBDevices() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Path data = Files.createTempDirectory("androidhost").resolve("ifponto.json");
		// The stub's data: one device with nro "4" carrying one person, which the sync should
		// bring into the local DB.
		Files.write(data, ("{\"clientid\":\"demo/abc\",\"chave\":\"C0FFEE\",\"equipamentos\":[{\"codigo\":\"8\",\"nro\":\"4\",\"modelo\":\"test\","
				+ "\"nome\":\"Teste\",\"ip\":\"\",\"porta\":\"0\",\"pessoas\":[{\"cod\":\"31\",\"codigo\":\"41\",\"nome\":\"Ana\",\"pis\":\"12345678901\","
				+ "\"nro_cartao\":[{\"nro\":\"2001\"}]}]}]}").getBytes());
		// Port 0 lets the stub bind a free port, which is read back with getPort.
		IfpontoWebStub stub = new IfpontoWebStub(0, data.toString());
		int port = SIINServerTest.freePort(), closed = SIINServerTest.freePort();
		BlockingQueue<String> responses = new LinkedBlockingQueue<>();
		ClientListener<String> cl = new ClientListener<String>() {
			// The SIIN loop starts as soon as the client connects, before any request is made.
			public void onConnect(SIINClient<String> cli, String c, TunnelPeer<String> peer) { cli.startSIINLoop(); }
			public void onResponse(SIINClient<String> cli, String c, String[] msg) {
				// Only getDBDevices responses are queued. Any other response is ignored.
				if ("getDBDevices".equals(Util.getValueFromArgs(msg, "method")))
					responses.add(Util.getValueFromArgs(msg, "onResponse"));
			}
			public void onMessage(Producer prod, int level, String msg, int code) {}
			public void onMessage(Producer prod, int level, String msg) {}
		};
		try {
			// Passing a Context selects the Android database, as the next assert checks.
			SIINServer.start(null, ctx, new ServerListener() {}, SIINServerTest.args(port, closed,
					"WEBPORT", "" + stub.getPort(), "CHAVE", "C0FFEE", "DB", "ifponto.db"));
			assertTrue(SIINServer.idb.cdb instanceof ConnectDBAndroid);
			// This waits until the server accepts connections, since cli.connect does not retry.
			assertTrue(SIINServerTest.waitFor(() -> { try (Socket s = new Socket("127.0.0.1", port)) { return true; } catch (Exception e) { return false; } }));
			SIINClient<String> cli = new SIINClient<String>(cl, "local");
			cli.connect(port);

			// This waits for the sync round to fill device "4" with its one user.
			assertTrue(SIINServerTest.waitFor(() -> SIINServer.idb.getDeviceUsers("4").size() == 1));
			// The DB file lives under the Context's database path, not the working directory.
			assertTrue(ctx.getDatabasePath("ifponto.db").exists());
			assertEquals("Ana", ((JSONObject) SIINServer.idb.getDeviceUsers("4").get(0)).get("nome"));

			cli.getDBDevices();
			// A 20-second timeout yields null, so the test fails on assertNotNull instead of
			// hanging.
			String resp = responses.poll(20, TimeUnit.SECONDS);
			assertNotNull(resp);
			JSONObject dev = (JSONObject) ((JSONArray) new JSONParser().parse(resp)).get(0);
			assertEquals("8", dev.get("codigo"));
			assertEquals("test", dev.get("modelo"));
		}
		finally {
			// The loop is stopped in finally so its thread does not outlive the test.
			SIINServer.siin.stopSIINLoop();
			stub.stop();
		}
	}

	/** ConnectDBAndroid: a schema whose last statement ends in ";" creates it all; a session closed and then used again still writes. */
	@Test
	public void schemaEndingInSemicolonAndSessionUsedAfterClose() throws Exception {
		ConsumerDB cons = new ConsumerDB() {
			// The last statement ends in ";", and both tables must still be created.
			public String getSQLSchema() { return "CREATE TABLE a(x INTEGER);\nCREATE TABLE b(y INTEGER);"; }
			// Statements come in name and SQL pairs.
			public String[] getStatements() { return new String[] { "Insert_b", "INSERT INTO b(y) VALUES(?);", "Select_b", "SELECT y FROM b;" }; }
			public String[] getSQLChangeSchema(int version) { return null; }
		};
		SessionDB sess = new ConnectDBAndroid(RuntimeEnvironment.getApplication(), "schema.db", 1, cons).getNewSession(cons, null);
		sess.execute("Insert_b", new String[] { "7" }, null, null);
		sess.close();
		// The same session, used after close, must still write. The select then sees both 7 and 8.
		sess.execute("Insert_b", new String[] { "8" }, null, null);
		assertEquals("[{\"y\":\"7\"},{\"y\":\"8\"}]", sess.execute("Select_b", null, null, null).toString());
	}
}
