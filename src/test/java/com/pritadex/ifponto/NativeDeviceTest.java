package com.pritadex.ifponto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pritadex.utils.Util;

import java.io.File;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.BeforeClass;
import org.junit.Test;

/** NativeDevice on the ifdevice4j stand-in, through the Manager CLI path. */
public class NativeDeviceTest {

	@BeforeClass
	public static void loadLibrary() {
		JSONObject jconf = new JSONObject();
		jconf.put("library", "ifdevice4j");
		assertTrue(Util.loadLibrary(jconf));
		Device.initC(jconf.toString());
	}

	static Device device(String modelo, String nro) {
		// Deletes the device's saved state so each test starts empty. Each test uses its own nro
		// (91 to 94), so the tests do not share files.
		new File("ifdevice4j_" + nro + ".json").delete();
		JSONObject conf = new JSONObject();
		conf.put("modelo", modelo);
		conf.put("nro", nro);
		conf.put("codigo", nro);
		conf.put("suspended", "1");
		return new Manager().getNewDevice(conf);
	}

	static Object call(Device dev, String cmd, String json) {
		String[] res = new String[1];
		assertEquals(cmd, 0, Manager.performCall(dev, cmd, json, res));
		assertNotNull(cmd, res[0]);
		return JSONValue.parse(res[0]);
	}

	static JSONObject first(Object array) {
		return (JSONObject) ((JSONArray) array).get(0);
	}

	@Test
	public void timeUsersBiometryAndEvents() {
		// "dummy" is a library model, so getNewDevice returns a NativeDevice.
		Device dev = device("dummy", "91");
		assertTrue(dev instanceof NativeDevice);
		String[] res = new String[1];
		assertEquals(0, Manager.performCall(dev, "getTime", "-", res));
		// Only the current year is checked in the device time.
		assertTrue(res[0].contains(new java.text.SimpleDateFormat("yyyy").format(new java.util.Date())));

		JSONObject r = first(call(dev, "sendUsers", "[{\"cod\":\"7\",\"codigo\":\"7\",\"nome\":\"Ana\",\"pis\":\"021009632215\"}]"));
		assertEquals(0L, r.get("cod_error"));
		assertEquals("7", r.get("cod"));
		assertEquals("Ana", first(call(dev, "getUsers", "-")).get("nome"));

		assertEquals(0L, first(call(dev, "sendBio", "[{\"cod\":\"7\",\"codigo\":\"7\",\"nome\":\"Ana\",\"pis\":\"021009632215\",\"templates\":[{\"template\":\"0a0b\"}]}]")).get("cod_error"));
		JSONArray bios = (JSONArray) call(dev, "getBio", "[{\"pis\":\"021009632215\"}]");
		assertEquals(2, bios.size()); // o pedido e o cadastro com templates
		assertTrue(((JSONObject) bios.get(1)).containsKey("templates"));

		// NSR 1 (empregador) ja coletado; NSR 2: inclusao do empregado
		JSONObject ev = first(call(dev, "getEvents", "-"));
		assertEquals(2L, ev.get("nsr"));
		assertEquals("021009632215", ev.get("pis"));

		// o equipamento guarda o que recebeu
		assertEquals(1, ((JSONArray) call(new Manager().getNewDevice(dev.config), "getUsers", "-")).size());
	}

	@Test
	public void sendErrorsAndUnknownModel() {
		Device dev = device("dummy", "92");
		JSONArray res = (JSONArray) call(dev, "sendUsers", "[{\"cod\":\"8\",\"codigo\":\"8\",\"nome\":\"Sem\",\"tipo\":\"excluir\",\"pis\":\"1\"}]");
		assertEquals((long) IFPONTO_config.USUARIO_NAO_ENCONTRADO.codigo, first(res).get("cod_error"));
		res = (JSONArray) call(dev, "sendBio", "[{\"cod\":\"8\",\"codigo\":\"8\",\"nome\":\"Sem\",\"pis\":\"1\",\"templates\":[]}]");
		assertEquals((long) IFPONTO_config.USUARIO_NAO_ENCONTRADO.codigo, first(res).get("cod_error"));

		String[] out = new String[1];
		// An unknown model still yields a Device. The failure only shows when a call reaches it,
		// as ERRO_COMUNICACAO.
		assertEquals(IFPONTO_config.ERRO_COMUNICACAO.codigo, Manager.performCall(device("semModelo", "93"), "getTime", "-", out));
	}

	@Test
	public void getModelsListsJavaAndLibraryModels() {
		JSONArray models = (JSONArray) call(device("dummy", "94"), "getModels", "-");
		assertTrue(models.contains("dummy"));
		assertTrue(models.contains("idclass"));
	}
}
