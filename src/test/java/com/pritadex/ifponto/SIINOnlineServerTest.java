package com.pritadex.ifponto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pritadex.stubs.ControlIDDeviceStub;
import com.pritadex.utils.HttpServer;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Calendar;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

public class SIINOnlineServerTest {

	/**
	 * Spans every hour of the day. With all seven weekdays set, it admits at any time the test
	 * runs.
	 */
	static final String ALL_DAY = "\"inicio\":\"2024-01-01 00:00:00\",\"fim\":\"2024-01-01 23:59:59\"";

	/** The Control iD stand-in asks the online server (HttpServer + IDAccessOnline) at each identification: Ana has an
	 *  all-day rule at device 1 (allowed once, then denied by the double pass), Bia only a window that excludes now
	 *  (her all-day rule is at device 2); the DeviceThread passes send the pending users and bring the device's events. */
	@Test
	public void onlineDecisionsThroughHttpServer() throws Exception {
		Path dir = Files.createTempDirectory("online");
		ControlIDDeviceStub stub = new ControlIDDeviceStub(false, null);
		int port = stub.start(0), http = SIINServerTest.freePort();
		SIINOnlineServer srv = new SIINOnlineServer(null, SIINServerTest.args(SIINServerTest.freePort(), SIINServerTest.freePort(),
				"HTTP_PORT", "" + http, "MODO", "1", "DB", "jdbc:sqlite:" + dir.resolve("ifponto.db")));
		srv.getDb().open(srv);
		JSONParser p = new JSONParser();
		srv.getDb().updateDevices((JSONArray) p.parse("[{\"codigo\":\"5\",\"nro\":\"1\",\"modelo\":\"idaccess\",\"nome\":\"Portaria\","
				+ "\"ip\":\"127.0.0.1\",\"porta\":\"" + port + "\",\"pessoas\":["
				+ "{\"cod\":\"11\",\"codigo\":\"21\",\"nome\":\"Ana\",\"pis\":\"12345678901\",\"tipo\":\"incluir\",\"nro_cartao\":[{\"nro\":\"1001\"}]},"
				+ "{\"cod\":\"12\",\"codigo\":\"22\",\"nome\":\"Bia\",\"pis\":\"12345678902\",\"tipo\":\"incluir\",\"nro_cartao\":[{\"nro\":\"1002\"}]}]},"
				+ "{\"codigo\":\"6\",\"nro\":\"2\",\"modelo\":\"test\",\"nome\":\"Garagem\",\"ip\":\"\",\"porta\":\"0\"}]"));
		String week = "\"dom\":\"1\",\"seg\":\"1\",\"ter\":\"1\",\"qua\":\"1\",\"qui\":\"1\",\"sex\":\"1\",\"sab\":\"1\"";
		// A one-hour window in the half of the day that excludes the current hour: 23:00 to
		// 23:59:59 before noon, 00:00 to 01:00 after.
		String notNow = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12
				? "\"inicio\":\"2024-01-01 23:00:00\",\"fim\":\"2024-01-01 23:59:59\"" : "\"inicio\":\"2024-01-01 00:00:00\",\"fim\":\"2024-01-01 01:00:00\"";
		// User 21 (level 1) has reader 5 with the all-day interval. User 22 (level 2) has reader 5
		// only with the excluding window, and the all-day interval only at reader 6.
		assertEquals(0, srv.getDb().updateAcesso((JSONObject) p.parse("{\"nivel\":[{\"nome\":\"Ana\",\"codigo\":\"1\"},{\"nome\":\"Bia\",\"codigo\":\"2\"}],"
				+ "\"leitor_nivel\":[{\"codigo\":\"1\",\"cod_nivel\":\"1\",\"cod_leitor\":\"5\"},{\"codigo\":\"2\",\"cod_nivel\":\"2\",\"cod_leitor\":\"5\"},"
				+ "{\"codigo\":\"3\",\"cod_nivel\":\"2\",\"cod_leitor\":\"6\"}],"
				+ "\"nivel_pessoa\":[{\"cod_pessoa\":\"21\",\"cod_nivel\":\"1\"},{\"cod_pessoa\":\"22\",\"cod_nivel\":\"2\"}],"
				+ "\"intervalo\":[{\"nome\":\"Dia\",\"codigo\":\"1\"," + ALL_DAY + "," + week + "},{\"nome\":\"Fora\",\"codigo\":\"2\"," + notNow + "," + week + "}],"
				+ "\"intervalo_leitor_nivel\":[{\"cod_leitor_nivel\":\"1\",\"cod_intervalo\":\"1\"},{\"cod_leitor_nivel\":\"2\",\"cod_intervalo\":\"2\"},"
				+ "{\"cod_leitor_nivel\":\"3\",\"cod_intervalo\":\"1\"}]}")));
		JSONObject config = new JSONObject();
		// HttpServer gets its own map, filled from IfpontoDB.config.
		config.putAll(IfpontoDB.config);
		HttpServer.initServer(config);

		// The first onIdle starts the device threads. Once device "1"'s first pass is alive, both
		// pending users are on the device.
		srv.onIdle();
		assertTrue(SIINServerTest.waitFor(() -> srv.getPasses().get("1").getFirst().getAlive()));
		assertEquals(2, stub.table("users").size());

		// the device in online mode, as CIDConfig sets it (server_ip/server_port, then modo 1)
		IDAccess cid = new IDAccess((JSONObject) p.parse("{\"nro\":\"1\",\"modelo\":\"idaccess\",\"ip\":\"127.0.0.1\",\"porta\":\"" + port + "\",\"HTTP_PORT\":\"0\"}"));
		// Points the device at the online server's port first, then switches it to online mode 1.
		assertEquals(0, cid.createServerConfiguration("127.0.0.1", http, "pritadex", "online"));
		assertEquals(0, cid.setOnlineModoPro(1, 0, "0"));

		assertEquals(IDAccessOnline.ALLOWED, stub.identify(21));
		assertEquals(IDAccessOnline.DENIED, stub.identify(22));
		// The same user identified again is denied by the double-pass rule.
		assertEquals(IDAccessOnline.DENIED, stub.identify(21));
		// only the allowed identification opens the door
		assertEquals(1, stub.table("doors").size());
		assertEquals(21L, ((JSONObject) stub.table("doors").get(0)).get("user_id"));

		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("ifponto.db"))) {
			// Before the next pass, the table holds a single event: user 21's allowed access.
			assertEquals("21", SIINSyncTest.query(c, "SELECT group_concat(codigo) FROM evento"));
			srv.onIdle();
			assertTrue(SIINServerTest.waitFor(() -> {
				try {
					// The second pass brings in the device's own events, which carry nsr: one per
					// identification, three in all.
					return "3".equals(SIINSyncTest.query(c, "SELECT COUNT(*) FROM evento WHERE nsr IS NOT NULL"));
				} catch (Exception e) {
					return false;
				}
			}));
			// The lowest nsr among the denials belongs to user 22, the first one denied.
			assertEquals("22", SIINSyncTest.query(c, "SELECT codigo FROM evento WHERE descricao LIKE '%Acesso negado%' ORDER BY nsr"));
		}

		// nome com acento: o Content-Length conta os bytes; Content-Length ilegivel: a conexao fecha
		String body = "user_id=22&user_name=Jo%C3%A3o&portal_id=1";
		// The request body is plain ASCII, so body.length() equals its byte count. The response
		// holds the decoded name, where the accented letter takes two UTF-8 bytes.
		String resp = post(http, "Content-Length: " + body.length() + "\r\n\r\n" + body);
		// The ISO_8859_1 round trip recovers the raw bytes, so content.length is the true byte
		// count.
		byte[] content = resp.substring(resp.indexOf("\r\n\r\n") + 4).getBytes(StandardCharsets.ISO_8859_1);
		assertTrue(new String(content, StandardCharsets.UTF_8).contains("\"user_name\":\"Jo\u00e3o\""));
		assertEquals("" + content.length, resp.replaceAll("(?s).*Content-Length: (\\d+).*", "$1"));
		// A non-numeric Content-Length gets no response at all: the connection closes with empty
		// output.
		assertEquals("", post(http, "Content-Length: x\r\n\r\n"));
	}

	static String post(int port, String rest) throws Exception {
		try (Socket sock = new Socket("127.0.0.1", port)) {
			sock.setSoTimeout(10000);
			sock.getOutputStream().write(("POST /online/new_user_identified.fcgi?deviceId=1 HTTP/1.1\r\n" + rest).getBytes(StandardCharsets.ISO_8859_1));
			return new String(sock.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}
}
