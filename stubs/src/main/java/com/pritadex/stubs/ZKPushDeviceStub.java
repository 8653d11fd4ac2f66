package com.pritadex.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Substituto de um equipamento ZKTeco por push (modelos zkpush/zkspeedface do driver ZK e ZKUF200): um cliente HTTP
 * que consulta o HttpServer do pritaDex (HTTP_PORT) como ZK.java e ZKUF200.kt esperam. Registra-se
 * (/iclock/registry, ou /iclock/cdata no ZKUF200), busca comandos em /iclock/getrequest, executa-os sobre os
 * registros que guarda (DeviceTable: tabelas user, userauthorize, biodata, biophoto, transaction), devolve tabelas
 * em /iclock/querydata e confirma em /iclock/devicecmd, sempre identificado por SN=.
 * Uso: ZKPushDeviceStub <porta HTTP_PORT> <SN> <arquivo de dados> [ZKUF200]
 */
public class ZKPushDeviceStub implements Runnable {
	protected final int port;
	protected final String sn;
	protected final boolean uf200;
	public final DeviceTable table;
	public volatile boolean running = true;

	public ZKPushDeviceStub(int port, String sn, String datafile, boolean uf200) throws IOException {
		this.port = port;
		this.sn = sn;
		this.uf200 = uf200;
		table = new DeviceTable(datafile);
	}

	/** Requisicao HTTP ao pritaDex; devolve o conteudo da resposta 200, ou null. */
	protected String request(String method, String path, String query, String body) {
		String req = method + " " + path + "?SN=" + sn + query + " HTTP/1.1\r\nHost: 127.0.0.1\r\n";
		if (body != null)
			req += "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
		else
			req += "\r\n";
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(5000);
			OutputStream os = s.getOutputStream();
			os.write(req.getBytes(StandardCharsets.UTF_8));
			os.flush();
			InputStream is = s.getInputStream();
			ByteArrayOutputStream resp = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = is.read(buf)) > 0;)
				resp.write(buf, 0, n);
			String text = resp.toString("UTF-8");
			int p = text.indexOf("\r\n\r\n");
			if (!text.startsWith("HTTP/1.1 200") || p < 0)
				return null;
			return text.substring(p + 4);
		} catch (IOException ioe) {
			return null;
		}
	}

	protected boolean register() {
		if (uf200)
			return request("GET", "/iclock/cdata", "&options=all&pushver=2.2.14", null) != null;
		return request("POST", "/iclock/registry", "",
				"DeviceType=acc,~DeviceName=ZKPushDeviceStub,FirmVer=stub-1.0,PushVersion=3.1.2") != null;
	}

	/** Envia uma tabela em /iclock/querydata (nada, se vazia). */
	protected void sendTable(String id, String type, String name, List<Map<String, String>> recs) {
		if (recs.isEmpty())
			return;
		List<String> lines = new ArrayList<>();
		for (Map<String, String> rec : recs)
			lines.add(DeviceTable.line(rec));
		request("POST", "/iclock/querydata", "&type=" + type + "&cmdid=" + id + "&tablename=" + name
				+ "&count=" + recs.size(), String.join("\r\n", lines));
	}

	/** Executa "C:<id>:<comando>" e confirma em /iclock/devicecmd. */
	protected void execute(String cmdline) {
		String[] c = cmdline.split(":", 3);
		String cmd = c[2].startsWith("DATA ") ? c[2].substring(5) : c[2];
		String[] w = cmd.split(" ", 3);
		int ret = 0;
		if (cmd.startsWith("GET OPTIONS ")) {
			StringBuilder sb = new StringBuilder();
			String[][] opts = { { "~SerialNumber", sn }, { "FirmVer", "stub-1.0" },
					{ "~DeviceName", "ZKPushDeviceStub" }, { "~MaxUserCount", "10000" } };
			for (String k : w[2].split(","))
				for (String[] o : opts)
					if (o[0].equals(k))
						sb.append(sb.length() > 0 ? "," : "").append(k).append('=').append(o[1]);
			request("POST", "/iclock/querydata", "&type=options&cmdid=" + c[1] + "&tablename=options", sb.toString());
		} else if (cmd.startsWith("QUERY ")) {
			// tablename=<t>,fielddesc=*,filter=<* | Campo=valor>
			Map<String, String> q = DeviceTable.fields("", w[1], ",");
			Map<String, String> filter = DeviceTable.fields(q.get("tablename"), q.get("filter"), ",");
			sendTable(c[1], "tabledata", q.get("tablename"), table.select(filter));
		} else if (w[0].equals("ACCOUNT")) {
			int max = Integer.parseInt(w[2].substring(w[2].indexOf('=') + 1));
			List<Map<String, String>> recs = new ArrayList<>();
			for (Map<String, String> rec : table.select(DeviceTable.fields(w[1], "", "\t")))
				if (Integer.parseInt(rec.get("index")) > max)
					recs.add(rec);
			sendTable(c[1], "tabledata", w[1], recs);
		} else if (w[0].equals("UPDATE")) {
			table.put(DeviceTable.fields(w[1], w[2], "\t"), "pin");
		} else if (w[0].equals("DELETE")) {
			table.delete(DeviceTable.fields(w[1], w[2], "\t"));
		} else
			ret = -1;
		request("POST", "/iclock/devicecmd", "", "ID=" + c[1] + "&Return=" + ret + "&CMD=" + w[0]);
	}

	@Override
	public void run() {
		boolean registered = false;
		while (running) {
			try {
				if (!registered)
					registered = register();
				else {
					String r = request("GET", "/iclock/getrequest", "", null);
					registered = r != null;
					if (r != null && r.startsWith("C:")) {
						execute(r.trim());
						continue;
					}
				}
				Thread.sleep(300);
			} catch (InterruptedException ie) {
				break;
			}
		}
	}

	public Thread start() {
		Thread th = new Thread(this, "ZKPushDeviceStub-" + sn);
		th.setDaemon(true);
		th.start();
		return th;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("Uso: ZKPushDeviceStub <porta HTTP_PORT> <SN> <arquivo de dados> [ZKUF200]");
			System.exit(1);
		}
		new ZKPushDeviceStub(Integer.parseInt(args[0]), args[1], args[2], args.length > 3).run();
	}
}
