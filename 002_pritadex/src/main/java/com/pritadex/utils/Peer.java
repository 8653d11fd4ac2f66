package com.pritadex.utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

public class Peer<T> extends TunnelPeer<T> {

	public static final int interval = 1000;
	protected final TunnelClientListener<T> listener;
	public final Socket sock;
	public final long timeout;
	public InputStream is = null;
	public OutputStream os = null;
	protected boolean alive = false;

	public Peer(T ctx, TunnelServer<T> srv, TunnelClientListener<T> tl, Socket s, long to) {
		super(ctx, srv, tl);
		listener = tl;
		sock = s;
		timeout = to;
	}

	@Override
	public String getIP() {
		return sock.getInetAddress().toString();
	}

	@Override
	public int send(String msg[]) {
		return sendMessage(msg);
	}

	@Override
	public void close() {
		close(null);
	}

	protected void close(String msg) {
		try {
			if (is != null) {
				is.close();
			}
			if (os != null) {
				os.close();
			}
			sock.close();
			if (msg != null) {
				sendMessage(Verbosity.WARN, msg);
			}
		} catch (IOException e) {
			sendMessage(Verbosity.WARN, e.getMessage());
		}
	}

	protected void setReady(byte[] key, byte[] cipher) {
	}

	@Override
	public void run() {
		int n, size;
		long tout;
		String err = null;
		// Header: 4 bytes of size followed by the 8-byte key
		byte[] header = new byte[Tunnel.HEADER_LEN];
		byte[] key = new byte[8];
		String msg[];
		tout = 0;

		try {
			is = sock.getInputStream();
			sock.setSoTimeout(interval);
			alive = true;
			label:
			while (true) {
				tout = 0;
				// le o header; a cada intervalo sem dados conta o timeout, -1 eh conexao fechada
				for (n = 0; n < header.length; ) {
					try {
						size = is.read(header, n, header.length - n);
					} catch (SocketTimeoutException ste) {
						tout++;
						if ((timeout > 0) && (tout > timeout)) {
							err = "Timeout.";
							stop();
							break label;
						}
						continue;
					}
					if (size < 0) {
						break label;
					}
					n += size;
				}
				System.arraycopy(header, 4, key, 0, key.length);
				size = header[0] & 0xFF;
				for (int i = 1; i < 4; i++) {
					size += (header[i] & 0xFF) << (8 * i);
				}
				if ((size < 5) || (size > Tunnel.PACK_MAX)) {
					err = "Mensagem inconsistente.";
					break;
				}
				byte cipher[] = new byte[size];
				sock.setSoTimeout(0);
				new DataInputStream(is).readFully(cipher);
				sock.setSoTimeout(interval);
				msg = Tunnel.decodePack(cipher, key);
				if (msg == null) {
					err = "Falha ao tentar decodificar...";
					break;
				}
				listener.onMessage(context, server, this, msg);
				if (!alive) {
					break;
				}
			}
		} catch (IOException ioe) {
			err = ioe.getMessage();
		}
		listener.onClose(context, this);
		alive = false;
		close(err);
	}

	public void stop() {
		alive = false;
	}

	public int sendMessage(String from, String in[]) {
		String to = Util.getValueFromArgs(in, "from");
		String msg[] = in;
		if (to != null) {
			msg = Util.setValueInArgs(msg, "to", to);
		}
		if (from == null) {
			msg = Util.setValueInArgs(msg, "from", "");
		} else {
			msg = Util.setValueInArgs(msg, "from", from);
		}
		return sendMessage(msg);
	}

	public int sendMessage(String msg[]) {
		ByteBuffer buf = Tunnel.buildMessage(msg);
		return sendMessage(buf);
	}

	public int sendMessage(ByteBuffer buf) {
		if (buf == null) {
			return -1;
		}
		buf.flip();
		int len = buf.remaining();
		byte out[] = new byte[len];
		buf.get(out);

		try {
			if (os == null) {
				os = sock.getOutputStream();
			}
			os.write(out);
			return len;
		} catch (IOException io) {
			close(io.getMessage());
			return -2;
		}
	}

	public static <T> Socket connect(T ctx, TunnelClientListener<T> tl, String host, int port) {
		return connect(ctx, tl, host, port, 0);
	}

	public static <T> Socket connect(T ctx, TunnelClientListener<T> tl, String host, int port, long to) {
		Socket sock = null;
		try {
			sock = new Socket(host, port);
			TunnelPeer<T> peer = new Peer<T>(ctx, null, tl, sock, to);
			tl.onConnect(ctx, peer);
			Thread th = new Thread(peer, "peer");
			th.start();
		} catch (IOException ioe) {
			Verbosity.println(ioe.getMessage());
			return null;
		}
		return sock;
	}

	public static final void main(String args[]) {
		if (args.length < 3) {
			System.err.println("\nUso:\n\tjava Tunnel <CHAVE> <IP> <PORT>\n");
			System.err.println("Exemplo:\n\tjava Tunnel xyz 203.0.113.10 50000\n");
			System.exit(1);
		}

		TunnelClientListener<String> tl = new TunnelClientListener<String>() {

			@Override
			public void onConnect(String ctx, TunnelPeer<String> peer) {
				peer.sendObserverInfo(new String[]{"CHAVE", ctx});
			}

			@Override
			public void onMessage(String ctx, TunnelServer<String> ts, TunnelPeer<String> peer, String[] pack) {
				Verbosity.println("##########################################");
				for (String e : pack) {
					Verbosity.println("'" + e + "'");
				}
				Verbosity.println("##########################################");
			}

			@Override
			public void onClose(String ctx, TunnelPeer<String> peer) {
				System.err.println("Close: " + ctx);
			}

			@Override
			public void onMessage(Producer prod, int level, String msg, int code) {
				System.err.println(msg);
			}

			@Override
			public void onMessage(Producer prod, int level, String msg) {
				onMessage(prod, level, msg, 0);
			}
		};

		if (connect(args[0], tl, args[1], Integer.parseInt(args[2])) == null) {
			System.exit(2);
		}
	}
}
