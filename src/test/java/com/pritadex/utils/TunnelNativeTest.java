package com.pritadex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** TunnelNative on the ifdevice4j stand-in, with Java Peers on the other end. */
public class TunnelNativeTest {

	static int port;
	static final BlockingQueue<String[]> atServer = new LinkedBlockingQueue<>();
	static final BlockingQueue<String> closed = new LinkedBlockingQueue<>();

	@BeforeClass
	public static void startServer() throws Exception {
		TunnelListener<String> echo = new TunnelListener<String>() {
			@Override public String onAccept(String ctx, TunnelPeer<String> peer) { return peer.getIP(); }
			@Override public void onMessage(String ctx, TunnelServer<String> ts, TunnelPeer<String> peer, String[] pack) {
				atServer.add(pack);
				peer.send(new String[] {"echo", Util.getValueFromArgs(pack, "msg"), "ip", peer.getIP()});
			}
			@Override public void onClose(String ctx, TunnelPeer<String> peer) { closed.add(ctx); }
			@Override public void onMessage(Producer p, int level, String msg) {}
			@Override public void onMessage(Producer p, int level, String msg, int code) {}
		};
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		TunnelNative<String> tn = new TunnelNative<String>(null, "srv", echo);
		assertTrue(tn.open(port));
		tn.start();
	}

	@Test
	public void javaPeerExchangesPacksAndCloses() throws Exception {
		BlockingQueue<Object> atClient = new LinkedBlockingQueue<>();
		TunnelClientListener<String> cl = new TunnelClientListener<String>() {
			@Override public void onConnect(String ctx, TunnelPeer<String> peer) { atClient.add(peer); }
			@Override public void onMessage(String ctx, TunnelServer<String> ts, TunnelPeer<String> peer, String[] pack) { atClient.add(pack); }
			@Override public void onMessage(Producer p, int level, String msg) {}
			@Override public void onMessage(Producer p, int level, String msg, int code) {}
		};
		Peer.connect("cli", cl, "127.0.0.1", port);
		Peer<String> peer = (Peer<String>) atClient.poll(5, TimeUnit.SECONDS);
		String big = "x".repeat(5000);
		assertTrue(peer.send(new String[] {"msg", "ola", "dados", big}) > 5000);

		String[] got = atServer.poll(5, TimeUnit.SECONDS);
		assertArrayEquals(new String[] {"msg", "ola", "dados", big}, got);
		assertArrayEquals(new String[] {"echo", "ola", "ip", "127.0.0.1"}, (String[]) atClient.poll(5, TimeUnit.SECONDS));

		closed.clear();
		peer.close();
		assertEquals("127.0.0.1", closed.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void sendRecvOneRequestOneReply() throws Exception {
		String[] reply = TunnelNative.sendRecv("127.0.0.1", port + "", new String[] {"msg", "oi"});
		assertArrayEquals(new String[] {"echo", "oi", "ip", "127.0.0.1"}, reply);

		int closedPort;
		try (ServerSocket free = new ServerSocket(0)) {
			closedPort = free.getLocalPort();
		}
		assertNull(TunnelNative.sendRecv("127.0.0.1", closedPort + "", new String[] {"msg", "oi"}));
	}
}
