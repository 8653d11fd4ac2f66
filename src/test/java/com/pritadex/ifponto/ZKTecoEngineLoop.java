package com.pritadex.ifponto;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/** Laço do Engine (SQLite temporário) para um equipamento ZKTeco, com duas pessoas pendentes; espera o que ele deixa. */
class ZKTecoEngineLoop {

	/**
	 * Person 7 has a card and a zk_unified template; person 8 has only a card.
	 */
	static final String PESSOAS = "[{\"codigo\":\"7\",\"cod\":\"501\",\"nome\":\"Ana Maria\",\"pis\":\"12345678901\","
			+ "\"nro_cartao\":[{\"nro\":\"12345\"}],\"templates\":[{\"vendor\":\"zk_unified\",\"template\":\"QUJD\"}]},"
			+ "{\"codigo\":\"8\",\"cod\":\"502\",\"nome\":\"Caio\",\"pis\":\"12345678902\",\"nro_cartao\":[{\"nro\":\"54321\"}]}]";

	/** Cadastra o equipamento (e as pessoas) no banco, como a sincronizacao, e inicia seu laço. */
	static Engine start(String codigo, String modelo, int porta, String jsonConfig, String... args) throws Exception {
		String db = Files.createTempDirectory("zkteco").resolve("ifponto.db").toString();
		// The six base parameters come first and the caller's args after them, e.g. HTTP_PORT.
		String[] params = new String[args.length + 6];
		String[] base = { "DB", "jdbc:sqlite:" + db, "internal_delay", "0", "QTD_OFF_FILES", "1" };
		System.arraycopy(base, 0, params, 0, 6);
		System.arraycopy(args, 0, params, 6, args.length);
		IfpontoDB idb = new IfpontoDB(params, null);
		idb.init(params, null);
		idb.open(null, null);
		Engine engine = Engine.getInstance(params, idb, null);

		JSONParser parser = new JSONParser();
		// nro is set to codigo and nome to modelo.
		JSONObject dev = (JSONObject) parser.parse("{\"nro\":\"" + codigo + "\",\"nome\":\"" + modelo + "\",\"ip\":\"127.0.0.1\"}");
		dev.put("codigo", codigo);
		dev.put("modelo", modelo);
		dev.put("porta", "" + porta);
		dev.put("json_config", jsonConfig);
		dev.put("pessoas", parser.parse(PESSOAS));
		JSONArray devs = new JSONArray();
		devs.add(dev);
		idb.updateDevices(devs);

		// Old off files are removed before the loop starts, so offs() reads only this run's file.
		for (File f : offFiles(codigo))
			f.delete();
		engine.initDevices(idb.getDevices());
		engine.startAllDevices(null, null);
		return engine;
	}

	static File[] offFiles(String codigo) {
		// The "offs" folder is relative to the working folder. When it is missing, listFiles gives
		// null and an empty array is returned.
		File[] fs = new File("offs").listFiles((d, n) -> n.startsWith("off_c" + codigo + "_"));
		return fs == null ? new File[0] : fs;
	}

	static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
		if (!SIINServerTest.waitFor(cond))
			fail("sem " + what);
	}

	/** Eventos do primeiro arquivo off_ do equipamento em offs/ (espera o Engine terminar de grava-lo). */
	static JSONArray offs(String codigo) throws Exception {
		JSONArray[] offs = { null };
		waitFor("offs/off_c" + codigo + "_*.json", () -> {
			// fs[0] throws while no file exists, and parsing throws on a half-written file. Both
			// are retried until a full array is read.
			File[] fs = offFiles(codigo);
			try (FileReader fr = new FileReader(fs[0])) {
				offs[0] = (JSONArray) new JSONParser().parse(fr);
			} catch (Exception e) {
				// ainda nao gravado
			}
			return offs[0] != null;
		});
		return offs[0];
	}
}
