package com.pritadex.utils;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

import javax.crypto.Cipher;

public class Tunnel<T> extends TunnelServer<T> {

  public static final String HOST = "203.0.113.10";
  public static final int PORT = 10999;


  public static final int HEADER_LEN = 12;
  public static final int PACK_MAX = 2<<20;


  //server side
  protected final T context;
  protected Peer<T>[] peers = null;
  protected String siin_key = null;

  protected TunnelListener<T> listener;

  protected ServerSocket serversock = null;



  public Tunnel(T ctx, TunnelListener<T> tl) {
    super(null, tl);
    listener = tl;
    context = ctx;
  }

  public boolean open(int port) {
    try {
      serversock = new ServerSocket(port);
    } catch (IOException ioe) {
      sendMessage(Verbosity.FATAL, "Falha ao abrir porta: " + port + " - " + ioe.getMessage());
      return false;
    }
    return true;
  }


  public void close() {
    if (peers != null)
      for (Peer<T> p : peers)
        if (p != null && !p.sock.isClosed())
          p.close();
    try {
      serversock.close();
    } catch (IOException e) {
      listener.onFail(context, "close fail");
    }
  }


  @Override
  public void run() {
    alive = true;
    try {
      for (;alive;) {
        Socket s = serversock.accept();  // wait for a client to connect
        Peer<T> peer = new Peer<T>(context, this, listener, s, timeout);
        addPeer(peer);
        T id = listener.onAccept(context, peer);
        peer.resetContext(id);
        Thread th = new Thread(peer, "peer");
        th.start();
        alive = listener.idle(context) && alive;
      }
    } catch (SocketException se) {
      sendMessage(Verbosity.FATAL, "Server closed - " + se.getMessage());
    } catch (IOException ioe) {
      sendMessage(Verbosity.FATAL, "Falha accept - " + ioe.getMessage());
    }
    alive = false;
    listener.onFail(context, "Server closed");
  }


  private int findFreeSocket() {

    for (int i = 0; i < peers.length; i++) {
      if (peers[i] == null)
        return i;
      if (peers[i].sock.isClosed()) //desmarcado por timeout
        return i;
    }
    return -1;
  }

  protected synchronized int addPeer(Peer<T> peer) {

    if (peers == null)
      peers = new Peer[10];

    int i = findFreeSocket();

    if (i >= 0) {
      peers[i] = peer;
      return i;
    }

    int len = 2 * peers.length;
    Peer<T>[] tmp = new Peer[len];

    for (i = 0;i < peers.length; i++)
      tmp[i] = peers[i];

    tmp[i] = peer;
    peers = tmp;
    return i;
  }


  public synchronized int broadcast(String[] msg) {
    return broadcast(msg, null);
  }


  //retorna numero de peers que receberao o msg
  //ou -1 se o args eh invalido (para enviar use o sendMessage)
  public synchronized int broadcast(String[] msg, Peer<T>[] except) {

    int n = 0;
    if (msg == null || peers == null) return -1;

    for (Peer<T> peer : peers) {

      if (except != null) {
        for (Peer<T> e : except)
          if (e == peer) {
            peer = null;
            break;
          }
      }

      if (peer == null || peer.sock.isClosed()) continue;

      peer.sendMessage(msg);
      n++;
    }
    return n;
  }


  private static byte[] getKey() {

    long now = new Date().getTime();
    byte[] key = new byte[8];

    for (int i = 0; i < key.length; i++)
      key[i] = (byte)((now >> (8*i)) & 0xFF);

    return key;
  }



  public static ByteBuffer encodePack(byte[] key, byte[] data) {

    byte[] cipher = Util.processRC4(Cipher.ENCRYPT_MODE, key, data);

    int total = 4 + key.length + cipher.length;
    ByteBuffer buf = ByteBuffer.allocate(total);
    buf.order(ByteOrder.LITTLE_ENDIAN);
    buf.putInt(cipher.length);
    buf.put(key);
    buf.put(cipher);

    return buf;
  }



  public static ByteBuffer buildMessage(byte[][] args) {

    if (args == null) return null;
    int total = 5 + 5 * args.length;

    for (byte[] arg : args)
      if (arg != null)
        total += arg.length;

    ByteBuffer buf = ByteBuffer.allocate(total);
    buf.order(ByteOrder.LITTLE_ENDIAN);

    buf.putInt(total - 4);
    buf.put((byte)args.length); //escreve numero de argumentos

    for (byte[] arg : args) {

      if (arg != null) {
        buf.putInt(arg.length + 1);
        buf.put(arg);
      }
      else {
        buf.putInt(1);
      }

      buf.put((byte)0); //terminador nulo
    }

    buf.rewind();

    byte[] data = new byte[buf.remaining()];
    buf.get(data);

    byte[] key = getKey();

    buf = encodePack(key, data);

    return buf;
  }


  public static ByteBuffer buildMessage(String[] args) {

    if (args == null) return null;
    int total = 5 + 5 * args.length;

    for (String arg : args)
      if (arg != null)
        total += arg.getBytes().length;

    ByteBuffer buf = ByteBuffer.allocate(total);
    buf.order(ByteOrder.LITTLE_ENDIAN);

    buf.putInt(total - 4);
    buf.put((byte)args.length); //escreve numero de argumentos

    for (String arg : args) {

      if (arg != null) {
        byte[] data = arg.getBytes();
        buf.putInt(data.length + 1);
        buf.put(data);
      }
      else {
        buf.putInt(1);
      }

      buf.put((byte)0); //terminador nulo
    }

    buf.rewind();

    byte[] data = new byte[buf.remaining()];
    buf.get(data);

    byte[] key = getKey();

    buf = encodePack(key, data);

    return buf;
  }



  public static byte[][] decodeBytePack(byte[] pack, byte[] key) {

    byte[] data = Util.processRC4(Cipher.DECRYPT_MODE, key, pack);

    ByteBuffer tmp = ByteBuffer.allocate(data.length);
    tmp.order(ByteOrder.LITTLE_ENDIAN);
    tmp.clear();
    tmp.put(data);
    tmp.rewind();

    //le tamanho do pacote
    tmp.getInt();

    byte[] len = new byte[1];
    tmp.get(len);

    if (len[0] < 1) return null; //validacao do pacote (tambem otimizacao)

    byte[][] msg = new byte[len[0]][];
    byte[] term = new byte[1];
    int subtotal = -1;

    for (int i = 0; i < len[0]; i++) {

      subtotal = tmp.getInt() - 1;
      msg[i] = new byte[subtotal];
      tmp.get(msg[i], 0, subtotal);
      tmp.get(term); //terminador nulo
    }

    return msg;
  }



  public static String[] decodePack(byte[] pack, byte[] key) {


    byte[] data = Util.processRC4(Cipher.DECRYPT_MODE, key, pack);

    ByteBuffer tmp = ByteBuffer.allocate(data.length);
    tmp.order(ByteOrder.LITTLE_ENDIAN);
    tmp.clear();
    tmp.put(data);
    tmp.rewind();

    //le tamanho do pacote
    tmp.getInt();

    byte[] len = new byte[1];
    tmp.get(len);

    if (len[0] < 1) return null; //validacao do pacote (tambem otimizacao)

    String[] msg = new String[len[0]];
    int subtotal = -1;

    try {
      for (int i = 0; i < len[0]; i++) {

        subtotal = tmp.getInt();
        byte[] content = new byte[subtotal];
        tmp.get(content, 0, subtotal);
        msg[i] = new String(content, 0, subtotal - 1);
      }
    } catch (RuntimeException re) {

      //se chegou aqui o pacote ou a chave veio corrompido
      //retornar null significa que esse pacote sera desconsiderado.
      return null;
    }

    return msg;
  }


}
