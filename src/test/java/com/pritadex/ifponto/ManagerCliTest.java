package com.pritadex.ifponto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

public class ManagerCliTest {

	/**
	 * Model "test" yields a DummyDevice. Without "suspended" every call returns
	 * RELOGIO_NAO_SUSPENSO.
	 */
	static Device dummy(boolean suspended) {
		JSONObject conf = new JSONObject();
		conf.put("modelo", "test");
		conf.put("nro", "1");
		conf.put("codigo", "1");
		if (suspended)
			conf.put("suspended", "1");
		return new Manager().getNewDevice(conf);
	}

	@Test
	public void getTimeAndSendUsersOnDummyDevice() throws Exception {
		Device dev = dummy(true);
		assertTrue(dev instanceof DummyDevice);

		String[] res = new String[1];
		assertEquals(0, Manager.performCall(dev, "getTime", "-", res));
		assertNotNull(res[0]);

		res[0] = null;
		String users = "[{\"cod\":\"7\",\"codigo\":\"7\",\"nome\":\"Ana\",\"pis\":\"021009632215\"}]";
		assertEquals(0, Manager.performCall(dev, "sendUsers", users, res));
		JSONArray jres = (JSONArray) new JSONParser().parse(res[0]);
		assertEquals(1, jres.size());
		assertEquals(0L, ((JSONObject) jres.get(0)).get("cod_error"));
	}

	@Test
	public void dispatchErrors() {
		String[] res = new String[1];
		assertEquals(IFPONTO_config.COMANDO_INVALIDO.codigo, Manager.performCall(dummy(true), "naoExiste", "-", res));
		assertEquals(IFPONTO_config.RELOGIO_NAO_SUSPENSO.codigo, Manager.performCall(dummy(false), "getTime", "-", res));
		// "-" is the no-argument marker. getTime accepts it, but sendUsers needs a JSON array, so
		// it fails as JSON_INVALIDO.
		assertEquals(IFPONTO_config.JSON_INVALIDO.codigo, Manager.performCall(dummy(true), "sendUsers", "-", res));
	}
}
