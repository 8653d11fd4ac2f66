package com.pritadex.ifponto;

import static org.junit.Assert.assertEquals;

import com.pritadex.stubs.DeviceTable;
import com.pritadex.stubs.ZKPushDeviceStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;

public class ZKTest {

	/** Equipamento por push contra o HttpServer do pritaDex: laço do Engine com o modelo dado. */
	static void engineLoop(String codigo, String modelo, boolean uf200) throws Exception {
		Path data = Files.createTempDirectory("zkpush").resolve("zkpush.dat");
		// Two transactions for pins 7 and 8. Their index, 5 and 6, must come out as the nsr.
		Files.write(data, Arrays.asList(
				"transaction index=5\tpin=7\tcardno=0\tverified=1\teventtype=0\tinoutstate=0\ttime_second=843393600\tdoorid=1",
				"transaction index=6\tpin=8\tcardno=0\tverified=1\teventtype=27\tinoutstate=0\ttime_second=843393660\tdoorid=1"));
		// The same free port is given to the stub and, as HTTP_PORT, to the Engine. The device
		// itself has porta 0 and is identified by its SN in json_config.
		int port = SIINServerTest.freePort();
		ZKPushDeviceStub stub = new ZKPushDeviceStub(port, "SN" + codigo, data.toString(), uf200);
		stub.start();
		ZKTecoEngineLoop.start(codigo, modelo, 0, "{\"SN\":\"SN" + codigo + "\"}", "HTTP_PORT", "" + port);

		JSONArray offs = ZKTecoEngineLoop.offs(codigo);
		assertEquals(2, offs.size());
		JSONObject ev = (JSONObject) offs.get(1);
		assertEquals("8", ev.get("codigo"));
		assertEquals("6", ev.get("nsr"));
		assertEquals("B", ev.get("auth"));
		assertEquals("2026-03-28 12:01:00", ev.get("datahora"));

		ZKTecoEngineLoop.waitFor("biometria no equipamento",
				() -> stub.table.select(DeviceTable.fields("biodata", "pin=7\ttmp=QUJD", "\t")).size() == 1);
		assertEquals("Ana Maria", stub.table.select(DeviceTable.fields("user", "pin=7\tcardno=12345", "\t")).get(0).get("name"));
		assertEquals("Caio", stub.table.select(DeviceTable.fields("user", "pin=8", "\t")).get(0).get("name"));
	}

	@Test
	public void engineLoopCollectsEventsAndSendsUsers() throws Exception {
		engineLoop("71", "zkpush", false);
	}
}
