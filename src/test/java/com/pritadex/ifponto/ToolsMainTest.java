package com.pritadex.ifponto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pritadex.utils.ConnectJDBC;
import com.pritadex.utils.FiledirIter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class ToolsMainTest {

	interface Main { void run(String[] args) throws Exception; }

	/**
	 * Captures System.out as UTF-8 while main runs. It is restored in finally so that a throwing
	 * main does not leave later tests printing into this buffer.
	 */
	static String out(Main main, String... args) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			main.run(args);
		} finally {
			System.setOut(old);
		}
		return buf.toString("UTF-8");
	}

	@Test
	public void ifpontoDBMainCallsMethodWithJsonFile() throws Exception {
		Path dir = Files.createTempDirectory("idb");
		String db = dir.resolve("ifponto.db").toString();
		Path list = Files.write(dir.resolve("list.json"),
			"[{\"codigo\":7,\"nro\":10,\"modelo\":\"test\",\"nome\":\"Portaria\",\"ip\":\"127.0.0.1\",\"porta\":3000}]".getBytes());

		// Arguments are the DB path, the method name, the parameter type and the argument. For
		// JSONArray the argument is a file path to parse; for int it is the literal. The output
		// ends with the counts and the returned value.
		String res = out(IfpontoDB::main, db, "updateDevices", "JSONArray", list.toString());
		assertTrue(res, res.trim().endsWith("equipamentos: 1\npessoas: 0\n1"));

		res = out(IfpontoDB::main, db, "getDeviceByNro", "int", "10");
		assertTrue(res, res.contains("\"nome\":\"Portaria\"") && res.contains("\"codigo\":\"7\""));
	}

	@Test
	public void connectJDBCReopensDatabaseInPathWithColon() throws Exception {
		IfpontoDB idb = new IfpontoDB(new String[0], null);
		// The temp folder name contains ':', so the DB path has a colon in it.
		idb.init(new String[] {"DB", Files.createTempDirectory("c:").resolve("ifponto.db").toString()}, null);
		assertTrue(((ConnectJDBC) idb.cdb).init()); // the database made by the first init is found: no schema run again
	}

	@Test
	public void filedirIterGivesFilesWithTheirFolderPath() throws Exception {
		Path dir = Files.createDirectories(Files.createTempDirectory("fdi").resolve("sub"));
		Files.write(dir.resolve("a.json"), "[]".getBytes());
		// One line per file, with the full path including "sub".
		assertEquals(dir.resolve("a.json") + "\n", out(FiledirIter::main, dir.toString()));
	}

	@Test
	public void userJsonToSerAndListing() throws Exception {
		Path json = Files.write(Files.createTempDirectory("user").resolve("users.json"),
			("[{\"rfid\":300,\"id\":3,\"nome\":\"Carlos\"},{\"rfid\":100,\"id\":1,\"nome\":\"Ana\"},"
			+ "{\"id\":9,\"nome\":\"sem cartao\"}]").getBytes());
		// The entry without rfid is left out, and the rest are listed by rfid.
		String expected = "100 - Ana\n300 - Carlos\nQty: 2\n";

		assertEquals(expected, out(User::main, json.toString()));
		// Reads users.ser from the working folder, which the first call must have written, so the
		// two calls depend on their order.
		assertEquals(expected, out(User::main, "users.ser"));
	}
}
