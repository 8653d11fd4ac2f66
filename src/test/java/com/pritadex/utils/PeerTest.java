package com.pritadex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Java tunnel of utils.TunnelServer (Tunnel) and utils.Peer. */
public class PeerTest {

	static int port;
	static final BlockingQueue<Object[]> atServer = new LinkedBlockingQueue<>(); // {peer, pack}

	@BeforeClass
	public static void startServer() {
		TunnelListener<String> tl = new TunnelListener<String>() {
			// nanoTime makes each accepted peer's context distinct, even for peers from the same
			// IP.
			@Override public String onAccept(String ctx, TunnelPeer<String> peer) { return peer.getIP() + " - " + System.nanoTime(); }
			@Override public void onMessage(String ctx, TunnelServer<String> ts, TunnelPeer<String> peer, String[] pack) { atServer.add(new Object[] {peer, pack}); }
			@Override public void onMessage(Producer p, int level, String msg) {}
			@Override public void onMessage(Producer p, int level, String msg, int code) {}
		};
		Tunnel<String> tn = new Tunnel<String>("Test", tl);
		// Port 0 picks a free port; it is read from serversock before the loop starts.
		tn.open(0);
		port = tn.serversock.getLocalPort();
		tn.start();
	}

	/** utils.Peer CHAVE IP PORT logs in as an Observer with its CHAVE. */
	@Test
	public void mainLogsInWithItsKey() throws Exception {
		Peer.main(new String[] {"xyz", "127.0.0.1", port + ""});
		// poll gives null after 10 s, so a missing login fails the test instead of hanging it.
		String[] pack = (String[]) atServer.poll(10, TimeUnit.SECONDS)[1];
		JSONObject login = (JSONObject) Util.getJSONFromArgs(pack, "peer");
		assertEquals("xyz", login.get("CHAVE"));
		assertEquals("Observer", login.get("modulo"));
	}

	/** Packs past 64 KiB (and past what the socket buffers hold) both ways; the far end's close reaches onClose. */
	@Test
	public void largePacksBothWaysAndRemoteClose() throws Exception {
		BlockingQueue<Object> atClient = new LinkedBlockingQueue<>();
		TunnelClientListener<String> cl = new TunnelClientListener<String>() {
			@Override public void onMessage(String ctx, TunnelServer<String> ts, TunnelPeer<String> peer, String[] pack) { atClient.add(pack); }
			@Override public void onConnect(String ctx, TunnelPeer<String> peer) { atClient.add(peer); }
			@Override public void onClose(String ctx, TunnelPeer<String> peer) { atClient.add("closed"); }
			@Override public void onMessage(Producer p, int level, String msg) {}
			@Override public void onMessage(Producer p, int level, String msg, int code) {}
		};
		Peer.connect("cli", cl, "127.0.0.1", port);
		TunnelPeer<String> client = (TunnelPeer<String>) atClient.poll(10, TimeUnit.SECONDS);
		// 600,000 characters, far past 64 KiB (65,536 bytes).
		String[] big = {"users", "u".repeat(600_000)};
		client.send(big);
		Object[] got = atServer.poll(10, TimeUnit.SECONDS);
		assertNotNull(got);
		assertArrayEquals(big, (String[]) got[1]);

		// got[0] is the server-side peer, so sending from it tests the other direction.
		TunnelPeer<String> far = (TunnelPeer<String>) got[0];
		far.send(big);
		assertArrayEquals(big, (String[]) atClient.poll(10, TimeUnit.SECONDS));
		far.close();
		assertEquals("closed", atClient.poll(10, TimeUnit.SECONDS));
	}

	/** decodeBytePack reads what buildMessage(byte[][]) writes, after the header (size and key). */
	@Test
	public void decodeBytePackReadsBuildMessage() {
		byte[][] args = {"peer".getBytes(), {1, 0, 2}};
		byte[] out = Tunnel.buildMessage(args).array();
		// The body starts at HEADER_LEN and the key spans bytes 4 to HEADER_LEN. The first 4 bytes
		// (size) go to neither argument.
		byte[][] got = Tunnel.decodeBytePack(Arrays.copyOfRange(out, Tunnel.HEADER_LEN, out.length), Arrays.copyOfRange(out, 4, Tunnel.HEADER_LEN));
		assertArrayEquals(args, got);
	}

	/** close() of the server closes its connected peers: the client sees the close. */
	@Test
	public void closeEndsConnectedPeers() throws Exception {
		BlockingQueue<Object> atClient = new LinkedBlockingQueue<>(), atSrv = new LinkedBlockingQueue<>();
		TunnelListener<String> tl = new TunnelListener<String>() {
			@Override public void onMessage(String ctx, TunnelServer<String> ts, TunnelPeer<String> peer, String[] pack) { atSrv.add(pack); }
			@Override public void onConnect(String ctx, TunnelPeer<String> peer) { atClient.add(peer); }
			// One listener serves both the server and the client. Only the "cli" context records a
			// close, so a server-side close cannot satisfy the check.
			@Override public void onClose(String ctx, TunnelPeer<String> peer) { if ("cli".equals(ctx)) atClient.add("closed"); }
			@Override public void onMessage(Producer p, int level, String msg) {}
			@Override public void onMessage(Producer p, int level, String msg, int code) {}
		};
		Tunnel<String> tn = new Tunnel<String>("srv", tl);
		tn.open(0);
		tn.start();
		Peer.connect("cli", tl, "127.0.0.1", tn.serversock.getLocalPort());
		((TunnelPeer<String>) atClient.poll(10, TimeUnit.SECONDS)).send(new String[] {"msg", "oi"});
		// Waiting for the message ensures both ends are connected before the server closes.
		assertNotNull(atSrv.poll(10, TimeUnit.SECONDS));
		tn.close();
		assertEquals("closed", atClient.poll(5, TimeUnit.SECONDS));
	}
}
