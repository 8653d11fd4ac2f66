package com.pritadex.utils;

@SuppressWarnings("HidingField")
class PeerNative<T> extends TunnelPeer<T> {

	public long peerPtr = 0;

	public PeerNative(T ctx, TunnelServer<T> s, TunnelClientListener<T> tls, long p) {
		super(ctx, s, tls);
		peerPtr = p;
		refresh();
	}

	@Override
	public String getIP() {
		return TunnelNative.peer_getIPC(peerPtr);
	}

	@Override
	public void close() {
		TunnelNative.peer_close(peerPtr);
	}

	@Override
	public int send(String[] msg) {
		refresh();
		return TunnelNative.peer_send_messageC(peerPtr, msg);
	}

	@Override
	public void run() {
	}
}
