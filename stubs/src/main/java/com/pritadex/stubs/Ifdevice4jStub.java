/*
 * Stand-in for the native library libifdevice4j: the C shim stubs/ifdevice4j/ifdevice4j.c (built into
 * target/native/libifdevice4j.so, loaded through java.library.path) forwards each native method to the static
 * method of the same name here.
 * - TunnelNative: a tunnel server whose peers and sendRecv speak the framing of utils/Tunnel.java and
 *   utils/Peer.java (12-byte header: size and RC4 key, then the pack), so Java peers talk to it.
 * - Device: the device natives of NativeDevice drive a DeviceStub for each model of getModelsC, kept in
 *   ifdevice4j_<nro>.json in the working folder.
 * - Producer.messageC and Verbosity.verboseC print, IFPONTO_config.initC does nothing, as the Java fallbacks.
 */
package com.pritadex.stubs;

import com.pritadex.utils.Tunnel;
import com.pritadex.utils.Util;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class Ifdevice4jStub {

	public static final String[] MODELS = {"dummy"};
	static final int NEXT_MESSAGE_TIMEOUT = 100; // ms

	static final Map<Long, Object> handles = new ConcurrentHashMap<>();
	static final AtomicLong last = new AtomicLong();

	static long handle(Object o) {
		long h = last.incrementAndGet();
		handles.put(h, o);
		return h;
	}

	//-------------------------------------------------------------------------------------
	// Framing of utils/Tunnel.java
	//-------------------------------------------------------------------------------------
	public static String[] readPack(InputStream is) throws IOException {
		DataInputStream in = new DataInputStream(is);
		byte[] header = new byte[Tunnel.HEADER_LEN];
		in.readFully(header);
		int size = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt();
		if (size < 5 || size > Tunnel.PACK_MAX)
			throw new IOException("Mensagem inconsistente.");
		byte[] cipher = new byte[size];
		in.readFully(cipher);
		String[] msg = Tunnel.decodePack(cipher, Arrays.copyOfRange(header, 4, Tunnel.HEADER_LEN));
		if (msg == null)
			throw new IOException("Falha ao tentar decodificar...");
		return msg;
	}

	public static byte[] pack(String[] msg) {
		return Tunnel.buildMessage(msg).array();
	}

	//-------------------------------------------------------------------------------------
	// TunnelNative
	//-------------------------------------------------------------------------------------
	static class Server {
		ServerSocket sock;
		final BlockingQueue<Socket> accepted = new LinkedBlockingQueue<>();
		final BlockingQueue<Object[]> messages = new LinkedBlockingQueue<>(); // {peer, pack | null (close)}
	}

	static class PeerConn {
		final Socket sock;
		final Server srv;
		PeerConn(Socket s, Server srv) { sock = s; this.srv = srv; }
	}

	public static long server_newC(String key) {
		return handle(new Server());
	}

	public static int server_openC(long ptr, int port) {
		Server srv = (Server) handles.get(ptr);
		try {
			srv.sock = new ServerSocket(port);
		}
		catch (IOException ioe) {
			return 0;
		}
		Thread th = new Thread(() -> {
			try {
				while (true)
					srv.accepted.add(srv.sock.accept());
			}
			catch (IOException ioe) {
				// server_closeC
			}
		}, "ifdevice4j-accept");
		th.setDaemon(true);
		th.start();
		return 1;
	}

	/** Nao bloqueia: 0 se nao ha conexao nova. */
	public static long server_acceptC(long ptr) {
		Server srv = (Server) handles.get(ptr);
		Socket s = srv == null ? null : srv.accepted.poll();
		if (s == null)
			return 0;
		PeerConn pc = new PeerConn(s, srv);
		long peer = handle(pc);
		Thread th = new Thread(() -> {
			try {
				while (true)
					srv.messages.add(new Object[] {peer, readPack(s.getInputStream())});
			}
			catch (IOException ioe) {
				srv.messages.add(new Object[] {peer, null});
			}
		}, "ifdevice4j-peer");
		th.setDaemon(true);
		th.start();
		return peer;
	}

	/** Proxima mensagem: pack e msgPeer[0] = peer; null e peer (conexao fechada) ou 0 (timeout). */
	public static String[] server_next_messageC(long ptr, long[] msgPeer) {
		Server srv = (Server) handles.get(ptr);
		msgPeer[0] = 0;
		Object[] m;
		if (srv == null)
			return null;
		try {
			m = srv.messages.poll(NEXT_MESSAGE_TIMEOUT, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException ie) {
			return null;
		}
		if (m == null)
			return null;
		msgPeer[0] = (Long) m[0];
		if (m[1] == null) {
			peer_close(msgPeer[0]);
			handles.remove(msgPeer[0]);
		}
		return (String[]) m[1];
	}

	public static String peer_getIPC(long peer) {
		PeerConn pc = (PeerConn) handles.get(peer);
		return pc == null ? null : pc.sock.getInetAddress().getHostAddress();
	}

	public static int peer_send_messageC(long peer, String[] msg) {
		PeerConn pc = (PeerConn) handles.get(peer);
		if (pc == null || msg == null)
			return -1;
		byte[] out = pack(msg);
		try {
			synchronized (pc) {
				pc.sock.getOutputStream().write(out);
			}
			return out.length;
		}
		catch (IOException ioe) {
			return -2;
		}
	}

	public static void peer_close(long peer) {
		PeerConn pc = (PeerConn) handles.get(peer);
		try {
			if (pc != null)
				pc.sock.close();
		}
		catch (IOException ioe) {
		}
	}

	public static void server_closeC(long ptr) {
		Server srv = (Server) handles.get(ptr);
		try {
			if (srv != null && srv.sock != null)
				srv.sock.close();
		}
		catch (IOException ioe) {
		}
		for (Map.Entry<Long, Object> e : handles.entrySet())
			if (e.getValue() instanceof PeerConn && ((PeerConn) e.getValue()).srv == srv)
				peer_close(e.getKey());
	}

	public static void server_freeC(long ptr) {
		Object srv = handles.remove(ptr);
		handles.values().removeIf(o -> o instanceof PeerConn && ((PeerConn) o).srv == srv);
	}

	/** Uma requisicao, uma resposta (null em falha). */
	public static String[] sendRecv(String host, String port, String[] msg) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(host, Integer.parseInt(port)), 5000);
			s.setSoTimeout(30000);
			s.getOutputStream().write(pack(msg));
			return readPack(s.getInputStream());
		}
		catch (IOException | NumberFormatException e) {
			return null;
		}
	}

	//-------------------------------------------------------------------------------------
	// Device
	//-------------------------------------------------------------------------------------
	public static long initC(String conf) {
		return 1;
	}

	public static String getModelsC(String args) {
		JSONArray models = new JSONArray();
		models.addAll(Arrays.asList(MODELS));
		return models.toJSONString();
	}

	public static long deviceNewC(String params) {
		JSONObject conf = (JSONObject) JSONValue.parse(params);
		if (conf == null || !Arrays.asList(MODELS).contains(String.valueOf(conf.get("modelo"))))
			return 0;
		return handle(new DeviceStub(new File("ifdevice4j_"+ conf.get("nro") +".json")));
	}

	static DeviceStub dev(long ptr) {
		Object o = handles.get(ptr);
		return o instanceof DeviceStub ? (DeviceStub) o : null;
	}

	static String json(Object o) {
		return o == null ? null : JSONValue.toJSONString(o);
	}

	public static void deviceFreeC(long ptr) {
		if (dev(ptr) != null)
			handles.remove(ptr);
	}

	public static long getTimeC(long ptr, long ctx) {
		DeviceStub d = dev(ptr);
		return d == null ? 0 : d.getTime();
	}

	public static void setTimeC(long ptr, int diff) {
		DeviceStub d = dev(ptr);
		if (d != null)
			d.setTime(diff);
	}

	public static String getInfoC(long ptr, long ctx) {
		DeviceStub d = dev(ptr);
		return d == null ? null : json(d.getInfo());
	}

	public static String getEventsC(long ptr, int startNSR) {
		DeviceStub d = dev(ptr);
		return d == null ? null : json(d.getEvents(startNSR - 1));
	}

	public static String sendUsersC(long ptr, String users) {
		DeviceStub d = dev(ptr);
		return d == null ? null : json(d.sendUsers((JSONArray) JSONValue.parse(users)));
	}

	public static String getUsersC(long ptr) {
		DeviceStub d = dev(ptr);
		return d == null ? null : json(d.getUsers());
	}

	public static String sendBioC(long ptr, String users) {
		DeviceStub d = dev(ptr);
		return d == null ? null : json(d.sendBio((JSONArray) JSONValue.parse(users)));
	}

	public static String getBioC(long ptr, String cods) {
		DeviceStub d = dev(ptr);
		return d == null ? null : json(d.getBio((JSONArray) JSONValue.parse(cods)));
	}

	public static int getEndIterDelayC(long ptr) {
		return 30;
	}

	//-------------------------------------------------------------------------------------
	// Producer, Verbosity, IFPONTO_config
	//-------------------------------------------------------------------------------------
	public static int messageC(long[] ctx, String[] args, byte[][] datas) {
		System.err.println(Util.getValueFromArgs(args, "class") +"|"+ Util.getValueFromArgs(args, "verbosity") +"|"
				+ Util.getValueFromArgs(args, "code") +"|"+ Util.getValueFromArgs(args, "message"));
		return 0;
	}

	public static void verboseC(String msg) {
		System.out.print(new Date() + msg);
	}

	public static void initC(String[] args) {
	}
}
