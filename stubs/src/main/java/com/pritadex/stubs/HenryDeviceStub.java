/*
 * Stand-in for a Henry time clock (models Hexa, HexaAdv, PontoE, Henry671 -> Hexa2; HenryAdv -> HexaAdv),
 * which can't be had here. A TCP server speaking the framing and crypto of the Henry SDK replacement
 * (com.henry.hexa): it answers RA, EA, RC, RH, EH, RQ, RR, RU, EU, ED, RD as Hexa2/HexaAdv read them and
 * keeps the users (with their cards), templates and clock it is sent, and hands out its AFD records.
 *     java com.pritadex.stubs.HenryDeviceStub <porta> [arquivo AFD, um registro por linha]
 */
package com.pritadex.stubs;

import com.henry.hexa.MessageManager;
import com.henry.hexa.MessagePack;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

public class HenryDeviceStub implements Runnable
{
	/** pis -> "pis[nome[verificar_biometria[qtd cartoes[cartao}cartao" (como o EU os envia). */
	public final Map<String, String> users = Collections.synchronizedMap(new LinkedHashMap<>());
	/** id (cracha) -> templates. */
	public final Map<String, List<byte[]>> templates = Collections.synchronizedMap(new LinkedHashMap<>());
	/** Registros AFD (NSR nos 9 primeiros digitos). */
	public final List<String> afd = Collections.synchronizedList(new ArrayList<>());
	/** Relogio do equipamento: diferenca (ms) para o do sistema. */
	public volatile long clockOffset = 0;
	/** Relogio bloqueado para ajuste remoto: o EH e recusado com erro. */
	public volatile boolean clockLocked = false;

	private final ServerSocket server;
	private final KeyPair rsa;
	private final SimpleDateFormat dtfmt = new SimpleDateFormat("dd/MM/yy HH:mm:ss");

	public HenryDeviceStub(int port) throws IOException, GeneralSecurityException
	{
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		rsa = gen.generateKeyPair();
		// Listens on the loopback address only. Unlike a Henry clock on the network, only programs
		// on this machine can connect.
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
	}

	public int getPort() { return server.getLocalPort(); }

	public void close() throws IOException { server.close(); }

	public void run()
	{
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				serve(s);
			}
			catch (IOException | RuntimeException e) {
				// conexao encerrada, ou pedido fora do formato
			}
		}
	}

	private void serve(Socket s) throws IOException
	{
		DataInputStream in = new DataInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		String key = "";
		while (true) {
			byte[] head = new byte[3];
			in.readFully(head);
			byte[] frame = Arrays.copyOf(head, 3 + (head[1] & 0xFF) + 256 * (head[2] & 0xFF));
			in.readFully(frame, 3, frame.length - 3);

			byte[][] plain = new byte[1][];
			MessagePack req = MessageManager.loadObject(frame, key, plain);
			if (req == null)
				return;
			String[] hdr = new String(plain[0]).split("\\+", 3);
			int skip = hdr[0].length() + hdr[1].length() + 2;
			byte[] data = Arrays.copyOfRange(plain[0], skip, plain[0].length);

			String index = String.format("%02d", Integer.parseInt(hdr[0]) % 100);
			String[] session = {key};
			byte[] reply = answer(hdr[1], data, session);
			out.write(MessageManager.loadHeader(index.getBytes(), hdr[1].getBytes(), reply, key, plain));
			out.flush();
			key = session[0];
		}
	}

	/** Resposta "<erro>+<dados>" ao comando; session[0] recebe a chave AES do login. */
	private byte[] answer(String cmd, byte[] raw, String[] session)
	{
		String data = new String(raw);
		String[] f = data.split("\\]");
		switch (cmd) {
		case "RA": {
			RSAPublicKey pub = (RSAPublicKey) rsa.getPublic();
			return ("0+" + pub.getModulus().toString(16) + "]" + pub.getPublicExponent().toString(16)).getBytes();
		}
		case "EA":
			try {
				Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				c.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
				String[] login = new String(c.doFinal(Base64.getDecoder().decode(data))).split("\\]");
				if (login.length < 4)
					return "1+".getBytes();
				session[0] = login[3];
				return "0+".getBytes();
			}
			catch (GeneralSecurityException | IllegalArgumentException e) {
				return "1+".getBytes();
			}
		case "RC": {
			// Gives the same fixed values for MODELO, NR_REP and the rest, and an empty value for
			// any other key. A real clock reports its own.
			Map<String, String> info = Map.of("MODELO", "HenryDeviceStub", "TAM_BOB", "100", "NR_REP", "00000000000000001",
					"VERSAO_PRODUTO", "1.0", "LEITOR_BIOMETRIA", "suprema");
			String r = "";
			for (String k : f)
				r += (r.isEmpty() ? "" : "]") + k + "[" + info.getOrDefault(k, "");
			return ("0+" + r).getBytes();
		}
		case "RH":
			return ("0+" + dtfmt.format(new Date(System.currentTimeMillis() + clockOffset)) + "]00/00/00]00/00/00").getBytes();
		case "EH":
			if (clockLocked)
				return "1+".getBytes();
			try {
				// Neither a clock change here nor an EU adds an AFD record, unlike a REP. The afd
				// list holds only what main loads or a caller adds.
				clockOffset = dtfmt.parse(f[0]).getTime() - System.currentTimeMillis();
				return "0+".getBytes();
			}
			catch (ParseException e) {
				return "1+".getBytes();
			}
		case "RQ":
			return ("0+R]" + lastNsr()).getBytes();
		case "RR": {
			int qty = Integer.parseInt(f[1]), nsr = Integer.parseInt(f[2]);
			List<String> lines = new ArrayList<>();
			synchronized (afd) {
				for (String l : afd)
					if (lines.size() < qty && Integer.parseInt(l.substring(0, 9)) >= nsr)
						lines.add(l);
			}
			return ("0+N]" + String.join("\r\n", lines)).getBytes();
		}
		case "RU": {
			int qty = Integer.parseInt(f[0]), index = Integer.parseInt(f[1]);
			List<String> list;
			synchronized (users) {
				list = new ArrayList<>(users.values());
			}
			list = list.subList(Math.min(index, list.size()), Math.min(index + qty, list.size()));
			return ("0+" + list.size() + "+" + String.join("]", list)).getBytes();
		}
		case "EU": {
			// "1+I[pis[nome[..." ou "1+E[pis[...": a resposta traz o erro do usuario nos bytes 12-13 do frame aberto.
			String[] u = data.split("\\[", 3);
			if (u.length < 3 || u[1].isEmpty())
				return ("0+" + u[0] + "[01[").getBytes();
			if (u[0].endsWith("E"))
				users.remove(u[1]);
			else
				users.put(u[1], u[1] + "[" + u[2]);
			return ("0+" + u[0] + "[00[" + u[1]).getBytes();
		}
		case "ED":
			return updateTemplate(data, raw).getBytes();
		case "RD":
			return readTemplates(f);
		default:
			return "1+".getBytes();
		}
	}

	private int lastNsr()
	{
		synchronized (afd) {
			return afd.isEmpty() ? 0 : Integer.parseInt(afd.get(afd.size() - 1).substring(0, 9));
		}
	}

	/** ED: "D]id}1}i{<template>" (suprema), "T]id}H}B}i}768{<base64>" (adVirt) ou "E]id" (exclui). */
	private String updateTemplate(String data, byte[] raw)
	{
		if (data.startsWith("E]")) {
			templates.remove(data.substring(2));
			return "0+";
		}
		int p = data.indexOf('{');
		String[] f = p < 2 ? new String[0] : data.substring(2, p).split("\\}");
		if (f.length < 3 || !(data.startsWith("D]") || data.startsWith("T]")))
			return "1+";
		byte[] t = Arrays.copyOfRange(raw, p + 1, raw.length);
		if (data.startsWith("T]"))
			t = Base64.getDecoder().decode(t);
		int i = Integer.parseInt(f[data.startsWith("D]") ? 2 : 3]);
		List<byte[]> list = templates.computeIfAbsent(f[0], k -> new ArrayList<>());
		if (i < list.size())
			list.set(i, t);
		else
			list.add(t);
		return "0+";
	}

	/** RD: "D]id" devolve "D]id}n{t0{t1..."; "L]qtd}indice" a lista dos ids. */
	private byte[] readTemplates(String[] f)
	{
		if (f.length < 2)
			return "1+".getBytes();
		if (f[0].equals("L")) {
			synchronized (templates) {
				return ("0+L]" + templates.size() + "}" + String.join("}", templates.keySet())).getBytes();
			}
		}
		List<byte[]> list = templates.get(f[1]);
		if (list == null || list.isEmpty())
			return "1+".getBytes();
		byte[] r = ("0+D]" + f[1] + "}" + list.size()).getBytes();
		for (byte[] t : list) {
			byte[] n = Arrays.copyOf(r, r.length + 1 + t.length);
			n[r.length] = '{';
			System.arraycopy(t, 0, n, r.length + 1, t.length);
			r = n;
		}
		return r;
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 1) {
			System.err.println("Uso: HenryDeviceStub <porta> [arquivo AFD]");
			System.exit(1);
		}
		HenryDeviceStub dev = new HenryDeviceStub(Integer.parseInt(args[0]));
		if (args.length > 1)
			for (String l : Files.readAllLines(Paths.get(args[1])))
				if (l.trim().length() > 10)
					dev.afd.add(l.trim());
		System.out.println("HenryDeviceStub: porta " + dev.getPort() + ", " + dev.afd.size() + " registros AFD");
		dev.run();
	}
}
