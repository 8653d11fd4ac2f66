package com.pritadex.stubs;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parte dos substitutos de equipamentos ZKTeco (ZKPushDeviceStub, ZKREDeviceStub, ZMM220DeviceStub): o que o
 * equipamento guarda (usuarios, eventos, biometrias, fotos, ajuste do relogio) num arquivo texto, um registro por
 * linha, "<tabela> campo=valor<TAB>campo=valor...", regravado a cada alteracao.
 */
public class DeviceTable {
	public static final String TABLE = "";
	protected final File file;
	protected final List<Map<String, String>> records = new ArrayList<>();

	public DeviceTable(String filename) throws IOException {
		file = new File(filename);
		if (file.exists())
			for (String ln : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				int p = ln.indexOf(' ');
				if (p > 0)
					records.add(fields(ln.substring(0, p), ln.substring(p + 1), "\t"));
			}
	}

	/** "campo=valor<sep>campo=valor" => registro da tabela (nomes de campo em minusculas). */
	public static Map<String, String> fields(String table, String text, String sep) {
		Map<String, String> rec = new LinkedHashMap<>();
		rec.put(TABLE, table);
		for (String kv : text.split(sep)) {
			int p = kv.indexOf('=');
			if (p > 0)
				rec.put(kv.substring(0, p).toLowerCase(), kv.substring(p + 1));
		}
		return rec;
	}

	public static String line(Map<String, String> rec) {
		StringBuilder sb = new StringBuilder(rec.get(TABLE));
		String sep = " ";
		for (Map.Entry<String, String> e : rec.entrySet()) {
			if (e.getKey().equals(TABLE))
				continue;
			sb.append(sep).append(e.getKey()).append('=').append(e.getValue());
			sep = "\t";
		}
		return sb.toString();
	}

	/** Registros com todos os campos do filtro (a tabela inclusa). */
	public synchronized List<Map<String, String>> select(Map<String, String> filter) {
		List<Map<String, String>> res = new ArrayList<>();
		for (Map<String, String> rec : records)
			if (rec.entrySet().containsAll(filter.entrySet()))
				res.add(rec);
		return res;
	}

	/** Inclui o registro, trocando o da mesma tabela com o mesmo valor no campo key. */
	public synchronized void put(Map<String, String> rec, String key) {
		Map<String, String> filter = new LinkedHashMap<>();
		filter.put(TABLE, rec.get(TABLE));
		filter.put(key, rec.get(key));
		records.removeAll(select(filter));
		records.add(rec);
		save();
	}

	public synchronized int delete(Map<String, String> filter) {
		List<Map<String, String>> found = select(filter);
		records.removeAll(found);
		save();
		return found.size();
	}

	/** Muda um campo dos registros dados (ex.: eventos entregues ficam read=1) e grava. */
	public synchronized void set(List<Map<String, String>> recs, String field, String value) {
		for (Map<String, String> rec : recs)
			rec.put(field, value);
		save();
	}

	public synchronized void save() {
		List<String> lines = new ArrayList<>();
		for (Map<String, String> rec : records)
			lines.add(line(rec));
		try {
			Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
	}

	/** Hora no formato ZK: segundos desde 2000, meses de 31 dias. */
	public static int zkTime(Calendar c) {
		return ((((c.get(Calendar.YEAR) - 2000) * 12 + c.get(Calendar.MONTH)) * 31 + c.get(Calendar.DAY_OF_MONTH) - 1) * 24
				+ c.get(Calendar.HOUR_OF_DAY)) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
	}

	/** Relogio do equipamento (hora local mais o ajuste gravado), no formato ZK. */
	public synchronized int clock() {
		List<Map<String, String>> clk = select(fields("clock", "", "\t"));
		int offset = clk.isEmpty() ? 0 : Integer.parseInt(clk.get(0).get("offset"));
		return zkTime(Calendar.getInstance()) + offset;
	}

	/**
	 * Only an offset from the host clock is stored, so this clock shifts whenever the host clock
	 * is changed. A ZK device keeps its own clock.
	 */
	public synchronized void setClock(int zkt) {
		put(fields("clock", "id=1\toffset=" + (zkt - zkTime(Calendar.getInstance())), "\t"), "id");
	}
}
