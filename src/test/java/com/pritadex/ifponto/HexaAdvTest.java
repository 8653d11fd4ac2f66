package com.pritadex.ifponto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pritadex.stubs.HenryDeviceStub;
import com.pritadex.utils.Util;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

public class HexaAdvTest {

	@Test
	public void sendsSupremaTemplate() throws Exception {
		HenryDeviceStub stub = Hexa2Test.startStub();
		Device dev = Device.getNewDevice(VetronicDahuaProveuTest.obj("modelo", "HenryAdv", "nro", "1", "codigo", "1", "ip", "127.0.0.1", "porta", stub.getPort()));
		// Model "HenryAdv" yields a HexaAdv device.
		assertTrue(dev instanceof HexaAdv);

		// The template is exactly SUPREMA_BIO_LEN bytes. Each byte holds its own index, so any
		// shift or truncation fails assertArrayEquals.
		byte[] temp = new byte[Hexa2.SUPREMA_BIO_LEN];
		for (int i = 0; i < temp.length; i++)
			temp[i] = (byte) i;
		String users = "[{\"cod\":\"7\",\"codigo\":\"7\",\"nome\":\"Ana\",\"pis\":\"021009632215\",\"cracha\":\"1234\","
				+ "\"templates\":[{\"vendor\":\"suprema\",\"encode\":\"b64\",\"template\":\"" + Util.byte2base64(temp) + "\"}]}]";
		JSONArray res = new JSONArray();
		assertEquals(1, dev.sendBio((JSONArray) new JSONParser().parse(users), res));
		assertEquals(0, ((JSONObject) res.get(0)).get("cod_error"));
		// The template is stored under the badge number sent as cracha.
		assertEquals(1, stub.templates.get("1234").size());
		assertArrayEquals(temp, stub.templates.get("1234").get(0));
		stub.close();
	}
}
