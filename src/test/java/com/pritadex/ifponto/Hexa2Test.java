package com.pritadex.ifponto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pritadex.stubs.HenryDeviceStub;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

public class Hexa2Test {

	static HenryDeviceStub startStub() throws Exception {
		HenryDeviceStub stub = new HenryDeviceStub(0);
		Thread th = new Thread(stub);
		th.setDaemon(true);
		th.start();
		return stub;
	}

	static Device henry(String modelo, HenryDeviceStub stub) {
		JSONObject conf = new JSONObject();
		conf.put("modelo", modelo);
		conf.put("nro", "1");
		conf.put("codigo", "1");
		conf.put("ip", "127.0.0.1");
		conf.put("porta", stub.getPort());
		conf.put("verbosity", "3");
		return Device.getNewDevice(conf);
	}

	@Test
	public void collectsNewRecordAndSendsUsers() throws Exception {
		HenryDeviceStub stub = startStub();
		stub.afd.add("0000000013010120250800021009632215");
		stub.afd.add("0000000023010120250805012345678901");
		Device dev = henry("Hexa", stub);
		assertTrue(dev instanceof Hexa2);

		// NSR 1 ja coletado: o unico registro novo (2) vem.
		dev.currentNSR = 1;
		JSONArray offs = new JSONArray();
		assertEquals(2, dev.getEvents(offs));
		assertEquals(1, offs.size());
		JSONObject reg = (JSONObject) offs.get(0);
		assertEquals("012345678901", reg.get("pis"));
		assertEquals("01012025", reg.get("data"));
		assertEquals("0805", reg.get("hora"));

		String users = "[{\"cod\":\"7\",\"codigo\":\"7\",\"nome\":\"Ana\",\"pis\":\"021009632215\","
				+ "\"nro_cartao\":[{\"nro\":\"1234\"},{\"nro\":\"99\",\"ativo\":\"0\"}]}]";
		JSONArray res = new JSONArray();
		assertEquals(1, dev.sendUsers((JSONArray) new JSONParser().parse(users), res));
		assertEquals(0, ((JSONObject) res.get(0)).get("cod_error"));
		assertEquals("021009632215[Ana[0[1[1234", stub.users.get("021009632215"));
		stub.close();
	}
}
