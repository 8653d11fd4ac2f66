package com.pritadex.ifponto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pritadex.stubs.IfpontoWebStub;
import com.pritadex.utils.FiledirIter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** SIINServer com DBM=PGSQL nas tabelas ifmodulo_* (ifmodulo.sql, criadas pelo .ci/run no banco pritadex_test). */
public class PostgreSQLTest {

	static final String URL = "jdbc:postgresql://127.0.0.1:5432/pritadex_test?user=postgres";
	static IfpontoWebStub stub;
	static Connection lock;

	@BeforeClass
	public static void start() throws Exception {
		Path dir = Files.createTempDirectory("pgsql");
		Files.createDirectories(dir.resolve("conf"));
		IFPONTO_config.filename = dir.resolve("conf/ifponto.ini").toString(); // a CHAVE do registro fica fora da pasta comum
		// The advisory lock belongs to this session. It holds until stop() closes this connection.
		// Other runs asking for the same key wait in pg_advisory_lock.
		lock = DriverManager.getConnection(URL);
		lock.createStatement().execute("SELECT pg_advisory_lock(17)"); // um teste por vez no banco, entre as pastas de trabalho
		try (Connection c = DriverManager.getConnection(URL)) {
			// The truncate runs only after the lock, so it cannot wipe tables another run is
			// using. RESTART IDENTITY resets the id sequences.
			c.createStatement().executeUpdate("TRUNCATE ifmodulo_equipamento, ifmodulo_pessoa, ifmodulo_pessoa_equipamento, "
					+ "ifmodulo_cartao, ifmodulo_biometria, ifmodulo_evento RESTART IDENTITY");
		}
		Path json = dir.resolve("ifponto.json");
		// Writes the JSON that IfpontoWebStub serves to the SIIN sync.
		SIINSyncTest.data(json, "", "incluir", "12");
		stub = new IfpontoWebStub(0, json.toString());
		SIINServer.start(null, null, new ServerListener() {}, SIINServerTest.args(SIINServerTest.freePort(), SIINServerTest.freePort(),
				"WEBPORT", "" + stub.getPort(), "DBM", "PGSQL", "DB", URL));
	}

	@AfterClass
	public static void stop() throws Exception {
		stub.stop();
		lock.close();
	}

	/** Registro e uma volta do SIIN: equipamentos, pessoas, cartoes e templates do substituto nas tabelas ifmodulo_*. */
	@Test
	public void syncImport() throws Exception {
		// Two rounds, both of which must succeed: registration, then the import of devices,
		// people, cards and templates.
		assertTrue(SIINSyncTest.round(SIINServer.siin));
		assertTrue(SIINSyncTest.round(SIINServer.siin));
		try (Connection c = DriverManager.getConnection(URL)) {
			assertEquals("test", SIINSyncTest.query(c, "SELECT modelo FROM ifmodulo_equipamento WHERE codigo_ifponto = 7 AND numero = 3"));
			assertEquals("2", SIINSyncTest.query(c, "SELECT COUNT(*) FROM ifmodulo_pessoa_equipamento pe JOIN ifmodulo_pessoa p ON p.id = pe.pessoa_id "
					+ "WHERE p.codigo_ifponto IN (21, 22) AND pe.situacao = 1"));
			assertEquals("2", SIINSyncTest.query(c, "SELECT COUNT(*) FROM ifmodulo_cartao WHERE numero IN (1001, 1002)"));
			assertEquals("QUJD", SIINSyncTest.query(c, "SELECT template FROM ifmodulo_biometria b JOIN ifmodulo_pessoa p ON p.id = b.pessoa_id WHERE p.codigo_ifponto = 21"));
		}
		// um comando que falha no PostgreSQL (errorCode 0) e falha, nao sucesso
		assertEquals(0, SIINServer.idb.updateDevices((JSONArray) new JSONParser().parse("[{\"codigo\":\"8\",\"nro\":\"4\",\"modelo\":\"test\",\"nome\":\"X\",\"ip\":\"\",\"porta\":\"x\"}]")));
	}

	/** Uma volta do Engine (DummyDevice) e a varredura de offs/: status, resultado e evento nas tabelas ifmodulo_*. */
	@Test
	public void engineRound() throws Exception {
		File offs = new File(SIIN.PATH_OFFS);
		// Files for codigo 6, nro 2 left in the shared offs folder by an earlier run would satisfy
		// the wait early.
		for (String n : offs.exists() ? offs.list() : new String[0])
			if (n.contains("_c6_n2_"))
				new File(offs, n).delete();
		JSONArray devs = (JSONArray) new JSONParser().parse("[{\"codigo\":\"6\",\"nro\":\"2\",\"modelo\":\"test\",\"nome\":\"Teste\","
				+ "\"ip\":\"\",\"porta\":\"0\",\"pessoas\":[{\"cod\":\"9\",\"codigo\":\"5\",\"nome\":\"Ana\",\"pis\":\"021009632215\"}]}]");
		assertEquals(1, SIINServer.idb.updateDevices(devs));

		SIINServer.server.onIdle();
		SIIN siin = SIINServer.siin;
		FiledirIter scan = new FiledirIter(SIIN.PATH_OFFS);
		try (Connection c = DriverManager.getConnection(URL)) {
			String evento = "SELECT p.nome FROM ifmodulo_evento e JOIN ifmodulo_pessoa p ON p.id = e.pessoa_id "
					+ "JOIN ifmodulo_equipamento eq ON eq.id = e.equipamento_id WHERE eq.codigo_ifponto = 6";
			// The engine writes its files after onIdle returns, so the scan is repeated inside the
			// wait. The prefix limits it to this device.
			assertTrue(SIINServerTest.waitFor(() -> {
				for (String prefix : new String[] { SIIN.OFF_PREFIX, SIIN.RESULT_PREFIX, SIIN.STATUS_PREFIX })
					scan.perform(siin.processFileIter, prefix + "c6_n2_", SIIN.JSON_SUFFIX, new Object[] { siin });
				try {
					return "Ana".equals(SIINSyncTest.query(c, evento)) && SIINServer.idb.getNotSyncResults(2, 10).size() == 1
							&& ((JSONObject) SIINServer.idb.getDeviceByCod(6).get(0)).get("status").toString().contains("ONLINE");
				} catch (Exception e) {
					// Queries that fail before the rows exist count as not yet ready.
					return false;
				}
			}));
		}
		JSONObject res = (JSONObject) SIINServer.idb.getNotSyncResults(2, 10).get(0);
		assertEquals("9", res.get("cod"));
		// cod_error comes back from the table as the string "0".
		assertEquals("0", res.get("cod_error"));
	}
}
