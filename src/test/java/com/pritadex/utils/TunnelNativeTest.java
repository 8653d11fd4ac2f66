package com.pritadex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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
				// The reply echoes the "msg" value and the IP the server sees.
				peer.send(new String[] {"echo", Util.getValueFromArgs(pack, "msg"), "ip", peer.getIP()});
			}
			@Override public void onClose(String ctx, TunnelPeer<String> peer) { closed.add(ctx); }
			@Override public void onMessage(Producer p, int level, String msg) {}
			@Override public void onMessage(Producer p, int level, String msg, int code) {}
		};
		port = openFree(new TunnelNative<String>(null, "srv", echo));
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
		// The count returned exceeds 5000, the length of the large field alone.
		assertTrue(peer.send(new String[] {"msg", "ola", "dados", big}) > 5000);

		String[] got = atServer.poll(5, TimeUnit.SECONDS);
		assertArrayEquals(new String[] {"msg", "ola", "dados", big}, got);
		assertArrayEquals(new String[] {"echo", "ola", "ip", "127.0.0.1"}, (String[]) atClient.poll(5, TimeUnit.SECONDS));

		// The static queue may hold closes from earlier tests, such as sendRecv connections.
		closed.clear();
		peer.close();
		assertEquals("127.0.0.1", closed.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void sendRecvOneRequestOneReply() throws Exception {
		String[] reply = TunnelNative.sendRecv("127.0.0.1", port + "", new String[] {"msg", "oi"});
		assertArrayEquals(new String[] {"echo", "oi", "ip", "127.0.0.1"}, reply);

		// Nothing listens on a released port, so sendRecv returns null instead of throwing.
		int closedPort = PritaDexServerTest.freePort();
		assertNull(TunnelNative.sendRecv("127.0.0.1", closedPort + "", new String[] {"msg", "oi"}));
	}

	static abstract class Quiet implements TunnelListener<String> {
		@Override public void onMessage(Producer p, int level, String msg) {}
		@Override public void onMessage(Producer p, int level, String msg, int code) {}
	}

	/**
	 * open is asserted because the freed port may already be taken.
	 */
	static int openFree(TunnelNative<String> tn) throws Exception {
		int p = PritaDexServerTest.freePort();
		assertTrue(tn.open(p));
		tn.start();
		return p;
	}

	static void connect(int p, String[] pack) {
		Peer.connect("cli", new Quiet() {
			// A null pack connects without sending anything.
			@Override public void onConnect(String c, TunnelPeer<String> peer) { if (pack != null) peer.send(pack); }
			@Override public void onMessage(String c, TunnelServer<String> t, TunnelPeer<String> peer, String[] m) {}
		}, "127.0.0.1", p);
	}

	/** A second peer with the context of the first replaces it: onClose gets the replaced peer; stop() ends the loop. */
	@Test
	public void sameContextClosesOldPeerAndStopEnds() throws Exception {
		BlockingQueue<TunnelPeer<String>> accepted = new LinkedBlockingQueue<>(), replaced = new LinkedBlockingQueue<>();
		TunnelNative<String> tn = new TunnelNative<String>(null, "srv", new Quiet() {
			// Every peer gets context "same", so the second replaces the first.
			@Override public String onAccept(String ctx, TunnelPeer<String> peer) { accepted.add(peer); return "same"; }
			@Override public void onMessage(String ctx, TunnelServer<String> ts, TunnelPeer<String> peer, String[] pack) {}
			@Override public void onClose(String ctx, TunnelPeer<String> peer) { replaced.add(peer); }
		});
		int p = openFree(tn);
		connect(p, null);
		TunnelPeer<String> first = accepted.poll(5, TimeUnit.SECONDS);
		connect(p, null);
		assertSame(first, replaced.poll(5, TimeUnit.SECONDS));

		tn.stop();
		// stop does not wait for the loop; 500 ms is allowed before isAlive is checked.
		Thread.sleep(500);
		assertFalse(tn.isAlive());
	}

	/** With the default onAccept (null context) a second peer is still served. */
	@Test
	public void nullContextServesNextPeer() throws Exception {
		BlockingQueue<String[]> got = new LinkedBlockingQueue<>();
		TunnelNative<String> tn = new TunnelNative<String>(null, "srv", new Quiet() {
			@Override public void onMessage(String ctx, TunnelServer<String> ts, TunnelPeer<String> peer, String[] pack) { got.add(pack); }
		});
		int p = openFree(tn);
		// The first peer stays connected and silent; the second peer's message must still arrive.
		connect(p, null);
		connect(p, new String[] {"msg", "oi"});
		assertArrayEquals(new String[] {"msg", "oi"}, got.poll(5, TimeUnit.SECONDS));
	}
}

