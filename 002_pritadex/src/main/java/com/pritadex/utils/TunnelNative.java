package com.pritadex.utils;

public class TunnelNative<T> extends TunnelServer<T> {

  protected long serverPtr;


  public native static long server_newC(String key);

  public native static int server_openC(long ptr, int port);

  public native static long server_acceptC(long ptr);

  public native static String peer_getIPC(long peer);

  public native static void peer_close(long peer);

  public native static String[] server_next_messageC(long ptr, long[] msgPeer);

  public native static int peer_send_messageC(long peer, String[] msg);

  public native static void server_closeC(long ptr);

  public native static void server_freeC(long ptr);



  public native static String[] sendRecv(String host, String port, String[] msg);



  public TunnelNative(String[] args, T ctx, TunnelListener<T> tsl) {
    super(ctx, tsl);

    serverPtr = 0;
    try {
      System.loadLibrary("ifdevice4j");
    }
    catch (UnsatisfiedLinkError ule) {
      Verbosity.println(ule.getMessage());
      System.exit(2);
    }
  }


  @Override
  public boolean open(int port) {

    serverPtr = server_newC(null);

    int r = server_openC(serverPtr, port);
    if (r < 1) {
      server_freeC(serverPtr);
      return false;
    }

    return true;
  }


  @Override
  public void close() {
    server_closeC(serverPtr);
    server_freeC(serverPtr);
    return;
  }



  @Override
  public void run() {

    alive = true;

    for (;;) {

      //puts nova conexao na fila de peers
      PeerNative<T> pn = null;
      long peer = server_acceptC(serverPtr);

      if (peer != 0) {
        pn = new PeerNative<T>(context, this, listener, peer);
        //TODO necessario melhorar esse metodo para pode retornar o ctx nulo
        //quando o tag pack esta errado
        T id = listener.onAccept(context, pn);
        pn.resetContext(id);
        addPeer(pn);
      }

      long[] msg_peer = new long[1];
      String[] pack = server_next_messageC(serverPtr, msg_peer);


      //timeout ou close connection
      if (pack == null) {

        pn = getPeer(msg_peer[0]);
        //something is wrong - pn is NULL
        if (pn != null) {
          peers.remove(pn);
          listener.onClose(pn.context, pn);
        } else
          alive = listener.idle(context) && alive;
      }
      else {

        pn = getPeer(msg_peer[0]);
        if (pn != null)
          listener.onMessage(context, this, pn, pack);
        else
          sendMessage(Verbosity.WARN, "timeout nao sincronizado.");
      }


      if (!alive) break;
    }
  }


  protected PeerNative<T> getPeer(long ptr) {
    for (TunnelPeer<T> p : peers) {
      PeerNative<T> pn = (PeerNative<T>)p;
      if (pn.peerPtr == ptr) {
        p.refresh();
        return pn;
      }
    }
    return null;
  }
}
