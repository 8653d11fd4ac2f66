package com.pritadex.ifponto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pritadex.stubs.DeviceTable;
import com.pritadex.stubs.ZMM220DeviceStub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;

public class ZMM220Test {

	/**
	 * Default device: one photo and no pause, so every reply goes out in a single write.
	 */
	static ZMM220DeviceStub stub() throws Exception {
		return stub("/9j/AAAA", 0);
	}

	/** Substituto com a foto dada; com pause > 0 envia cada resposta em dois segmentos, o primeiro com meio cabecalho. */
	static ZMM220DeviceStub stub(String jpg, int pause) throws Exception {
		// A fresh temp directory per device keeps tests from sharing or altering each other's
		// device data.
		Path data = Files.createTempDirectory("zmm220").resolve("zmm220.dat");
		// Tests below rely on these rows: user id 1 (Bia, pin 0), events nsr 5 and 6, and one
		// photo for user 1.
		Files.write(data, Arrays.asList("user pin=0\tname=Bia\ttype=1\tid=1",
				"event nsr=5\tid=1\ttype=0\ttime=843393600", "event nsr=6\tid=7\ttype=1\ttime=843393660",
				"photo name=1.jpg\tjpg=" + jpg));
		// Port 0 lets the OS pick a free port; callers read it back from
		// stub.server.getLocalPort().
		ZMM220DeviceStub stub = new ZMM220DeviceStub(0, data.toString()) {
			@Override
			protected void send(OutputStream os, int cmd, int session, int seq, byte[] data) throws IOException {
				// The packet is built into a buffer first so it can be split across two writes.
				ByteArrayOutputStream pack = new ByteArrayOutputStream();
				super.send(pack, cmd, session, seq, data);
				byte[] p = pack.toByteArray();
				// With a pause, the first write is the first 8 bytes and the rest follows after
				// the sleep. Without one, half equals the length and the second write sends 0
				// bytes.
				int half = pause > 0 ? 8 : p.length;
				os.write(p, 0, half);
				os.flush();
				// An interrupt only cuts the pause short; the rest of the packet is still sent.
				try { Thread.sleep(pause); } catch (InterruptedException e) { }
				os.write(p, half, p.length - half);
				os.flush();
			}
		};
		stub.start();
		return stub;
	}

	static ZMM220 device(ZMM220DeviceStub stub) {
		return new ZMM220(VetronicDahuaProveuTest.obj("nro", "1", "ip", "127.0.0.1", "porta", "" + stub.server.getLocalPort()));
	}

	@Test
	public void engineLoopCollectsEventsAndSendsUsers() throws Exception {
		ZMM220DeviceStub stub = stub();
		ZKTecoEngineLoop.start("75", "MDFace", stub.server.getLocalPort(), "{}");

		JSONArray offs = ZKTecoEngineLoop.offs("75");
		// Both events from the data file are returned; the second is user 7 with nsr 6.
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
		// System.out is swapped to capture main's output and restored in finally, so a failure
		// cannot leave later tests writing into the buffer.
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
		// json-simple escapes '/' as "\/", so the template appears with escaped slashes.
		assertTrue(lines[1], lines[1].contains("\"template\":\"\\/9j\\/AAAA\""));
	}

	@Test
	public void longNameAndCodeStayInTheirFields() throws Exception {
		ZMM220DeviceStub stub = stub();
		JSONArray res = new JSONArray();
		// The first user has a long accented name; the second has a 15-digit code.
		device(stub).sendUsers((JSONArray) new org.json.simple.parser.JSONParser().parse(
				"[{\"cod\":\"1\",\"codigo\":\"9\",\"nome\":\"Concei\u00e7\u00e3o Aparecida Gon\u00e7alves Ara\u00fajo\"},"
				+ "{\"cod\":\"2\",\"codigo\":\"123456789012345\",\"nome\":\"Caio\"}]"), res);
		Map<String, String> rec = stub.table.select(DeviceTable.fields("user", "id=9", "\t")).get(0);
		// The name is stored cut to its first 25 characters rather than rejected.
		assertEquals("Concei\u00e7\u00e3o Aparecida Gon\u00e7a", rec.get("name"));
		assertEquals("1", rec.get("type"));
		// The 15-digit code is refused with TAMANHO_PARAMETRO_INVALIDO and never written. The
		// table keeps only Bia and id 9.
		assertEquals(IFPONTO_config.TAMANHO_PARAMETRO_INVALIDO.codigo, ((JSONObject) res.get(1)).get("cod_error"));
		assertEquals(2, stub.table.select(DeviceTable.fields("user", "", "\t")).size());
	}

	@Test(timeout = 30000)
	public void photoLargerThanTheSocketBufferIsRead() throws Exception {
		// 4 << 20 = 4,194,304 bytes, about 5.6 MB in base64. The reader must loop over many
		// partial reads.
		byte[] jpg = new byte[4 << 20];
		Arrays.fill(jpg, (byte) 7);
		ZMM220DeviceStub stub = stub(Base64.getEncoder().encodeToString(jpg), 0);
		JSONArray users = new JSONArray();
		JSONObject u = new JSONObject();
		u.put("codigo", "1");
		users.add(u);
		assertEquals(1, device(stub).getBio(users));
		JSONObject temp = (JSONObject) ((JSONArray) u.get("templates")).get(0);
		assertEquals(jpg.length, Base64.getDecoder().decode(temp.get("template").toString()).length);
	}

	@Test
	public void headerInTwoSegmentsIsAwaitedWithoutSpinning() throws Exception {
		ZMM220DeviceStub stub = stub("/9j/AAAA", 0);
		ZMM220 dev = device(stub);
		// Baseline run with unsplit replies.
		assertNotNull(dev.getTime());
		ZMM220DeviceStub slow = stub("/9j/AAAA", 1000);
		dev = device(slow);
		// CPU time of this thread only. The reply pauses 1 s mid-header, so under 500 ms
		// (500,000,000 ns) of CPU means the read blocked instead of polling.
		ThreadMXBean mx = ManagementFactory.getThreadMXBean();
		long cpu = mx.getCurrentThreadCpuTime();
		assertNotNull(dev.getTime());
		cpu = mx.getCurrentThreadCpuTime() - cpu;
		assertTrue("CPU " + cpu / 1000000 + " ms", cpu < 500000000L);
	}
}
