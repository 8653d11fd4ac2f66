package com.pritadex.ifponto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
		// A daemon thread, so a stub left running cannot keep the JVM alive.
		th.setDaemon(true);
		th.start();
		return stub;
	}

	@Test
	public void engineLoopCollectsNewRecordSetsClockAndSendsUsers() throws Exception {
		HenryDeviceStub stub = startStub();
		// These two AFD records have NSR 1 and 2. The start treats NSR 1 as already collected.
		stub.afd.add("0000000013010120250800021009632215");
		stub.afd.add("0000000023010120250805012345678901");
		// The stub clock starts three hours off. The assert below shows the loop moved it to
		// within a minute.
		stub.clockOffset = -3 * 3600 * 1000L;
		ZKTecoEngineLoop.start("81", "Hexa", stub.getPort(), "{}");

		// NSR 1 conta como coletado: o unico registro novo (2) vem.
		JSONArray offs = ZKTecoEngineLoop.offs("81");
		assertEquals(1, offs.size());
		JSONObject reg = (JSONObject) offs.get(0);
		assertEquals(2L, reg.get("nsr"));
		assertEquals("012345678901", reg.get("pis"));
		assertEquals("01012025", reg.get("data"));
		assertEquals("0805", reg.get("hora"));
		assertTrue(Math.abs(stub.clockOffset) < 60 * 1000);

		ZKTecoEngineLoop.waitFor("usuario no equipamento", () -> stub.users.containsKey("12345678901"));
		// The stored user is a set of fields separated by '['.
		assertEquals("12345678901[Ana Maria[1[1[12345", stub.users.get("12345678901"));
	}

	@Test
	public void refusedClockAndInvalidUserAreReportedAsErrors() throws Exception {
		HenryDeviceStub stub = startStub();
		Device dev = Device.getNewDevice(VetronicDahuaProveuTest.obj("modelo", "Hexa", "nro", "1", "codigo", "1", "ip", "127.0.0.1", "porta", stub.getPort()));

		stub.clockLocked = true;
		// With the clock locked on the stub, setTime reports failure instead of throwing.
		assertFalse(dev.setTime(0));

		JSONArray res = new JSONArray();
		dev.sendUsers((JSONArray) new JSONParser().parse("[{\"cod\":\"7\",\"codigo\":\"7\",\"nome\":\"Ana\","
				+ "\"pis\":\"021009632215\",\"verificar_biometria\":\"sim\",\"cracha\":\"1234\"}]"), res);
		// The rejected user shows up as a per-entry cod_error in res.
		assertEquals(IFPONTO_config.PARAMETRO_INVALIDO.codigo, ((JSONObject) res.get(0)).get("cod_error"));
		stub.close();
	}
}
