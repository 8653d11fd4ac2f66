package com.pritadex.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Substituto de um terminal ZKTeco do driver ZMM220 (modelos MDFace, ZKTeco): servidor TCP no quadro de
 * ZMM220.kt/Header.kt (cabecalho de 16 bytes, 50 50 82 7D, tamanho, comando, checksum, sessao, sequencia),
 * respondendo com o comando 2000. CONNECT/DISCONNECT, hora, informacoes, leitura das tabelas de usuarios (72 bytes
 * por usuario) e de eventos (40 bytes, so os nao lidos; marcados lidos no comando 10008), gravacao de usuario e de
 * foto. Guarda tudo em DeviceTable (tabelas user, event, photo).
 * Uso: ZMM220DeviceStub <porta> <arquivo de dados>
 */
public class ZMM220DeviceStub extends TcpDeviceStub {
	public ZMM220DeviceStub(int port, String datafile) throws IOException {
		super(port, datafile);
	}

	protected void send(OutputStream os, int cmd, int session, int seq, byte[] data) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(16 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		// The checksum field is always written as 0, and incoming checksums are never checked,
		// unlike a real ZKTeco terminal, which computes one for each packet.
		b.putInt(0x7D825050).putInt(8 + data.length).putShort((short) cmd).putShort((short) 0);
		b.putShort((short) session).putShort((short) seq).put(data);
		os.write(b.array());
		os.flush();
	}

	static String string(byte[] data, int off, int len) {
		int end = off;
		while (end < Math.min(off + len, data.length) && data[end] != 0)
			end++;
		return new String(data, off, end - off, StandardCharsets.UTF_8);
	}

	static void putString(ByteBuffer b, int off, String s, int max) {
		byte[] bs = s.getBytes(StandardCharsets.UTF_8);
		b.position(off);
		b.put(bs, 0, Math.min(bs.length, max - 1));
	}

	protected List<Map<String, String>> select(String tab) {
		return table.select(DeviceTable.fields(tab, "", "\t"));
	}

	@Override
	protected void serve(Socket s) throws IOException {
		DataInputStream is = new DataInputStream(s.getInputStream());
		OutputStream os = s.getOutputStream();
		byte[] head = new byte[16];
		int session = 0;
		byte[] photo = new byte[0];
		List<Map<String, String>> sent = new ArrayList<>();
		while (true) {
			is.readFully(head);
			ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
			byte[] data = new byte[h.getInt(4) - 8];
			is.readFully(data);
			int cmd = h.getShort(8) & 0xFFFF, seq = h.getShort(14) & 0xFFFF;
			ByteBuffer out = ByteBuffer.allocate(0);
			int res = 2000;
			switch (cmd) {
			case 1000: // CONNECT
				session = 1 + (int) (Math.random() * 65534);
				break;
			case 201: // GET TIME
				out = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(table.clock());
				break;
			case 202: // SET TIME
				table.setClock(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt());
				break;
			case 501: // "k=?,k=?" (GET INFO) e "k" (GET PARAM)
			case 11: {
				// Only these four keys get an answer, with fixed values, and any other key is
				// silently left out, whereas a real terminal reports its own serial number and
				// settings.
				String[][] info = { { "~SerialNumber", "ZMM" + server.getLocalPort() }, { "~DeviceName", "ZMM220DeviceStub" },
						{ "~Platform", "stub" }, { "ZKFaceVersion", "7" } };
				StringBuilder sb = new StringBuilder();
				for (String k : string(data, 0, data.length).split(","))
					for (String[] i : info)
						if (k.equals(i[0]) || k.equals(i[0] + "=?"))
							sb.append(sb.length() > 0 ? "," : "").append(i[0]).append('=').append(i[1]);
				out = ByteBuffer.wrap(sb.toString().getBytes(StandardCharsets.UTF_8));
				break;
			}
			case 50: // capacidade: usuarios em 16, eventos em 32
				out = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN);
				out.putShort(16, (short) select("user").size()).putShort(32, (short) select("event").size());
				break;
			case 1503: { // READ DATA: 0x09 usuarios, senao eventos nao lidos
				boolean users = data[1] == 0x09;
				List<Map<String, String>> recs = new ArrayList<>();
				for (Map<String, String> rec : select(users ? "user" : "event"))
					if (!"1".equals(rec.get("read")))
						recs.add(rec);
				int len = users ? 72 : 40;
				out = ByteBuffer.allocate(4 + recs.size() * len).order(ByteOrder.LITTLE_ENDIAN);
				out.putInt(recs.size() * len);
				for (int i = 0; i < recs.size(); i++) {
					Map<String, String> r = recs.get(i);
					int off = 4 + i * len;
					out.putShort(off, (short) Integer.parseInt(r.get(users ? "pin" : "nsr")));
					if (users) {
						putString(out, off + 11, r.get("name"), 28);
						out.put(off + 39, (byte) Integer.parseInt(r.get("type")));
						putString(out, off + 48, r.get("id"), 14);
					} else {
						putString(out, off + 2, r.get("id"), 14);
						out.put(off + 26, (byte) Integer.parseInt(r.get("type")));
						out.putInt(off + 27, Integer.parseInt(r.get("time")));
					}
				}
				sent = users ? new ArrayList<>() : recs;
				break;
			}
			case 10008: // eventos entregues ficam lidos
				table.set(sent, "read", "1");
				break;
			case 8: { // UPDATE USER
				ByteBuffer u = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
				table.put(DeviceTable.fields("user", "pin=" + (u.getShort(0) & 0xFFFF) + "\tname=" + string(data, 11, 28)
						+ "\ttype=" + data[39] + "\tid=" + string(data, 48, 14), "\t"), "pin");
				break;
			}
			case 1501: // foto, depois o nome do arquivo (110)
				photo = data;
				break;
			case 110:
				table.put(DeviceTable.fields("photo", "name=" + string(data, 4, data.length - 4) + "\tjpg="
						+ Base64.getEncoder().encodeToString(photo), "\t"), "name");
				break;
			case 10010: { // GET USER PHOTO: 1500 com o tamanho, depois a foto
				List<Map<String, String>> p = table.select(DeviceTable.fields("photo", "name=" + string(data, 0, data.length), "\t"));
				if (p.isEmpty()) {
					res = 2001;
					break;
				}
				byte[] jpg = Base64.getDecoder().decode(p.get(0).get("jpg"));
				send(os, 1500, session, seq, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(jpg.length).array());
				send(os, 2000, session, seq, jpg);
				continue;
			}
			case 10011: // DELETE PHOTO
				table.delete(DeviceTable.fields("photo", "name=" + string(data, 0, data.length), "\t"));
				break;
			}
			send(os, res, session, seq, out.array());
			if (cmd == 1001)
				return;
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("Uso: ZMM220DeviceStub <porta> <arquivo de dados>");
			System.exit(1);
		}
		new ZMM220DeviceStub(Integer.parseInt(args[0]), args[1]).run();
	}
}
