package com.pritadex.ifponto;

import static org.junit.Assert.assertEquals;

import com.pritadex.stubs.DeviceTable;
import com.pritadex.stubs.ZKREDeviceStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;

public class ZKRETest {

	@Test
	public void engineLoopCollectsEventsAndSendsUsers() throws Exception {
		Path data = Files.createTempDirectory("zkre").resolve("zkre.dat");
		Files.write(data, Arrays.asList(
				"transaction cardno=12345\tpin=7\tverified=1\tdoorid=1\teventtype=0\tinoutstate=0\ttime_second=843393600",
				"transaction cardno=4321\tpin=8\tverified=1\tdoorid=1\teventtype=27\tinoutstate=0\ttime_second=843393660"));
		ZKREDeviceStub stub = new ZKREDeviceStub(0, data.toString());
		stub.start();
		ZKTecoEngineLoop.start("73", "ZKre", stub.server.getLocalPort(), "{}");

		JSONArray offs = ZKTecoEngineLoop.offs("73");
		assertEquals(2, offs.size());
		JSONObject ev = (JSONObject) offs.get(1);
		assertEquals("4321", ev.get("cracha"));
		assertEquals("B", ev.get("auth"));
		assertEquals("2026-03-28 12:01:00", ev.get("datahora"));

		ZKTecoEngineLoop.waitFor("usuario no equipamento",
				() -> stub.table.select(DeviceTable.fields("user", "cardno=12345", "\t")).size() == 1);
		assertEquals(2, stub.table.select(DeviceTable.fields("transaction", "read=1", "\t")).size());
	}
}
