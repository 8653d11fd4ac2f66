package com.pritadex.ifponto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pritadex.stubs.IfpontoWebStub;
import com.pritadex.utils.FiledirIter;
import com.pritadex.utils.Producer;
import com.pritadex.utils.Util;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

public class SIINSyncTest {

	/**
	 * Writes the ifponto.json the stub serves: device codigo 7, nro 3, with two people. Only the
	 * second person's tipo and cod change between rounds, so an "incluir" can later become an
	 * "excluir". extra goes right after clientid and must end with a comma, e.g.
	 * "\"cifrar\":false,".
	 */
	static void data(Path f, String extra, String tipo, String cod) throws Exception {
		Files.write(f, ("{\"clientid\":\"demo/abc\"," + extra + "\"equipamentos\":[{\"codigo\":\"7\",\"nro\":\"3\",\"modelo\":\"test\","
				+ "\"nome\":\"Teste\",\"ip\":\"\",\"porta\":\"0\",\"pessoas\":["
				+ "{\"cod\":\"11\",\"codigo\":\"21\",\"nome\":\"Ana\",\"pis\":\"12345678901\",\"nro_cartao\":[{\"nro\":\"1001\"}],\"templates\":[{\"template\":\"QUJD\"}]},"
				+ "{\"cod\":\"" + cod + "\",\"codigo\":\"22\",\"nome\":\"Bia\",\"pis\":\"10987654321\",\"tipo\":\"" + tipo + "\","
				+ "\"nro_cartao\":[{\"nro\":\"1002\"}],\"templates\":[{\"template\":\"REVG\"}]}]}]}").getBytes());
	}

	/** One round of SIIN.run (request, answer, off files deleted when it succeeds), without its 60 s wait. */
	static boolean round(SIIN siin) {
		JSONObject jdata = siin.processSIIN(SIINServer.idb);
		assertNotNull(jdata);
		// Runs between request and answer, as in one round of SIIN.run.
		SIINServer.idb.disableDevices();
		boolean r = siin.processResponse(SIINServer.idb, jdata);
		if (r)
			for (String f : SIIN.delete_files)
				new File(f).delete();
		// Cleared even when the round fails, so files listed in a failed round are never deleted
		// by a later successful one.
		SIIN.delete_files.clear();
		return r;
	}

	static String query(Connection c, String sql) throws Exception {
		try (ResultSet rs = c.createStatement().executeQuery(sql)) {
			// Gives the first column of the first row as a string, so COUNT(*) comes back as "2".
			// Gives null when there are no rows.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** A reply without Content-Length (chunked) is read whole, not only its first line. */
	@Test
	public void replyWithoutContentLength() throws Exception {
		// Port 0 takes any free port; the real one is read back through getAddress.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			// A length of 0 makes HttpServer send the body chunked, with no Content-Length header.
			ex.sendResponseHeaders(200, 0);
			try (OutputStream os = ex.getResponseBody()) {
				os.write("{\"erro\":0,\n\"msg\":\"\"}".getBytes());
			}
		});
		http.start();
		try {
			String resp = Util.sendFORM(new Producer() {}, new URL("http://127.0.0.1:" + http.getAddress().getPort() + "/"), new String[] { "a", "1" });
			// The embedded newline is kept, and a newline follows the last line.
			assertEquals("{\"erro\":0,\n\"msg\":\"\"}\n", resp);
		}
		finally {
			http.stop(0);
		}
	}

	/** Registration, devices and people into the DB (RC4 reply), events and results out and an "excluir" (plain reply), erro clears CHAVE and keeps events and results. */
	@Test
	public void syncRoundTripWithStandIn() throws Exception {
		Path dir = Files.createTempDirectory("siinsync");
		Files.createDirectories(dir.resolve("conf"));
		IFPONTO_config.filename = dir.resolve("conf/ifponto.ini").toString(); // before IfpontoDB loads: the CHAVE stays out of the shared cwd
		Path ini = dir.resolve("conf/ifponto.ini"), json = dir.resolve("ifponto.json");
		// Off files of device c7/n3 left in the shared offs folder by earlier runs would break the
		// presence and absence checks below.
		File offs = new File(SIIN.PATH_OFFS);
		for (String n : offs.exists() ? offs.list() : new String[0])
			if (n.contains("_c7_n3_"))
				new File(offs, n).delete();
		data(json, "", "incluir", "12");
		IfpontoWebStub stub = new IfpontoWebStub(0, json.toString());
		SIINServer.start(null, null, new ServerListener() {}, SIINServerTest.args(SIINServerTest.freePort(), SIINServerTest.freePort(),
				"WEBPORT", "" + stub.getPort(), "DB", "jdbc:sqlite:" + dir.resolve("ifponto.db")));
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("ifponto.db"))) {
			SIIN siin = SIINServer.siin;

			// The first round only registers: CHAVE is set in memory and written to the ini in the
			// temp folder.
			assertTrue(round(siin));
			String chave = IfpontoDB.config.get("CHAVE");
			assertFalse(chave.isEmpty());
			assertTrue(Files.readAllLines(ini).contains("CHAVE=" + chave));
			assertEquals("demo/abc", stub.registros.get(0).get("CLIENTID"));

			// Devices and people arrive only in the second round.
			assertTrue(round(siin));
			assertEquals("test", query(c, "SELECT modelo FROM equipamento WHERE codigo_ifponto = 7 AND numero = 3"));
			assertEquals("2", query(c, "SELECT COUNT(*) FROM pessoa_equipamento pe JOIN pessoa p ON p.id = pe.pessoa_id WHERE p.codigo_ifponto IN (21, 22)"));
			assertEquals("2", query(c, "SELECT COUNT(*) FROM cartao WHERE numero IN (1001, 1002)"));
			assertEquals("QUJD", query(c, "SELECT template FROM biometria b JOIN pessoa p ON p.id = b.pessoa_id WHERE p.codigo_ifponto = 21"));

			// onIdle starts the device loop, which writes an off file and results. Each scan loads
			// result files into the DB until two unsynced results exist.
			SIINServer.server.onIdle();
			FiledirIter scan = new FiledirIter(SIIN.PATH_OFFS);
			assertTrue(SIINServerTest.waitFor(() -> {
				scan.perform(siin.processFileIter, SIIN.RESULT_PREFIX, SIIN.JSON_SUFFIX, new Object[] { siin });
				return SIINServer.idb.getNotSyncResults(3, 10).size() == 2 && SIINServerTest.hasFile(offs, SIIN.OFF_PREFIX + "c7_n3_");
			}));

			// With cifrar false the reply is plain. The "excluir" under cod 13 must remove person
			// 22's card 1002 and templates, and leave card 1001.
			data(json, "\"cifrar\":false,", "excluir", "13");
			assertTrue(round(siin));
			// The round succeeded, so the off file listed in it was deleted.
			assertFalse(SIINServerTest.hasFile(offs, SIIN.OFF_PREFIX + "c7_n3_"));
			assertFalse(stub.eventos.isEmpty());
			assertEquals("7", stub.eventos.get(0).get("codigo_equipamento"));
			assertNotNull(stub.status.get("7"));
			assertEquals(2, stub.pessoas.size());
			assertEquals(0, SIINServer.idb.getNotSyncResults(3, 10).size());
			assertEquals("excluir", query(c, "SELECT operacao FROM pessoa_equipamento pe JOIN pessoa p ON p.id = pe.pessoa_id WHERE p.codigo_ifponto = 22"));
			assertEquals("1001", query(c, "SELECT group_concat(numero) FROM cartao"));
			assertEquals("0", query(c, "SELECT COUNT(*) FROM biometria b JOIN pessoa p ON p.id = b.pessoa_id WHERE p.codigo_ifponto = 22"));

			SIINServer.server.onIdle();
			assertTrue(SIINServerTest.waitFor(() -> {
				scan.perform(siin.processFileIter, SIIN.RESULT_PREFIX, SIIN.JSON_SUFFIX, new Object[] { siin });
				return SIINServer.idb.getNotSyncResults(3, 10).size() == 1;
			}));
			// Written by hand so that the failing round has an off file to keep.
			Files.write(new File(offs, SIIN.OFF_PREFIX + "c7_n3_1.json").toPath(), "[{\"nsr\":\"40\",\"pis\":\"12345678901\"}]".getBytes());
			// This reply ends the round in error: CHAVE is cleared in memory and in the ini, SIIN
			// is disabled, and the off file and the unsynced result stay.
			data(json, "\"chave\":\"REVOGADA\",", "excluir", "13");
			siin.startSIINLoop(); // one round of SIIN.run, up to its 60 s wait
			// progressTotal reaching 60 marks the loop as waiting. It is stopped before a second
			// round can start.
			assertTrue(SIINServerTest.waitFor(() -> siin.progressTotal == 60));
			siin.stopSIINLoop();
			assertTrue(SIINServerTest.hasFile(offs, SIIN.OFF_PREFIX + "c7_n3_1"));
			assertEquals(1, SIINServer.idb.getNotSyncResults(3, 10).size());
			assertEquals("", IfpontoDB.config.get("CHAVE"));
			assertTrue(Files.readAllLines(ini).contains("CHAVE="));
			assertFalse(siin.isEnabled());

			// equipamento sem ip e porta: os campos ficam vazios, sem o valor do campo anterior
			SIINServer.idb.updateDevices((JSONArray) new JSONParser().parse("[{\"codigo\":\"8\",\"nro\":\"4\",\"modelo\":\"test\",\"nome\":\"Sem IP\"}]"));
			assertEquals("", query(c, "SELECT ip FROM equipamento WHERE codigo_ifponto = 8"));
		}
		finally {
			stub.stop();
			// Same cleanup as at the start, run even when an assert fails.
			for (String n : offs.exists() ? offs.list() : new String[0])
				if (n.contains("_c7_n3_"))
					new File(offs, n).delete();
		}
	}
}
