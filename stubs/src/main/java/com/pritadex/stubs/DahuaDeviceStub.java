/*
 * Substituto (stand-in) de um terminal facial Dahua: servidor HTTP com as chamadas cgi-bin que Dahua.kt faz
 * (global.cgi getCurrentTime/setCurrentTime; recordFinder.cgi find AccessControlCard/AccessControlCardRec;
 * recordUpdater.cgi insert/update/remove; FaceInfoManager.cgi add/update/remove), respondendo no formato
 * texto "found=N" / "records[i].Campo=valor". Guarda o relogio, os cartoes/usuarios e as fotos que recebe e
 * entrega os registros de acesso do arquivo de dados. Com usuario e senha, pede autenticacao Digest (como o
 * Util.sendPOST a faz). HTTP/1.0 sobre socket simples (o cabecalho WWW-Authenticate vai com essa grafia).
 * Escrito a partir das chamadas do driver; nao e o equipamento.
 *
 * Uso: java com.pritadex.stubs.DahuaDeviceStub <porta> [registros.txt] [usuario senha]
 *      registros.txt: um registro por linha, "cartao;codigo;Status(1=liberado);Entry|Exit;yyyy-MM-dd HH:mm:ss"
 */
package com.pritadex.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class DahuaDeviceStub extends TcpDeviceStub
{
	public final Map<Integer, Map<String, String>> cards = new ConcurrentHashMap<>(); // RecNo -> AccessControlCard
	public final Map<String, String> photos = new ConcurrentHashMap<>();              // UserID -> foto (base64)
	public final List<Map<String, String>> records = new ArrayList<>();               // AccessControlCardRec
	private int recno = 0;
	private volatile long offset = 0;                                                 // relogio = maquina + offset (ms)
	private final String user, pass, nonce = Long.toHexString(System.nanoTime());

	public DahuaDeviceStub(int port, String user, String pass) throws IOException
	{
		super(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
		this.user = user;
		this.pass = pass;
	}

	/** Registro de acesso a entregar: cartao, codigo, Status, Type (Entry/Exit), CreateTime (unix). */
	public synchronized void addRecord(String card, String userId, String status, String type, long unixtime)
	{
		Map<String, String> r = new LinkedHashMap<>();
		r.put("RecNo", Integer.toString(records.size() + 1));
		r.put("CardNo", card);
		r.put("UserID", userId);
		r.put("Status", status);
		r.put("Type", type);
		r.put("CreateTime", Long.toString(unixtime));
		records.add(r);
	}

	private static String readLine(InputStream is) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = is.read()) >= 0 && c != '\n')
			if (c != '\r')
				b.write(c);
		return b.toString(StandardCharsets.UTF_8);
	}

	protected void serve(Socket sock)
	{
		try (Socket s = sock) {
			InputStream is = s.getInputStream();
			String[] req = readLine(is).split(" ");
			Map<String, String> headers = new HashMap<>();
			for (String h = readLine(is); !h.isEmpty(); h = readLine(is))
				headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
			byte[] body = is.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));

			String[] resp;
			if (user != null && !authorized(req[0], headers.get("authorization")))
				resp = new String[] { "401 Unauthorized", "Error\r\n",
					"WWW-Authenticate: Digest realm=\"Login to Dahua\", qop=\"auth\", nonce=\"" + nonce + "\", opaque=\"" + nonce + "\"" };
			else {
				String path = req[1].contains("?") ? req[1].substring(0, req[1].indexOf('?')) : req[1];
				Map<String, String> q = new HashMap<>();
				if (req[1].contains("?"))
					for (String kv : req[1].substring(req[1].indexOf('?') + 1).split("&"))
						if (kv.contains("="))
							q.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), "UTF-8"), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
				String r = handle(path.substring(path.lastIndexOf('/') + 1), q, new String(body, StandardCharsets.UTF_8));
				resp = r == null ? new String[] { "400 Bad Request", "Error\r\n" } : new String[] { "200 OK", r };
			}
			byte[] out = resp[1].getBytes(StandardCharsets.UTF_8);
			String head = "HTTP/1.0 " + resp[0] + "\r\nContent-Type: text/plain\r\nContent-Length: " + out.length
				+ "\r\nConnection: close\r\n" + (resp.length > 2 ? resp[2] + "\r\n" : "") + "\r\n";
			OutputStream os = s.getOutputStream();
			os.write(head.getBytes(StandardCharsets.ISO_8859_1));
			os.write(out);
			os.flush();
		}
		catch (IOException | RuntimeException e) {
			System.err.println("DahuaDeviceStub: " + e);
		}
	}

	private static String md5(String s) throws NoSuchAlgorithmException
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	private boolean authorized(String method, String auth)
	{
		if (auth == null || !auth.startsWith("Digest "))
			return false;
		Map<String, String> a = new HashMap<>();
		Matcher m = Pattern.compile("(\\w+)=(\"([^\"]*)\"|[^,\\s]*)").matcher(auth);
		while (m.find())
			a.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
		try {
			String ha1 = md5(user + ":" + a.get("realm") + ":" + pass);
			String ha2 = md5(method + ":" + a.get("uri"));
			String expected = md5(ha1 + ":" + nonce + ":" + a.get("nc") + ":" + a.get("cnonce") + ":" + a.get("qop") + ":" + ha2);
			return user.equals(a.get("username")) && nonce.equals(a.get("nonce")) && expected.equalsIgnoreCase(a.get("response"));
		}
		catch (NoSuchAlgorithmException e) {
			return false;
		}
	}

	private static String found(List<Map<String, String>> list)
	{
		StringBuilder sb = new StringBuilder("found=" + list.size() + "\r\n");
		for (int i = 0; i < list.size(); i++)
			for (Map.Entry<String, String> e : list.get(i).entrySet())
				sb.append("records[").append(i).append("].").append(e.getKey()).append('=').append(e.getValue()).append("\r\n");
		return sb.toString();
	}

	private Integer cardOf(String userId)
	{
		for (Map.Entry<Integer, Map<String, String>> e : cards.entrySet())
			if (e.getValue().get("UserID").equals(userId))
				return e.getKey();
		return null;
	}

	private synchronized String handle(String cgi, Map<String, String> q, String body)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d H:m:s");
		String action = q.getOrDefault("action", "");
		switch (cgi + " " + action) {
		case "global.cgi getCurrentTime":
			return "result=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + offset)) + "\r\n";
		case "global.cgi setCurrentTime":
			try {
				offset = sdf.parse(q.get("time")).getTime() - System.currentTimeMillis();
				System.out.println("relogio ajustado: " + q.get("time"));
				return "OK\r\n";
			}
			catch (Exception e) {
				return null;
			}
		case "recordFinder.cgi find":
			List<Map<String, String>> list = new ArrayList<>();
			if ("AccessControlCard".equals(q.get("name"))) {
				for (Map<String, String> c : cards.values())
					if (!q.containsKey("condition.UserID") || q.get("condition.UserID").equals(c.get("UserID")))
						list.add(c);
			}
			else if ("AccessControlCardRec".equals(q.get("name"))) {
				long start = Long.parseLong(q.getOrDefault("StartTime", "0"));
				long end = Long.parseLong(q.getOrDefault("EndTime", Long.toString(Long.MAX_VALUE)));
				int count = Integer.parseInt(q.getOrDefault("count", "1024"));
				for (Map<String, String> r : records) {
					long t = Long.parseLong(r.get("CreateTime"));
					if (t >= start && t <= end && list.size() < count)
						list.add(r);
				}
			}
			else
				return null;
			return found(list);
		case "recordUpdater.cgi insert":
		case "recordUpdater.cgi update":
			if (!"AccessControlCard".equals(q.get("name")) || !q.containsKey("UserID"))
				return null;
			Integer no = action.equals("insert") ? null : Integer.valueOf(q.getOrDefault("recno", "0"));
			if (action.equals("insert") ? cardOf(q.get("UserID")) != null : !cards.containsKey(no))
				return null;
			if (no == null)
				no = ++recno;
			Map<String, String> card = new LinkedHashMap<>();
			card.put("RecNo", no.toString());
			for (String k : new String[] { "CardName", "CardNo", "UserID", "CardStatus", "ValidDateStart", "ValidDateEnd" })
				if (q.containsKey(k))
					card.put(k, q.get(k));
			cards.put(no, card);
			System.out.println("cartao " + action + ": " + card);
			return "RecNo=" + no + "\r\n";
		case "recordUpdater.cgi remove":
			return cards.remove(Integer.valueOf(q.getOrDefault("recno", "0"))) == null ? null : "OK\r\n";
		case "FaceInfoManager.cgi add":
		case "FaceInfoManager.cgi update":
			try {
				JSONObject reg = (JSONObject) new JSONParser().parse(body);
				String userId = reg.get("UserID").toString();
				if (action.equals("add") == photos.containsKey(userId))
					return null;
				photos.put(userId, ((List<?>) ((JSONObject) reg.get("Info")).get("PhotoData")).get(0).toString());
				System.out.println("foto recebida: UserID " + userId);
				return "OK\r\n";
			}
			catch (Exception e) {
				return null;
			}
		case "FaceInfoManager.cgi remove":
			return photos.remove(q.getOrDefault("UserID", "")) == null ? null : "OK\r\n";
		default:
			return null;
		}
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 1) {
			System.err.println("Uso: java com.pritadex.stubs.DahuaDeviceStub <porta> [registros.txt] [usuario senha]");
			System.exit(1);
		}
		DahuaDeviceStub stub = new DahuaDeviceStub(Integer.parseInt(args[0]), args.length > 3 ? args[2] : null, args.length > 3 ? args[3] : null);
		if (args.length > 1)
			for (String l : Files.readAllLines(Paths.get(args[1]))) {
				String[] f = l.trim().split(";");
				if (f.length >= 5)
					stub.addRecord(f[0], f[1], f[2], f[3], new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(f[4]).getTime() / 1000);
			}
		System.out.println("Dahua (substituto) em 127.0.0.1:" + stub.server.getLocalPort() + " - registros: " + stub.records.size()
			+ (stub.user != null ? " - Digest: " + stub.user : ""));
		stub.run();
	}
}
