package com.pritadex.ifponto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pritadex.stubs.DahuaDeviceStub;
import com.pritadex.stubs.VetronicDeviceStub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.BeforeClass;
import org.junit.Test;

/** Laco do Engine (como o SIINServer.onIdle o inicia) para vetronic, DahuaFace e proveu, com os substitutos. */
public class VetronicDahuaProveuTest {

	static VetronicDeviceStub vetronic;
	static DahuaDeviceStub dahua;
	static Path coleta;

	/**
	 * Takes key, value pairs. A trailing key without a value is ignored.
	 */
	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		for (int i = 0; i + 1 < kv.length; i += 2)
			o.put(kv[i], kv[i + 1]);
		return o;
	}

	static JSONArray arr(Object... items) {
		JSONArray a = new JSONArray();
		for (Object i : items)
			a.add(i);
		return a;
	}

	/**
	 * nro is codigo - 720, e.g. 801 gives 81. Only DahuaFace gets user and pass, matching the ones
	 * the Dahua stub is built with.
	 */
	static JSONObject device(int codigo, String modelo, int port, String json_config, JSONObject pessoa) {
		return obj("codigo", "" + codigo, "nro", "" + (codigo - 720), "modelo", modelo, "nome", modelo, "ip", "127.0.0.1",
			"porta", "" + port, "user", modelo.equals("DahuaFace") ? "admin" : "", "pass", modelo.equals("DahuaFace") ? "segredo" : "",
			"json_config", json_config, "pessoas", arr(pessoa));
	}

	/**
	 * cod is codigo + 100, e.g. 11 gives 111. Each person is always "incluir" with a single card.
	 */
	static JSONObject pessoa(int codigo, String nome, String pis, String cartao, JSONArray templates) {
		return obj("codigo", "" + codigo, "cod", "" + (codigo + 100), "nome", nome, "pis", pis, "tipo", "incluir",
			"nro_cartao", arr(obj("nro", cartao)), "templates", templates);
	}

	@BeforeClass
	public static void startEngine() throws Exception {
		Path tmp = Files.createTempDirectory("drivers");
		// Off files from earlier runs must go, since offs() reads the first match for each codigo.
		for (int codigo = 801; codigo <= 803; codigo++)
			for (File f : ZKTecoEngineLoop.offFiles("" + codigo))
				f.delete();
		vetronic = new VetronicDeviceStub(0);
		// Two records for card 4321. vetronicLoop checks the datahora of the second.
		vetronic.records.add("4321;15/03/24;08:01;0;1;E");
		vetronic.records.add("4321;15/03/24;12:00;0;1;S");
		new Thread(vetronic).start();
		dahua = new DahuaDeviceStub(0, "admin", "segredo");
		// Entry then Exit for card 999. The Exit must come out with sentido "S".
		dahua.addRecord("999", "12", "1", "Entry", 1710489660L);
		dahua.addRecord("999", "12", "1", "Exit", 1710504000L);
		new Thread(dahua).start();
		coleta = Files.createDirectories(tmp.resolve("coleta"));
		// One collection line, expected to become nsr 42 and be consumed, leaving the folder
		// empty.
		Files.write(coleta.resolve("CD-AFD0001.txt"), "0000000423150320240801012345678901\r\n".getBytes());

		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		// An 8x8 JPEG, base64 encoded, sent to the Dahua stub as the person's photo.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		JSONArray photo = arr(obj("vendor", "jpg", "encode", "b64", "template", Base64.getEncoder().encodeToString(jpg.toByteArray())));

		String[] args = { "DB", "jdbc:sqlite:" + tmp.resolve("ifponto.db"), "QTD_OFF_FILES", "2", "internal_delay", "0" };
		IfpontoDB idb = new IfpontoDB(args, null);
		idb.init(args, null);
		idb.open(null, null);
		idb.updateDevices(arr(
			device(801, "vetronic", vetronic.server.getLocalPort(), "{}", pessoa(11, "Ana", "021009632215", "4321", arr())),
			device(802, "DahuaFace", dahua.server.getLocalPort(), "{}", pessoa(12, "Bia", "012345678900", "999", photo)),
			device(803, "proveu", 0, obj("path_coleta_proveu", coleta.toString()).toString(), pessoa(13, "Caio", "012345678901", "555", arr()))));
		Engine engine = Engine.getInstance(args, idb, null);
		assertEquals(3, engine.initDevices(engine.getDBDevices()));
		// Started once for the whole class. Each test waits for its own device's output.
		engine.startAllDevices(null, engine);
	}

	/**
	 * Polls up to 150 x 100 ms = 15 s, then asserts once more so that a timeout fails the test.
	 */
	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 150 && !cond.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(cond.getAsBoolean());
	}

	/** Registros do primeiro arquivo offs/off_c<codigo>_* que o Engine gravou. */
	static JSONArray offs(int codigo) throws Exception {
		waitFor(() -> ZKTecoEngineLoop.offFiles("" + codigo).length > 0);
		return (JSONArray) new JSONParser().parse(new String(Files.readAllBytes(ZKTecoEngineLoop.offFiles("" + codigo)[0].toPath())));
	}

	@Test
	public void vetronicLoop() throws Exception {
		JSONArray offs = offs(801);
		assertEquals(2, offs.size());
		assertEquals("2024-03-15 12:00:00", ((JSONObject) offs.get(1)).get("datahora"));
		waitFor(() -> vetronic.cards.containsKey("4321"));
		assertEquals(0, vetronic.invalid);
	}

	@Test
	public void dahuaLoop() throws Exception {
		JSONArray offs = offs(802);
		assertEquals(2, offs.size());
		assertEquals("S", ((JSONObject) offs.get(1)).get("sentido"));
		waitFor(() -> dahua.photos.containsKey("12"));
		assertEquals("999", dahua.cards.values().iterator().next().get("CardNo"));

		// sem registros novos: nenhum registro (nao um objeto vazio)
		Dahua dev = new Dahua(obj("nro", "82", "ip", "127.0.0.1", "porta", "" + dahua.server.getLocalPort(), "user", "admin", "pass", "segredo"));
		// 1710504000 s x 1000 + 1000 ms is one second after the stub's last record, so no record
		// is newer.
		dev.lastTimeStamp = 1710504001000L;
		offs = new JSONArray();
		assertEquals(0, dev.getEvents(offs));
		assertEquals(0, offs.size());
	}

	@Test
	public void proveuLoop() throws Exception {
		JSONArray offs = offs(803);
		assertEquals(42L, ((JSONObject) offs.get(0)).get("nsr"));
		// proveu removes the collection files it has read.
		assertEquals(0, coleta.toFile().list().length);
		// Funcionarios.PRV is written in the working folder and must come to hold Caio's line.
		waitFor(() -> new File("Funcionarios.PRV").exists());
		waitFor(() -> {
			try { return new String(Files.readAllBytes(Paths.get("Funcionarios.PRV"))).contains(";012345678901;Caio"); }
			catch (Exception e) { return false; }
		});
	}

	@Test
	public void vetronicUnreachableIsAnError() throws Exception {
		int port = SIINServerTest.freePort();
		Vetronic dev = new Vetronic(obj("nro", "81", "ip", "127.0.0.1", "porta", "" + port));
		// Nothing listens on the port, so every call gives its error value: null, false, -1.
		assertNull(dev.getTime());
		assertFalse(dev.setTime(0));
		assertEquals(-1, dev.getEvents(new JSONArray()));
	}

	/**
	 * The timeout fails the test instead of hanging if the reader blocks waiting for '\r'.
	 */
	@Test(timeout = 30000)
	public void vetronicClosingBeforeCarriageReturnIsAnError() throws Exception {
		// o equipamento responde o ola pela metade, sem o '\r', e fecha a conexao
		ServerSocket ss = new ServerSocket(0);
		new Thread(() -> {
			try (Socket s = ss.accept()) {
				// Consumes the request up to its '\r' before sending the partial answer.
				while (s.getInputStream().read() != '\r') { }
				s.getOutputStream().write("99;1;1".getBytes());
			} catch (Exception e) { }
		}).start();
		Vetronic dev = new Vetronic(obj("nro", "81", "ip", "127.0.0.1", "porta", "" + ss.getLocalPort()));
		assertNull(dev.getTime());
		ss.close();
	}

	@Test
	public void dahuaSetTimeAppliesTheHourDifference() throws Exception {
		DahuaDeviceStub stub = new DahuaDeviceStub(0, "admin", "segredo");
		new Thread(stub).start();
		Dahua dev = new Dahua(obj("nro", "82", "ip", "127.0.0.1", "porta", "" + stub.server.getLocalPort(), "user", "admin", "pass", "segredo"));
		assertTrue(dev.setTime(2));
		long diff = dev.getTime().getTime() - System.currentTimeMillis();
		// Expects the device clock 2 h ahead of local time, within a 1 min tolerance.
		assertTrue("diferenca " + diff, Math.abs(diff - 2 * 3600 * 1000L) < 60 * 1000);
	}

	@Test
	public void proveuSkipsBlankAndShortLines() throws Exception {
		Path dir = Files.createTempDirectory("coleta");
		// One valid record, then a short line and a blank line. Only the valid record is kept, the
		// result is its nsr 43, and the file is removed.
		Files.write(dir.resolve("CD-AFD0002.txt"), "0000000433150320240802012345678901\r\n00000\r\n\r\n".getBytes());
		Proveu dev = new Proveu(obj("nro", "83", "path_coleta_proveu", dir.toString()));
		JSONArray offs = new JSONArray();
		assertEquals(43, dev.getEvents(offs));
		assertEquals(1, offs.size());
		assertEquals(0, dir.toFile().list().length);
	}
}
