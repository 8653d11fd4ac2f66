package com.pritadex.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Substituto de um controlador de acesso ZKTeco do driver ZKRE (modelo ZKre): servidor TCP no quadro de ZKRE.java,
 * AA 01 CMD LEN(2) SESS(2) SEQ dados CRC(2) 55, respondendo cada comando com CMD C8. Guarda (DeviceTable) os
 * usuarios recebidos (tabela user, por cartao), entrega os eventos (tabela transaction) ainda nao lidos e os marca
 * lidos (read=1) no comando de refresh; hora e informacoes por GET/SET INFO.
 * Uso: ZKREDeviceStub <porta> <arquivo de dados>
 */
public class ZKREDeviceStub extends TcpDeviceStub {
	static final String[] TABLES = { "", "user", "", "", "", "transaction" };
	static final String[][] COLUMNS = {
			{ "", "cardno", "pin", "password", "group", "starttime", "endtime", "superauthorize" }, // user
			{ "", "cardno", "pin", "verified", "doorid", "eventtype", "inoutstate", "time_second" } }; // transaction

	public ZKREDeviceStub(int port, String datafile) throws IOException {
		super(port, datafile);
	}

	static String[] columns(int tab) {
		return COLUMNS[tab == 1 ? 0 : 1];
	}

	protected void reply(OutputStream os, byte[] head, byte[] data) throws IOException {
		byte[] pack = new byte[8 + data.length + 3];
		System.arraycopy(head, 0, pack, 0, 8);
		pack[2] = (byte) 0xC8;
		pack[3] = (byte) (data.length + 3);
		pack[4] = (byte) ((data.length + 3) >> 8);
		System.arraycopy(data, 0, pack, 8, data.length);
		int crc = 0;
		for (int i = 1; i < pack.length - 3; i++) {
			crc ^= pack[i] & 0xFF;
			for (int j = 0; j < 8; j++)
				crc = (crc >> 1) ^ ((crc & 1) != 0 ? 0xA001 : 0);
		}
		pack[pack.length - 3] = (byte) crc;
		pack[pack.length - 2] = (byte) (crc >> 8);
		pack[pack.length - 1] = 0x55;
		os.write(pack);
		os.flush();
	}

	protected byte[] text(String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		byte[] data = new byte[b.length + 1];
		System.arraycopy(b, 0, data, 1, b.length);
		return data;
	}

	@Override
	protected void serve(Socket s) throws IOException {
		DataInputStream is = new DataInputStream(s.getInputStream());
		OutputStream os = s.getOutputStream();
		List<Map<String, String>> sent = new ArrayList<>();
		byte[] head = new byte[8];
		while (true) {
			is.readFully(head);
			byte[] data = new byte[(head[3] & 0xFF) + ((head[4] & 0xFF) << 8)];
			is.readFully(data);
			String arg = new String(data, 1, Math.max(data.length - 4, 0), StandardCharsets.UTF_8);
			byte[] out = { 0 };
			switch (head[2]) {
			case 0x76: // inicia sessao
				int sess = 1 + (int) (Math.random() * 65534);
				head[5] = (byte) sess;
				head[6] = (byte) (sess >> 8);
				break;
			case 0x04: { // GET INFO
				StringBuilder sb = new StringBuilder();
				String[][] info = { { "DateTime", "" + table.clock() }, { "~SerialNumber", "ZKRE" + server.getLocalPort() },
						{ "~DeviceName", "ZKREDeviceStub" }, { "FirmVer", "stub-1.0" } };
				for (String k : arg.split(","))
					for (String[] i : info)
						if (i[0].equals(k))
							sb.append(sb.length() > 0 ? "," : "").append(k).append('=').append(i[1]);
				out = text(sb.toString());
				break;
			}
			case 0x03: // SET INFO
				if (arg.startsWith("DateTime="))
					table.setClock(Integer.parseInt(arg.substring(9)));
				break;
			case 0x07: { // usuario: colunas com tamanho e valor
				String[] cols = columns(data[1]);
				int p = 3 + data[2];
				StringBuilder sb = new StringBuilder();
				for (int c = 0; c < data[2]; c++) {
					int n = data[p++], v = 0;
					for (int k = 0; k < n; k++)
						v += (data[p++] & 0xFF) << (8 * k);
					sb.append(c > 0 ? "\t" : "").append(cols[data[3 + c]]).append('=').append(n > 0 ? "" + v : "");
				}
				table.put(DeviceTable.fields(TABLES[data[1]], sb.toString(), "\t"), "cardno");
				break;
			}
			case 0x08: { // eventos nao lidos
				String[] cols = columns(data[1]);
				sent.clear();
				List<Byte> res = new ArrayList<>();
				for (int i = 0; i < 3 + data[2]; i++)
					res.add(data[i]);
				for (Map<String, String> rec : table.select(DeviceTable.fields(TABLES[data[1]], "", "\t"))) {
					if ("1".equals(rec.get("read")))
						continue;
					sent.add(rec);
					for (int c = 0; c < data[2]; c++) {
						int v = Integer.parseInt(rec.getOrDefault(cols[data[3 + c]], "0"));
						res.add((byte) 4);
						for (int k = 0; k < 4; k++)
							res.add((byte) (v >> (8 * k)));
					}
				}
				out = new byte[res.size()];
				for (int i = 0; i < out.length; i++)
					out[i] = res.get(i);
				break;
			}
			case 0x19: // refresh: eventos entregues ficam lidos
				table.set(sent, "read", "1");
				sent.clear();
				break;
			}
			reply(os, head, out);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("Uso: ZKREDeviceStub <porta> <arquivo de dados>");
			System.exit(1);
		}
		new ZKREDeviceStub(Integer.parseInt(args[0]), args[1]).run();
	}
}
