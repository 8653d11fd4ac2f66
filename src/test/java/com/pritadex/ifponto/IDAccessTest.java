package com.pritadex.ifponto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pritadex.stubs.ControlIDDeviceStub;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;

public class IDAccessTest {

	static final String ANA = "[{\"cod\":\"7\",\"codigo\":\"7\",\"nome\":\"Ana\",\"pis\":\"021009632215\",\"nro_cartao\":[{\"nro\":\"12345678\",\"ativo\":\"1\"}],"
			+ "\"templates\":[{\"vendor\":\"idclass\",\"template\":\"AAECAwQ=\"},{\"vendor\":\"idbio\",\"template\":\"BQYHCAk=\"}]}]";

	static Device device(String... kv) {
		JSONObject conf = new JSONObject();
		String[] base = { "modelo", "idaccess", "nro", "1", "codigo", "1", "ip", "127.0.0.1", "suspended", "1" };
		// kv is applied after base, so a key in kv overrides the default.
		for (String[] a : new String[][] { base, kv })
			for (int i = 0; i < a.length; i += 2)
				conf.put(a[i], a[i + 1]);
		return new Manager().getNewDevice(conf);
	}

	/** sendUsers, sendBio, getBio and getEvents; the stand-in ends with what was sent. */
	static void usersTemplatesAndEvents(ControlIDDeviceStub stub, Device dev) throws Exception {
		JSONArray res = IDClassTest.call(dev, "sendUsers", ANA);
		assertEquals(0, IDClassTest.codError(res, 0));
		res = IDClassTest.call(dev, "sendBio", ANA);
		assertEquals(0, IDClassTest.codError(res, 0));
		assertEquals("Ana", ((JSONObject) stub.table("users").get(0)).get("name"));
		// The card is stored in converted form. getEvents below gives back the nominal number.
		assertEquals(ControlID.convertRFID_nominal2code("12345678"), ((JSONObject) stub.table("cards").get(0)).get("value"));
		assertEquals(2, stub.table("templates").size());

		res = IDClassTest.call(dev, "getBio", "[{\"codigo\":\"7\"}]");
		JSONArray temps = (JSONArray) ((JSONObject) res.get(0)).get("templates");
		// Templates come back in the order they were sent.
		assertEquals("AAECAwQ=", ((JSONObject) temps.get(0)).get("template"));
		assertEquals("BQYHCAk=", ((JSONObject) temps.get(1)).get("template"));

		// This makes the stub record an access event for user 7, which getEvents then returns.
		assertEquals(7, stub.identify(7));
		res = IDClassTest.call(dev, "getEvents", "-");
		JSONObject off = (JSONObject) res.get(0);
		assertEquals("12345678", off.get("cracha"));
		assertEquals("7", off.get("codigo"));
		assertEquals("Acesso autorizado", off.get("event"));
	}

	@Test
	public void directModeAgainstStandIn() throws Exception {
		ControlIDDeviceStub stub = new ControlIDDeviceStub(false, null);
		String port = "" + stub.start(0);
		usersTemplatesAndEvents(stub, device("porta", port, "HTTP_PORT", "0"));
	}

	/** Cards come back in the events as they were sent; the cached user list is reloaded ten minutes after it
	 *  was loaded; a user list the device does not give is a failure, not an empty list. */
	@Test
	public void cardsAndUserList() throws Exception {
		ControlIDDeviceStub stub = new ControlIDDeviceStub(false, null);
		IDAccess dev = (IDAccess) device("porta", "" + stub.start(0), "HTTP_PORT", "0");
		IDClassTest.call(dev, "sendUsers", "[{\"cod\":\"8\",\"codigo\":\"8\",\"nome\":\"Bia\",\"nro_cartao\":[{\"nro\":\"12370000\"}]},"
				+ "{\"cod\":\"9\",\"codigo\":\"9\",\"nome\":\"Caio\",\"nro_cartao\":[{\"nro\":\"12300555\"}]}]");
		stub.identify(8);
		stub.identify(9);
		JSONArray res = IDClassTest.call(dev, "getEvents", "-");
		assertEquals("12370000", ((JSONObject) res.get(0)).get("cracha"));
		assertEquals("12300555", ((JSONObject) res.get(1)).get("cracha"));

		Object[] ctx = (Object[]) dev.openContext();
		assertEquals(2, dev.getUsers(ctx).size());
		// ctx[1] holds the load time in seconds. 599 s ago is still inside the 600 s window.
		ctx[1] = (long) ctx[1] - 599; // loaded 599 s ago: still used
		assertEquals(2, dev.getUsers(ctx).size());
		stub.table("users").remove(0);
		Thread.sleep(2000);
		// After the 2 s sleep the list is 601 s old, past 600, so it is reloaded and shows the one
		// user left.
		assertEquals(1, dev.getUsers(ctx).size());

		stub.stop();
		// With the stub stopped, getUsers fails with ERRO_GET_USERS instead of returning an empty
		// list.
		assertEquals(IFPONTO_config.ERRO_GET_USERS.codigo, Manager.performCall(dev, "getUsers", "-", new String[1]));
	}

	@Test
	public void cidConfigReachesTheDeviceDirectly() throws Exception {
		ControlIDDeviceStub stub = new ControlIDDeviceStub(false, null);
		String port = "" + stub.start(0);
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// CIDConfig prints to stdout, so stdout is captured here and restored in finally.
		System.setOut(new PrintStream(buf, true));
		try {
			CIDConfig.main(new String[] { "ip", "127.0.0.1", "porta", port, "SN", "?" });
			CIDConfig.main(new String[] { "ip", "127.0.0.1", "porta", port, "server_ip", "127.0.0.1", "server_port", "9100", "server_name", "pritadex" });
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString(), buf.toString().contains("{\"SN\":\"" + stub.serial() + "\"}"));
		// server_ip and server_port are sent to the device as a URL with the /online path.
		assertEquals("http://127.0.0.1:9100/online", ((JSONObject) stub.table("devices").get(0)).get("ip"));
	}
}
