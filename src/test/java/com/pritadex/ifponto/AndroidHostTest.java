package com.pritadex.ifponto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pritadex.utils.ConnectDBAndroid;
import com.pritadex.utils.Producer;
import com.pritadex.utils.TunnelPeer;
import com.pritadex.utils.Util;

import java.net.Socket;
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

	@Test
	public void startWithContextImportsAndServesDBDevices() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		int port = SIINServerTest.freePort(), closed = SIINServerTest.freePort();
		SIINServer.start(null, ctx, new ServerListener() {}, SIINServerTest.args(port, closed, "DB", "ifponto.db"));
		assertTrue(SIINServer.idb.cdb instanceof ConnectDBAndroid);

		JSONArray devs = (JSONArray) new JSONParser().parse("[{\"codigo\":\"6\",\"nro\":\"2\",\"modelo\":\"test\",\"nome\":\"Teste\","
				+ "\"ip\":\"\",\"porta\":\"0\",\"pessoas\":[{\"cod\":\"9\",\"codigo\":\"7\",\"nome\":\"Ana\",\"pis\":\"21009632215\"}]}]");
		assertEquals(1, SIINServer.idb.updateDevices(devs));
		assertTrue(ctx.getDatabasePath("ifponto.db").exists());
		assertEquals(1, SIINServer.idb.getDeviceUsers("2").size());

		assertTrue(SIINServerTest.waitFor(() -> { try (Socket s = new Socket("127.0.0.1", port)) { return true; } catch (Exception e) { return false; } }));
		BlockingQueue<String> responses = new LinkedBlockingQueue<>();
		ClientListener<String> cl = new ClientListener<String>() {
			public void onConnect(SIINClient<String> cli, String c, TunnelPeer<String> peer) { cli.getDBDevices(); }
			public void onResponse(SIINClient<String> cli, String c, String[] msg) {
				if ("getDBDevices".equals(Util.getValueFromArgs(msg, "method")))
					responses.add(Util.getValueFromArgs(msg, "onResponse"));
			}
			public void onMessage(Producer prod, int level, String msg, int code) {}
			public void onMessage(Producer prod, int level, String msg) {}
		};
		new SIINClient<String>(cl, "local").connect(port);
		String resp = responses.poll(20, TimeUnit.SECONDS);
		assertNotNull(resp);
		JSONObject dev = (JSONObject) ((JSONArray) new JSONParser().parse(resp)).get(0);
		assertEquals("6", dev.get("codigo"));
		assertEquals("test", dev.get("modelo"));
	}
}
