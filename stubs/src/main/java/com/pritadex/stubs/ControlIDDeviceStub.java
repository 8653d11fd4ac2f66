/*
 * Stand-in for a Control iD device (iDClass REP: models idclass/idclass671; iDAccess/iDFlex/iDBlock/iDFace),
 * written from the calls of IDClass, IDAccess, ControlID and CIDConfig only. It serves the "<endpoint>.fcgi"
 * JSON API those classes call on 127.0.0.1 (HTTPS with a self-signed certificate made by keytool at start for
 * iDClass, HTTP for iDAccess), keeps the users, cards, templates, images, objects, configuration and clock it is
 * sent, and hands out the AFD lines (iDClass) and access logs (iDAccess) it holds or records (punch / identify).
 * For IDAccess push mode it plays the device's push client (GET /push?deviceId=SN, POST /result?...&endpoint=),
 * and in online mode (set by CIDConfig) it asks the configured server (new_user_identified.fcgi) on identify and
 * opens the door of each "door" action of the reply (kept in "doors").
 *
 * Start: java com.pritadex.stubs.ControlIDDeviceStub <idclass|idaccess> <port> [data.json [push_host:push_port]]
 * (data.json, optional: kept across runs; may hold "serial", "login", "password", "afd", "access_logs", ...).
 */
package com.pritadex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import static java.nio.charset.StandardCharsets.UTF_8;

@SuppressWarnings("unchecked")
public class ControlIDDeviceStub {
	/** Tudo o que o equipamento guarda: tabelas (users, cards, templates, access_logs, devices, ...), "afd",
	 *  "configuration", "clock_offset" (ms). */
	public final JSONObject data;
	public final boolean idclass;
	protected final File file;
	protected final Set<String> sessions = ConcurrentHashMap.newKeySet();
	protected final SecureRandom random = new SecureRandom();
	protected HttpServer server;
	protected volatile boolean pushing = false;

	public ControlIDDeviceStub(boolean idclass, String dataFile) throws IOException, ParseException {
		this.idclass = idclass;
		file = dataFile == null ? null : new File(dataFile);
		if (file != null && file.exists())
			data = (JSONObject) new JSONParser().parse(new String(Files.readAllBytes(file.toPath()), UTF_8));
		else
			data = new JSONObject();
	}

	public String serial() { return data.getOrDefault("serial", "4408801").toString(); }

	public synchronized JSONArray table(String name) {
		if (!(data.get(name) instanceof JSONArray))
			data.put(name, new JSONArray());
		return (JSONArray) data.get(name);
	}

	protected synchronized JSONObject section(String name) {
		if (!(data.get("configuration") instanceof JSONObject))
			data.put("configuration", new JSONObject());
		JSONObject conf = (JSONObject) data.get("configuration");
		if (!(conf.get(name) instanceof JSONObject))
			conf.put(name, new JSONObject());
		return (JSONObject) conf.get(name);
	}

	/** Abre o servidor em 127.0.0.1:port (0 = porta livre); retorna a porta. */
	public int start(int port) throws Exception {
		InetSocketAddress addr = new InetSocketAddress("127.0.0.1", port);
		if (idclass) {
			HttpsServer https = HttpsServer.create(addr, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
			server = https;
		} else {
			server = HttpServer.create(addr, 0);
		}
		server.createContext("/", this::serve);
		server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		pushing = false;
		if (server != null)
			server.stop(0);
	}

	/** Certificado auto-assinado gerado pelo keytool do JDK. */
	protected static SSLContext selfSigned() throws Exception {
		File dir = Files.createTempDirectory("controlid").toFile(), ks = new File(dir, "stub.p12");
		dir.deleteOnExit();
		ks.deleteOnExit();
		char[] pass = "controlid".toCharArray();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stub",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-validity", "3650", "-storetype", "PKCS12",
				"-keystore", ks.getPath(), "-storepass", "controlid", "-keypass", "controlid").inheritIO().start();
		if (p.waitFor() != 0)
			throw new IOException("keytool falhou");
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks)) {
			store.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	protected static String param(String query, String key) {
		if (query != null)
			for (String kv : query.split("&"))
				if (kv.startsWith(key + "="))
					return kv.substring(key.length() + 1);
		return null;
	}

	protected void serve(HttpExchange ex) throws IOException {
		String endpoint = ex.getRequestURI().getPath().replaceAll("^/|\\.fcgi$", "");
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
		Object res;
		int status = 200;
		if (!endpoint.equals("login") && !endpoint.equals("session_is_valid") && !sessions.contains(param(query, "session"))) {
			res = error("Sessao invalida");
			status = 401;
		} else {
			res = call(endpoint, body, "671".equals(param(query, "mode")));
			if (res == null) {
				res = error("Endpoint desconhecido: " + endpoint);
				status = 404;
			} else if (res instanceof JSONObject && ((JSONObject) res).containsKey("error") && !endpoint.endsWith("_users")) {
				status = 400;
			}
		}
		byte[] out = res.toString().getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", res instanceof String ? "text/plain" : "application/json");
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	protected static JSONObject error(String msg) {
		JSONObject e = new JSONObject();
		e.put("error", msg);
		return e;
	}

	protected static int num(JSONObject req, String key, long def) {
		Object v = req.get(key);
		return (int) (v == null ? def : ((Number) v).longValue());
	}

	protected static JSONObject find(JSONArray rows, String key, Object value) {
		for (Object o : rows)
			if (((JSONObject) o).get(key) != null && String.valueOf(((JSONObject) o).get(key)).equals(String.valueOf(value)))
				return (JSONObject) o;
		return null;
	}

	protected static long nextId(JSONArray rows) {
		long id = 0;
		for (Object o : rows)
			if (((JSONObject) o).get("id") instanceof Number)
				id = Math.max(id, ((Number) ((JSONObject) o).get("id")).longValue());
		return id + 1;
	}

	/** Hora do equipamento (relógio local + ajuste recebido). */
	protected long now() {
		return System.currentTimeMillis() + ((Number) data.getOrDefault("clock_offset", 0L)).longValue();
	}

	/** Executa um endpoint (sem ".fcgi"); retorna JSONObject, texto (AFD) ou null se desconhecido. */
	public synchronized Object call(String endpoint, String body, boolean mode671) {
		JSONObject req, res = new JSONObject();
		String key = mode671 ? "cpf" : "pis";
		try {
			req = body == null || body.trim().isEmpty() ? new JSONObject() : (JSONObject) new JSONParser().parse(body);
			String object = String.valueOf(req.get("object"));
			switch (endpoint) {
			case "login":
				if (!data.getOrDefault("login", "admin").equals(req.get("login")) || !data.getOrDefault("password", "admin").equals(req.get("password")))
					return error("login / senha invalidos");
				String session = Long.toHexString(random.nextLong());
				sessions.add(session);
				res.put("session", session);
				return res;
			case "session_is_valid":
				res.put("session_is_valid", sessions.contains(String.valueOf(req.get("session"))));
				return res;
			case "get_system_date_time": {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(now());
				String[] names = { "year", "month", "day", "hour", "minute", "second" };
				int[] fields = { Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND };
				for (int i = 0; i < names.length; i++)
					res.put(names[i], c.get(fields[i]) + (i == 1 ? 1 : 0));
				return res;
			}
			case "set_system_date_time":
			case "set_system_time": {
				Calendar c = Calendar.getInstance();
				c.set(num(req, "year", 0), num(req, "month", 0) - 1, num(req, "day", 0), num(req, "hour", 0), num(req, "minute", 0), num(req, "second", 0));
				data.put("clock_offset", c.getTimeInMillis() - System.currentTimeMillis());
				break;
			}
			case "get_about":
				res.put("serial", serial());
				res.put("version", "stub");
				return res;
			case "system_information":
				res.put("serial", serial());
				res.put("deviceId", Long.parseLong(serial()));
				res.put("version", "stub");
				res.put("time", (now() + TimeZone.getDefault().getOffset(now())) / 1000);
				res.put("uptime", new JSONObject());
				res.put("network", new JSONObject());
				return res;
			case "get_afd": {
				StringBuilder afd = new StringBuilder();
				for (Object line : table("afd"))
					if (Long.parseLong(line.toString().substring(0, 9)) >= num(req, "initial_nsr", 1))
						afd.append(line).append("\r\n");
				return afd.toString();
			}
			case "load_users": {
				JSONArray users = table("users"), out = new JSONArray();
				JSONArray keys = (JSONArray) req.get(mode671 ? "users_cpf" : "users_pis");
				int offset = num(req, "offset", 0), limit = num(req, "limit", users.size());
				for (int i = 0; i < users.size(); i++) {
					JSONObject u = (JSONObject) users.get(i);
					if (keys != null ? !keys.contains(u.get(key)) : (i < offset || i >= offset + limit))
						continue;
					JSONObject copy = new JSONObject(u);
					copy.put("templates_count", ((JSONArray) u.get("templates")).size());
					if (!Boolean.TRUE.equals(req.get("templates")))
						copy.remove("templates");
					out.add(copy);
				}
				res.put("users", out);
				return res;
			}
			case "add_users":
			case "update_users":
				for (Object o : (JSONArray) req.get("users")) {
					JSONObject u = (JSONObject) o, old = find(table("users"), key, u.get(key));
					if (endpoint.startsWith("add") == (old != null))
						return error(old != null ? "Usuario ja cadastrado" : "Usuario nao encontrado");
					if (old == null) {
						old = new JSONObject();
						old.put("templates", new JSONArray());
						table("users").add(old);
					}
					if (Boolean.TRUE.equals(u.remove("remove_templates")))
						old.put("templates", new JSONArray());
					old.putAll(u);
				}
				break;
			case "remove_users": {
				JSONArray keys = (JSONArray) req.get("users");
				if (!table("users").removeIf(u -> keys.contains(((JSONObject) u).get(key))))
					return error("Usuario nao encontrado");
				break;
			}
			case "load_objects":
				res.put(object, select(req, false));
				return res;
			case "destroy_objects":
				res.put("changes", select(req, true).size());
				break;
			case "modify_objects": {
				JSONArray rows = select(req, false);
				for (Object o : rows)
					((JSONObject) o).putAll((JSONObject) req.get("values"));
				res.put("changes", rows.size());
				break;
			}
			case "create_objects": {
				JSONArray rows = table(object), ids = new JSONArray();
				for (Object o : (JSONArray) req.get("values")) {
					JSONObject v = (JSONObject) o;
					if (v.get("id") == null)
						v.put("id", nextId(rows));
					else if (find(rows, "id", v.get("id")) != null)
						return error("Objeto ja existe: " + object + " " + v.get("id"));
					rows.add(v);
					ids.add(v.get("id"));
				}
				res.put("ids", ids);
				break;
			}
			case "user_set_image_list": {
				JSONArray results = new JSONArray();
				for (Object o : (JSONArray) req.get("user_images")) {
					JSONObject img = (JSONObject) o, r = new JSONObject();
					JSONObject old = find(table("user_images"), "user_id", img.get("user_id"));
					if (old != null)
						table("user_images").remove(old);
					table("user_images").add(img);
					r.put("user_id", img.get("user_id"));
					r.put("success", true);
					results.add(r);
				}
				res.put("results", results);
				break;
			}
			case "set_configuration":
				for (Object k : req.keySet())
					section(k.toString()).putAll((JSONObject) req.get(k));
				break;
			default:
				return null;
			}
		} catch (ParseException | RuntimeException e) {
			return error(endpoint + ": " + e);
		}
		save();
		return res;
	}

	/** Linhas de req.object que atendem req.where.<object> ({campo: valor} ou {campo: {">=": a, "<=": b}}). */
	protected JSONArray select(JSONObject req, boolean remove) {
		String object = req.get("object").toString();
		JSONObject where = req.get("where") instanceof JSONObject ? (JSONObject) req.get("where") : new JSONObject();
		JSONObject conds = where.get(object) instanceof JSONObject ? (JSONObject) where.get(object) : new JSONObject();
		JSONArray rows = table(object), out = new JSONArray();
		for (Object o : rows)
			if (matches((JSONObject) o, conds))
				out.add(o);
		if (remove)
			rows.removeAll(out);
		return out;
	}

	protected static boolean matches(JSONObject row, JSONObject conds) {
		for (Object k : conds.keySet()) {
			Object v = row.get(k), c = conds.get(k);
			if (c instanceof JSONObject) {
				for (Object op : ((JSONObject) c).keySet()) {
					if (!(v instanceof Number))
						return false;
					int cmp = Long.compare(((Number) v).longValue(), ((Number) ((JSONObject) c).get(op)).longValue());
					String o = op.toString();
					if (!((o.contains(">") && cmp > 0) || (o.contains("<") && cmp < 0) || (o.contains("=") && cmp == 0)))
						return false;
				}
			} else if (!String.valueOf(c).equals(String.valueOf(v))) {
				return false;
			}
		}
		return true;
	}

	protected synchronized void save() {
		if (file == null)
			return;
		try {
			Files.write(file.toPath(), data.toJSONString().getBytes(UTF_8));
		} catch (IOException ioe) {
			System.err.println("Falha ao gravar " + file + ": " + ioe.getMessage());
		}
	}

	/** iDClass: marcação de ponto do usuário de PIS (ou CPF, modelo 671) key; grava a linha AFD tipo 3 e
	 *  retorna o NSR, ou -1 se o usuário não está cadastrado. */
	public synchronized int punch(long key) {
		JSONObject byCpf = find(table("users"), "cpf", key);
		if (byCpf == null && find(table("users"), "pis", key) == null)
			return -1;
		JSONArray afd = table("afd");
		int nsr = afd.isEmpty() ? 1 : Integer.parseInt(afd.get(afd.size() - 1).toString().substring(0, 9)) + 1;
		Date dt = new Date(now());
		if (byCpf != null)
			afd.add(String.format("%09d3%s%012d", nsr, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:00Z").format(dt), key));
		else
			afd.add(String.format("%09d3%s%012d", nsr, new SimpleDateFormat("ddMMyyyyHHmm").format(dt), key));
		save();
		return nsr;
	}

	/** iDAccess: o usuário userId se identifica no equipamento. Em modo online (general.online e
	 *  online_client.server_id configurados) pergunta ao servidor (new_user_identified.fcgi) e abre a porta
	 *  de cada ação "door" da resposta (tabela "doors"); grava o access_log e retorna o evento (7 autorizado,
	 *  6 negado, 3 não identificado, ...). */
	public int identify(long userId) throws IOException, ParseException {
		JSONObject user, card;
		String url;
		synchronized (this) {
			user = find(table("users"), "id", userId);
			card = find(table("cards"), "user_id", userId);
			url = onlineServer();
		}
		long event = user == null ? 3 : 7;
		JSONArray actions = new JSONArray();
		if (user != null && url != null) {
			String form = "user_id=" + userId + "&user_name=" + URLEncoder.encode(String.valueOf(user.get("name")), "UTF-8") + "&portal_id=1";
			String resp = http("POST", url + "/new_user_identified.fcgi?deviceId=" + serial(), "application/x-www-form-urlencoded", form);
			JSONObject result = (JSONObject) ((JSONObject) new JSONParser().parse(resp)).get("result");
			event = ((Number) result.get("event")).longValue();
			if (result.get("actions") instanceof JSONArray)
				actions = (JSONArray) result.get("actions");
		}
		synchronized (this) {
			JSONObject log = new JSONObject();
			log.put("id", nextId(table("access_logs")));
			log.put("time", (now() + TimeZone.getDefault().getOffset(now())) / 1000);
			log.put("event", event);
			log.put("user_id", userId);
			log.put("card_value", card == null ? 0L : card.get("value"));
			log.put("log_type_id", 0L);
			log.put("portal_id", 1L);
			table("access_logs").add(log);
			for (Object a : actions)
				if ("door".equals(((JSONObject) a).get("action"))) {
					JSONObject door = new JSONObject();
					door.put("user_id", userId);
					door.put("parameters", ((JSONObject) a).get("parameters"));
					table("doors").add(door);
				}
			save();
		}
		return (int) event;
	}

	protected String onlineServer() {
		JSONObject client = section("online_client");
		if ("0".equals(String.valueOf(section("general").getOrDefault("online", "0"))) || client.get("server_id") == null)
			return null;
		JSONObject dev = find(table("devices"), "id", client.get("server_id"));
		if (dev == null)
			return null;
		String url = dev.get("ip").toString();
		return url.startsWith("http") ? url : "http://" + url;
	}

	/** Cliente do modo push: consulta host:port a cada periodMs e devolve o resultado de cada comando. */
	public void startPush(String host, int port, long periodMs) {
		pushing = true;
		String base = "http://" + host + ":" + port;
		Thread th = new Thread(() -> {
			while (pushing) {
				try {
					String cmd = http("GET", base + "/push?deviceId=" + serial(), null, null);
					if (!cmd.trim().isEmpty()) {
						JSONObject jcmd = (JSONObject) new JSONParser().parse(cmd);
						Object res = call(jcmd.get("endpoint").toString(), String.valueOf(jcmd.get("body")), false);
						JSONObject jres = new JSONObject();
						jres.put("response", String.valueOf(res));
						http("POST", base + "/result?deviceId=" + serial() + "&endpoint=" + jcmd.get("endpoint"), "application/json", jres.toJSONString());
						continue;
					}
				} catch (IOException | ParseException | RuntimeException e) {
					System.err.println("push: " + e);
				}
				try {
					Thread.sleep(periodMs);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}, "controlid-push");
		th.setDaemon(true);
		th.start();
	}

	/** HTTP/1.1 simples (o servidor pode fechar sem resposta); retorna o corpo da resposta. */
	protected static String http(String method, String url, String contentType, String body) throws IOException {
		URL u = new URL(url);
		byte[] data = body == null ? new byte[0] : body.getBytes(UTF_8);
		try (Socket s = new Socket(u.getHost(), u.getPort())) {
			s.setSoTimeout(30000);
			String head = method + " " + u.getFile() + " HTTP/1.1\r\nHost: " + u.getHost() + ":" + u.getPort() + "\r\n"
					+ (contentType == null ? "" : "Content-Type: " + contentType + "\r\n")
					+ "Content-Length: " + data.length + "\r\nConnection: close\r\n\r\n";
			OutputStream out = s.getOutputStream();
			byte[] h = head.getBytes(UTF_8), all = new byte[h.length + data.length];
			System.arraycopy(h, 0, all, 0, h.length);
			System.arraycopy(data, 0, all, h.length, data.length);
			out.write(all);
			out.flush();
			String resp = new String(s.getInputStream().readAllBytes(), UTF_8);
			int p = resp.indexOf("\r\n\r\n");
			return p < 0 ? "" : resp.substring(p + 4);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Uso: ControlIDDeviceStub <idclass|idaccess> <port> [data.json [push_host:push_port]]");
			System.exit(1);
		}
		ControlIDDeviceStub dev = new ControlIDDeviceStub(args[0].equalsIgnoreCase("idclass"), args.length > 2 ? args[2] : null);
		int port = dev.start(Integer.parseInt(args[1]));
		System.out.println("Control iD " + args[0] + " em 127.0.0.1:" + port + " SN " + dev.serial());
		if (args.length > 3) {
			String[] hp = args[3].split(":");
			dev.startPush(hp[0], Integer.parseInt(hp[1]), 1000);
		}
	}
}
