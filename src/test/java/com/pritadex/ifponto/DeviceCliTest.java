package com.pritadex.ifponto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

/** Device CLI (Device.main): comandos do banco, statusDB, deleteDBEvents e recollectAllNsr. */
public class DeviceCliTest {

	@Test
	public void statusDBShowsLastEventAndDeleteDBEventsDeletes() throws Exception {
		Path dir = Files.createTempDirectory("devicecli");
		String db = "jdbc:sqlite:" + dir.resolve("ifponto.db");
		Path ini = dir.resolve("ifponto.ini");
		Files.write(ini, ("DB=" + db + "\n").getBytes());
		// The config file and log path point at the temp dir, so Device.main reads this DB and
		// writes statusDB.txt there.
		IFPONTO_config.filename = ini.toString();
		Device.path_log = dir.toString();

		IfpontoDB idb = new IfpontoDB(new String[0], null);
		// init creates the schema that the inserts below need.
		idb.init(new String[0], null);
		idb.open(null, null);
		try (Connection c = DriverManager.getConnection(db)) {
			// In a fresh table this row gets id 1, which the events reference.
			c.createStatement().executeUpdate("INSERT INTO equipamento(codigo_ifponto,numero,modelo,nome) VALUES(5,1,'test','Relogio')");
			c.createStatement().executeUpdate("INSERT INTO evento(equipamento_id,nsr,afd,datahora) VALUES(1,11,'a','2026-12-10 08:00:00'),(1,12,'b','2026-12-10 12:00:00')");
		}

		Device.main(new String[] {"statusDB", "-", "modelo", "test"});
		String status = new String(Files.readAllBytes(dir.resolve("statusDB.txt")), "UTF-8");
		assertTrue(status, status.contains("1 - Relogio") && status.contains("ultimo evento: 10/12/2026 12:00:00"));

		// This removes both events of device 1, leaving the count at 0.
		Device.main(new String[] {"deleteDBEvents", "1", "modelo", "test"});
		try (Connection c = DriverManager.getConnection(db); ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM evento")) {
			assertEquals(0, rs.getInt(1));
		}

		try (Connection c = DriverManager.getConnection(db)) {
			c.createStatement().executeUpdate("UPDATE equipamento SET nsr = 12");
			c.createStatement().executeUpdate("INSERT INTO equipamento(codigo_ifponto,numero,modelo,nome,nsr) VALUES(6,2,'test','Catraca',3)");
		}
		// Every nsr goes back by 5 but never below 1: 12 becomes 7, and 3 becomes 1 rather than
		// -2.
		Device.main(new String[] {"recollectAllNsr", "5", "modelo", "test"});
		try (Connection c = DriverManager.getConnection(db); ResultSet rs = c.createStatement().executeQuery("SELECT group_concat(nsr) FROM (SELECT nsr FROM equipamento ORDER BY numero)")) {
			assertEquals("7,1", rs.getString(1));
		}
	}
}
