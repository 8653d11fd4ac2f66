package com.pritadex.ifponto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.pritadex.stubs.DeviceTable;
import com.pritadex.stubs.ZKREDeviceStub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;

public class ZKRETest {

	@Test
	public void engineLoopCollectsEventsAndSendsUsers() throws Exception {
		ZKREDeviceStub stub = new ZKREDeviceStub(0, twoEvents());
		stub.start();
		// Codigo "73", the stub's port and an empty json_config.
		ZKTecoEngineLoop.start("73", "ZKre", stub.server.getLocalPort(), "{}");

		JSONArray offs = ZKTecoEngineLoop.offs("73");
		assertEquals(2, offs.size());
		JSONObject ev = (JSONObject) offs.get(1);
		assertEquals("4321", ev.get("cracha"));
		assertEquals("B", ev.get("auth"));
		// The second event is card 4321, with auth "B".
		assertEquals("2026-03-28 12:01:00", ev.get("datahora"));

		ZKTecoEngineLoop.waitFor("usuario no equipamento",
				() -> stub.table.select(DeviceTable.fields("user", "cardno=12345", "\t")).size() == 1);
		// Both transactions are marked read=1 once collected.
		assertEquals(2, stub.table.select(DeviceTable.fields("transaction", "read=1", "\t")).size());
	}

	/** Arquivo do substituto com dois eventos nao lidos (cartoes 12345 e 4321). */
	static String twoEvents() throws IOException {
		Path data = Files.createTempDirectory("zkre").resolve("zkre.dat");
		Files.write(data, Arrays.asList(
				"transaction cardno=12345\tpin=7\tverified=1\tdoorid=1\teventtype=0\tinoutstate=0\ttime_second=843393600",
				"transaction cardno=4321\tpin=8\tverified=1\tdoorid=1\teventtype=27\tinoutstate=0\ttime_second=843393660"));
		return data.toString();
	}

	/**
	 * Codigo 74 keeps this device apart from the engine loop's 73.
	 */
	static Device device(ZKREDeviceStub stub) {
		return Device.getNewDevice(VetronicDahuaProveuTest.obj("modelo", "ZKre", "nro", "1", "codigo", "74", "ip", "127.0.0.1", "porta", "" + stub.server.getLocalPort()));
	}

	static JSONArray users(String json) throws Exception {
		return (JSONArray) new org.json.simple.parser.JSONParser().parse(json);
	}

	@Test
	public void responsesSplitAcrossSegmentsAreReadWhole() throws Exception {
		// o equipamento entrega as respostas longas em dois segmentos
		ZKREDeviceStub stub = new ZKREDeviceStub(0, twoEvents()) {
			@Override
			protected void reply(OutputStream os, byte[] head, byte[] d) throws IOException {
				ByteArrayOutputStream pack = new ByteArrayOutputStream();
				super.reply(pack, head, d);
				byte[] p = pack.toByteArray();
				// Sends the first 20 bytes (or the whole packet if it is shorter), then the rest
				// 200 ms later, so the reader must join both parts.
				int half = Math.min(p.length, 20);
				os.write(p, 0, half);
				os.flush();
				try { Thread.sleep(200); } catch (InterruptedException e) { }
				os.write(p, half, p.length - half);
				os.flush();
			}
		};
		stub.start();
		Device dev = device(stub);
		JSONArray offs = new JSONArray();
		dev.getEvents(offs);
		assertEquals(2, offs.size());
		assertEquals("4321", ((JSONObject) offs.get(1)).get("cracha"));
		assertEquals(2, stub.table.select(DeviceTable.fields("transaction", "read=1", "\t")).size());
	}

	@Test
	public void cardsKeepTheirNumberAndPin() throws Exception {
		ZKREDeviceStub stub = new ZKREDeviceStub(0, Files.createTempDirectory("zkre").resolve("zkre.dat").toString());
		stub.start();
		JSONArray res = new JSONArray();
		// User 1 has two cards and user 2 has one. Each card must reach the device table.
		device(stub).sendUsers(users("[{\"cod\":\"1\",\"codigo\":\"1\",\"nro_cartao\":[{\"nro\":\"12345\"},{\"nro\":\"70000\"}]},"
				+ "{\"cod\":\"2\",\"codigo\":\"2\",\"nro_cartao\":[{\"nro\":\"12857\"}]}]"), res);
		String pin1 = stub.table.select(DeviceTable.fields("user", "cardno=12345", "\t")).get(0).get("pin");
		String pin2 = stub.table.select(DeviceTable.fields("user", "cardno=12857", "\t")).get(0).get("pin");
		// Different users must end with different pins.
		assertNotEquals(pin1, pin2);
		assertEquals(1, stub.table.select(DeviceTable.fields("user", "cardno=70000", "\t")).size());
	}

	@Test
	public void droppedUserRecordAndClockAreErrors() throws Exception {
		// o equipamento encerra a conexao ao receber um usuario ou a hora
		ZKREDeviceStub stub = new ZKREDeviceStub(0, Files.createTempDirectory("zkre").resolve("zkre.dat").toString()) {
			@Override
			protected void reply(OutputStream os, byte[] head, byte[] d) throws IOException {
				if (head[2] == 0x07 || head[2] == 0x03)
					throw new IOException("conexao encerrada");
				super.reply(os, head, d);
			}
		};
		stub.start();
		Device dev = device(stub);
		JSONArray res = new JSONArray();
		dev.sendUsers(users("[{\"cod\":\"1\",\"codigo\":\"1\",\"nro_cartao\":[{\"nro\":\"12345\"}]}]"), res);
		// The dropped user is reported in its own result entry with the ERRO_COMUNICACAO code.
		assertEquals(IFPONTO_config.ERRO_COMUNICACAO.codigo, ((JSONObject) res.get(0)).get("cod_error"));
		assertFalse(dev.setTime(0));
	}
}
