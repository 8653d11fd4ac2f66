package com.pritadex.ifponto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pritadex.stubs.TunnelDeviceStub;
import com.pritadex.utils.Util;

import java.net.ServerSocket;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

/** TunnelDevice through TunnelNative.sendRecv (ifdevice4j stand-in) to the tunnel device service stand-in. */
public class TunnelDeviceTest {

	/**
	 * Asserts return code 0, using cmd as the failure message, and parses the reply left in
	 * res[0].
	 */
	static Object call(Device dev, String cmd, String json) {
		String[] res = new String[1];
		assertEquals(cmd, 0, Manager.performCall(dev, cmd, json, res));
		return JSONValue.parse(res[0]);
	}

	@Test
	public void modelsListedByTheServiceReachItOnItsPort() throws Exception {
		JSONObject lib = new JSONObject();
		lib.put("library", "ifdevice4j");
		// The library is loaded before any device call.
		Util.loadLibrary(lib);
		ServerSocket ss = new ServerSocket(0);
		// The stub offers the model "stubrep" on a free port, and that port becomes dev_port
		// through getModels.
		new Thread(new TunnelDeviceStub(ss, new String[] {"stubrep"})).start();

		// getModels: os modelos do servico entram em class_models, e dev_port passa a ser a porta dada
		JSONArray models = Device.getModels(new String[] {"dev_port", ss.getLocalPort() + ""});
		assertTrue(models.toString(), models.toString().contains("{\"TunnelDevice\":[\"stubrep\"]}"));

		JSONObject conf = new JSONObject();
		conf.put("modelo", "stubrep");
		conf.put("nro", "5");
		conf.put("codigo", "5");
		conf.put("suspended", "1");
		Device dev = new Manager().getNewDevice(conf);
		assertTrue(dev instanceof TunnelDevice);

		String[] res = new String[1];
		// "-" is passed where a command takes no JSON argument.
		assertEquals(0, Manager.performCall(dev, "getTime", "-", res));
		JSONArray r = (JSONArray) call(dev, "sendUsers", "[{\"cod\":\"7\",\"codigo\":\"7\",\"nome\":\"Ana\",\"pis\":\"021009632215\"}]");
		assertEquals(0L, ((JSONObject) r.get(0)).get("cod_error"));
		assertEquals("Ana", ((JSONObject) ((JSONArray) call(dev, "getUsers", "-")).get(0)).get("nome"));
		call(dev, "sendBio", "[{\"pis\":\"021009632215\",\"templates\":[{\"template\":\"0a0b\"}]}]");
		JSONArray bios = (JSONArray) call(dev, "getBio", "[{\"pis\":\"021009632215\"}]");
		assertTrue(((JSONObject) bios.get(0)).containsKey("templates"));

		// With currentNSR 1, only events from nsr 2 on come back. getEvents returns their count,
		// 2.
		dev.currentNSR = 1;
		JSONArray offs = (JSONArray) call(dev, "getEvents", "-");
		assertEquals(2L, ((JSONObject) offs.get(0)).get("nsr"));
		assertEquals(2, dev.getEvents(new JSONArray()));

		// The socket is closed when the try ends, so dev_port names a port nothing listens on.
		// dev_port is static and stays changed for the rest of the JVM.
		try (ServerSocket closed = new ServerSocket(0)) {
			Device.dev_port = closed.getLocalPort();
		}
		assertEquals(IFPONTO_config.ERRO_COMUNICACAO.codigo, Manager.performCall(dev, "getTime", "-", res));
	}
}
