/*
 * Substituto (stand-in) de um relogio Vetronic: servidor TCP no protocolo ASCII que Vetronic.java e
 * VetronicContext.java falam. Cada mensagem e "99;1;<cmd>[;args];" terminada por '\r'; a resposta ecoa os
 * campos da mensagem, acrescenta os dados e termina por '\r'. So os comandos que o driver chama:
 * 1 (ola), 50 (tchau, sem resposta), 15/14 (le/ajusta o relogio), 11 (quantidade de registros nao lidos),
 * 12 (proximo registro nao lido; situacao 2 = nao ha mais) e 7 (tabela de IDs: guarda o cartao recebido).
 * Escrito a partir das chamadas do driver; nao e o equipamento.
 *
 * Uso: java com.pritadex.stubs.VetronicDeviceStub <porta> [registros.txt]
 *      registros.txt: um registro por linha, "cartao;dd/MM/yy;HH:mm;0;canal;sentido"
 */
package com.pritadex.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VetronicDeviceStub extends TcpDeviceStub
{
	public final Queue<String> records = new ConcurrentLinkedQueue<>(); // registros nao lidos
	public final Map<String, String> cards = new ConcurrentHashMap<>(); // cartao -> mensagem recebida
	public volatile int invalid = 0;                                   // mensagens que nao entendeu
	private volatile long offset = 0;                                  // relogio = maquina + offset (ms)

	public VetronicDeviceStub(int port) throws IOException
	{
		super(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
	}

	protected void serve(Socket sock)
	{
		try (Socket s = sock) {
			InputStream is = s.getInputStream();
			OutputStream os = s.getOutputStream();
			StringBuilder line = new StringBuilder();
			int b;
			while ((b = is.read()) >= 0) {
				if (b != '\r') {
					line.append((char) b);
					continue;
				}
				String reply = answer(line.toString());
				line.setLength(0);
				if (reply == null)
					return;
				os.write((reply + "\r").getBytes());
				os.flush();
			}
		}
		catch (IOException ioe) {
			System.err.println(ioe.getMessage());
		}
	}

	private String answer(String msg)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
		String[] f = msg.split(";");
		String echo = String.join(";", f);
		if (f.length < 3 || !f[0].equals("99")) {
			invalid++;
			System.out.println("mensagem invalida: '" + msg + "'");
			return echo + ";1";
		}
		switch (f[2]) {
		case "1":
			return echo;
		case "50":
			return null;
		case "15":
			return echo + ";" + sdf.format(new Date(System.currentTimeMillis() + offset));
		case "14":
			try {
				offset = sdf.parse(f[3]).getTime() - System.currentTimeMillis();
				System.out.println("relogio ajustado: " + f[3]);
				return echo + ";0";
			}
			catch (ParseException | ArrayIndexOutOfBoundsException e) {
				return echo + ";1";
			}
		case "11":
			return echo + ";" + records.size();
		case "12":
			String rec = records.poll();
			return rec == null ? echo + ";2" : echo + ";0;" + rec;
		case "7":
			if (f.length < 5)
				return echo + ";1";
			cards.put(f[4], msg);
			System.out.println("cartao recebido: " + f[4]);
			return echo + ";0";
		default:
			invalid++;
			return echo + ";1";
		}
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length < 1) {
			System.err.println("Uso: java com.pritadex.stubs.VetronicDeviceStub <porta> [registros.txt]");
			System.exit(1);
		}
		VetronicDeviceStub stub = new VetronicDeviceStub(Integer.parseInt(args[0]));
		if (args.length > 1)
			for (String l : Files.readAllLines(Paths.get(args[1])))
				if (!l.trim().isEmpty())
					stub.records.add(l.trim());
		System.out.println("Vetronic (substituto) em 127.0.0.1:" + stub.server.getLocalPort() + " - registros: " + stub.records.size());
		stub.run();
	}
}
