package com.pritadex.ifponto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Manager test: servico por arquivos (PATH_LOG/PATH_OFF), UserWebRequest e SOAP (ManagerWS). */
public class ManagerServiceTest {

	static void write(String path, String text) throws Exception {
		Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Joins every file in offs whose name starts with prefix. If the folder cannot be listed, the
	 * result is "".
	 */
	static String results(File offs, String prefix) throws Exception {
		StringBuilder sb = new StringBuilder();
		File[] files = offs.listFiles();
		if (files != null)
			for (File f : files)
				if (f.getName().startsWith(prefix))
					sb.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		return sb.toString();
	}

	@Test
	public void fileDrivenFlowWebRequestAndSoap() throws Exception {
		// The folders are relative to the working directory. managerlog and manageroffs are
		// emptied so files from earlier runs cannot satisfy the checks; conf is kept.
		for (String d : new String[] {"conf", "managerlog", "manageroffs"}) {
			new File(d).mkdirs();
			for (File f : new File(d).listFiles())
				if (!d.equals("conf"))
					f.delete();
		}
		File offs = new File("manageroffs");
		int webPort = SIINServerTest.freePort(), wsPort = SIINServerTest.freePort();
		// IFPONTO_config.filename must point at this ini before initModule reads it.
		Path ini = Files.createTempDirectory("manager").resolve("ifponto.ini");
		Files.write(ini, ("PATH_LOG=managerlog\nPATH_OFF=manageroffs\nSYNCTIME=0\nVERBOSITY=0\n"
				+ "VERBOSITY_PORT=" + webPort + "\nWS=http://127.0.0.1:" + wsPort + "/ws\n").getBytes());
		IFPONTO_config.filename = ini.toString();
		// Both list files exist before initModule starts, so its first scan sees them.
		write("managerlog/list_1_a.json", "[{\"cod\":\"7\",\"codigo\":\"7\",\"nome\":\"Ana\",\"pis\":\"021009632215\"}]");
		write("managerlog/prebio_1_b.json", "[{\"cod\":\"9\",\"codigo\":\"9\",\"nome\":\"Caio\",\"pis\":\"111\"}]");

		new Manager().initModule(new String[] {});
		try {
			checkFlow(offs, webPort, wsPort);
			checkWebServer(webPort);
		} finally {
			new File("conf/1.nsr").delete(); // o NSR do leitor 1 ficaria para os testes seguintes
		}
	}

	static String get(int port, String request, boolean closeFirst) throws Exception {
		try (Socket sock = new Socket("127.0.0.1", port)) {
			// A 10 s timeout keeps a stalled server from hanging the test.
			sock.setSoTimeout(10000);
			sock.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
			// Half-closing signals end of input to a server that never got the blank line ending
			// the header.
			if (closeFirst)
				sock.shutdownOutput();
			return new String(sock.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	/** Pedido sem a linha em branco, escape incompleto e cliente que fecha antes da imagem: o servidor segue atendendo. */
	void checkWebServer(int webPort) throws Exception {
		assertTrue(get(webPort, "GET /?nro=2 HTTP/1.1\r\n", true).startsWith("HTTP/1.1 200"));
		// "50%" is an escape with no hex digits; the server answers 500 and keeps serving.
		assertTrue(get(webPort, "GET /?nro=2&users=50% HTTP/1.1\r\n\r\n", false).startsWith("HTTP/1.1 500"));
		// This client closes without reading. The server's socket must still be taken out of
		// onlineRequest and closed.
		try (Socket gone = new Socket("127.0.0.1", webPort)) {
			gone.getOutputStream().write("GET /?nro=3 HTTP/1.1\r\n\r\n".getBytes());
		}
		Socket[] srv = new Socket[1];
		assertTrue(SIINServerTest.waitFor(() -> {
			synchronized (UserWebRequest.class) {
				srv[0] = UserWebRequest.onlineRequest.isEmpty() ? null : UserWebRequest.onlineRequest.keySet().iterator().next();
				return srv[0] != null;
			}
		}));
		assertTrue(SIINServerTest.waitFor(() -> srv[0].isClosed()));
		// A final 200 shows none of the bad clients stopped the server.
		assertTrue(get(webPort, "GET / HTTP/1.1\r\n\r\n", false).startsWith("HTTP/1.1 200"));
	}

	void checkFlow(File offs, int webPort, int wsPort) throws Exception {

		// Pedido online, enfileirado antes de o leitor existir: respondido com a imagem de estado.
		String users = "[{\"cod\":\"8\",\"codigo\":\"8\",\"nome\":\"Bia\",\"pis\":\"012345678901\"}]";
		Socket sock = null;
		// Up to 50 tries, 100 ms apart (about 5 s), while initModule brings the web port up.
		for (int i = 0; sock == null && i < 50; i++) {
			try { sock = new Socket("127.0.0.1", webPort); } catch (java.io.IOException e) { Thread.sleep(100); }
		}
		assertNotNull(sock);
		// The answer only comes after device 1 is configured below, hence the long 25 s timeout.
		sock.setSoTimeout(25000);
		PrintWriter pw = new PrintWriter(sock.getOutputStream());
		pw.print("GET /?nro=1&users=" + URLEncoder.encode(users, "UTF-8") + " HTTP/1.1\r\nHost: x\r\n\r\n");
		pw.flush();
		// The request must be queued before config_1.json creates device 1; that ordering is what
		// this check covers.
		for (int i = 0; i < 50 && (UserWebRequest.onlineRequest == null || UserWebRequest.onlineRequest.isEmpty()); i++)
			Thread.sleep(100);
		write("managerlog/config_1.json", "{\"nro\":\"1\",\"codigo\":\"1\",\"modelo\":\"test\",\"internal_delay\":\"0\"}");

		byte[] resp = sock.getInputStream().readAllBytes();
		sock.close();
		String head = new String(resp, StandardCharsets.ISO_8859_1);
		assertTrue(head, head.startsWith("HTTP/1.1 200"));
		// ISO_8859_1 maps each byte to one char, so the index of the PNG signature is also its
		// byte offset in resp.
		int png = head.indexOf("\u0089PNG");
		assertTrue(png > 0);
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(resp, png, resp.length - png));
		assertEquals(250, img.getWidth());
		assertEquals(250, img.getHeight());

		// Lista enviada; prebio_ fica na fila (so o centralizador o processa), nao vai como bio_.
		assertEquals(BatchRequest.State.DONE, BatchRequest.listQueue.get("managerlog/list_1_a.json").state);
		assertEquals(BatchRequest.State.WAITING, BatchRequest.listQueue.get("managerlog/prebio_1_b.json").state);
		// Resultados, eventos e status gravados.
		assertTrue(results(offs, "result_1_").contains("012345678901"));
		assertTrue(results(offs, "off_1_").contains("021009632215"));
		assertTrue(new File("managerlog/status_1.json").exists());

		// SOAP: performCallWS(dummy, nro, command, json)
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + wsPort + "/ws").openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		con.setRequestProperty("SOAPAction", "\"\"");
		try (OutputStream os = con.getOutputStream()) {
			// arg0 empty, arg1 the device number, arg2 the command, arg3 "-" for no argument.
			os.write(("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
					+ "<m:performCallWS xmlns:m=\"http://ifponto.pritadex.com/\"><arg0></arg0><arg1>1</arg1>"
					+ "<arg2>getAllDevices</arg2><arg3>-</arg3></m:performCallWS></S:Body></S:Envelope>").getBytes());
		}
		assertEquals(200, con.getResponseCode());
		String soap = new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(soap, soap.contains("\"error\":0") && soap.contains("\"nro\":\"1\""));
	}
}
