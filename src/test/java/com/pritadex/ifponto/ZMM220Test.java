package com.pritadex.ifponto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pritadex.stubs.DeviceTable;
import com.pritadex.stubs.ZMM220DeviceStub;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;

public class ZMM220Test {

	static ZMM220DeviceStub stub() throws Exception {
		Path data = Files.createTempDirectory("zmm220").resolve("zmm220.dat");
		Files.write(data, Arrays.asList("user pin=0\tname=Bia\ttype=1\tid=1",
				"event nsr=5\tid=1\ttype=0\ttime=843393600", "event nsr=6\tid=7\ttype=1\ttime=843393660",
				"photo name=1.jpg\tjpg=/9j/AAAA"));
		ZMM220DeviceStub stub = new ZMM220DeviceStub(0, data.toString());
		stub.start();
		return stub;
	}

	@Test
	public void engineLoopCollectsEventsAndSendsUsers() throws Exception {
		ZMM220DeviceStub stub = stub();
		ZKTecoEngineLoop.start("75", "MDFace", stub.server.getLocalPort(), "{}");

		JSONArray offs = ZKTecoEngineLoop.offs("75");
		assertEquals(2, offs.size());
		JSONObject ev = (JSONObject) offs.get(1);
		assertEquals("7", ev.get("codigo"));
		assertEquals("6", ev.get("nsr").toString());
		assertEquals("2026-03-28 12:01:00", ev.get("datahora"));

		// as duas pessoas novas ganham pins livres distintos, sem sobrescrever a existente
		ZKTecoEngineLoop.waitFor("usuarios no equipamento",
				() -> stub.table.select(DeviceTable.fields("user", "", "\t")).size() == 3);
		for (String[] u : new String[][] { { "1", "Bia" }, { "7", "Ana Maria" }, { "8", "Caio" } }) {
			Map<String, String> rec = stub.table.select(DeviceTable.fields("user", "id=" + u[0], "\t")).get(0);
			assertEquals(u[1], rec.get("name"));
		}
	}

	@Test
	public void mainPrintsDeviceUsers() throws Exception {
		ZMM220DeviceStub stub = stub();
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			ZMM220Kt.main(new String[] { "porta", "" + stub.server.getLocalPort() });
		} finally {
			System.setOut(out);
		}
		String[] lines = buf.toString().split("\n");
		assertTrue(lines[0], lines[0].contains("\"nome\":\"Bia\""));
		assertTrue(lines[1], lines[1].contains("\"template\":\"\\/9j\\/AAAA\""));
	}
}
