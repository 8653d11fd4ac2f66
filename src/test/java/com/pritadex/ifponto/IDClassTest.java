package com.pritadex.ifponto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pritadex.stubs.ControlIDDeviceStub;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

public class IDClassTest {

	/**
	 * Fails with the raw response as message unless performCall returns 0; the response must then
	 * be a JSON array with one entry per input item.
	 */
	static JSONArray call(Device dev, String cmd, String json) throws Exception {
		String[] res = new String[1];
		assertEquals(res[0], 0, Manager.performCall(dev, cmd, json, res));
		return (JSONArray) new JSONParser().parse(res[0]);
	}

	/**
	 * json-simple parses JSON integers as Long, so the cast holds only while cod_error is sent as
	 * a number.
	 */
	static long codError(JSONArray res, int i) {
		return (Long) ((JSONObject) res.get(i)).get("cod_error");
	}

	@Test
	public void usersCardsTemplatesAndAfdAgainstStandIn() throws Exception {
		ControlIDDeviceStub stub = new ControlIDDeviceStub(true, null);
		JSONObject conf = new JSONObject();
		// Flat key/value pairs, taken two at a time. Without "suspended" performCall refuses every
		// command (see ManagerCliTest.dispatchErrors).
		String[] kv = { "modelo", "idclass", "nro", "1", "codigo", "1", "ip", "127.0.0.1", "porta", "" + stub.start(0), "suspended", "1" };
		for (int i = 0; i < kv.length; i += 2)
			conf.put(kv[i], kv[i + 1]);
		Device dev = new Manager().getNewDevice(conf);
		assertNotNull(dev.getTime());

		// Bruno has no cpf and is not on the device: his removal fails alone, the batch goes on.
		JSONArray res = call(dev, "sendUsers", "[{\"cod\":\"8\",\"codigo\":\"8\",\"nome\":\"Bruno\",\"pis\":\"012345678901\",\"cracha\":\"555\",\"tipo\":\"excluir\"},"
				+ "{\"cod\":\"7\",\"codigo\":\"7\",\"nome\":\"Ana\",\"pis\":\"021009632215\",\"nro_cartao\":[{\"nro\":\"12345678\",\"ativo\":\"1\"}]}]");
		assertEquals(IFPONTO_config.ERRO_DELETE.codigo, codError(res, 0));
		assertEquals(0, codError(res, 1));
		JSONObject ana = (JSONObject) stub.table("users").get(0);
		// The pis is sent as "021009632215" but stored as a number, so the leading zero is gone.
		assertEquals(21009632215L, ana.get("pis"));
		assertEquals("Ana", ana.get("name"));
		// card round trip: IDClass.getUsers reads the card back with ControlID.convertRFID_code2nominal
		assertEquals("12345678", ControlID.convertRFID_code2nominal((Long) ana.get("rfid")));

		res = call(dev, "sendBio", "[{\"cod\":\"7\",\"codigo\":\"7\",\"nome\":\"Ana\",\"pis\":\"021009632215\",\"cpf\":null,\"cracha\":\"12345678\","
				+ "\"templates\":[{\"vendor\":\"idclass\",\"template\":\"AAECAwQ=\"},{\"vendor\":\"idbio\",\"template\":\"BQYHCAk=\"}]}]");
		assertEquals(0, codError(res, 0));
		// Templates of both vendors end up in one list, in the order they were sent.
		assertEquals("[\"AAECAwQ=\",\"BQYHCAk=\"]", ana.get("templates").toString());

		// The event read back carries the same pis, now as a string, and tipo_registro "3".
		assertEquals(1, stub.punch(21009632215L));
		res = call(dev, "getEvents", "-");
		assertEquals(1, res.size());
		assertEquals("21009632215", ((JSONObject) res.get(0)).get("pis"));
		assertEquals("3", ((JSONObject) res.get(0)).get("tipo_registro"));

		// an insert that the device refuses is reported
		stub.data.put("password", "outra");
		res = call(dev, "sendUsers", "[{\"cod\":\"9\",\"codigo\":\"9\",\"nome\":\"Caio\",\"pis\":\"012345678901\",\"cracha\":\"556\"}]");
		assertEquals(IFPONTO_config.ERRO_INSERT_PIS.codigo, codError(res, 0));
		// and so is a clock it refuses to set
		assertEquals(IFPONTO_config.ERRO_COMUNICACAO.codigo, Manager.performCall(dev, "setTime", "-", new String[1]));
	}
}
