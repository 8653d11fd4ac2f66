package com.pritadex.utils;

import com.pritadex.ifponto.Version;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

public abstract class TunnelServer<T> extends Producer implements Runnable {


  public static final int MOD_UNDEFINED = 0;
  public static final int MOD_SIIN = 1;
  public static final int MOD_OBSERVER = 2;


  public static int timeout = 400; //segundos
  protected List<TunnelPeer<T>> peers = new LinkedList<TunnelPeer<T>>();

  protected final TunnelListener<T> listener;
  protected final T context;
  protected volatile boolean alive = false;

  protected String id = null;
  protected int port = 0;


  public abstract boolean open(int port);

  public abstract void close();



  public static String[] invoke(String[] args) {

    String className = Util.getValueFromArgs(args, "class");
    String methodName = Util.getValueFromArgs(args, "method");
    String err = null;

    if (className == null || methodName == null)
      return new String[]{"Parametros invalidos"};

    try {
      Class klass = Class.forName(className);
      Method meth = klass.getMethod(methodName, new Class[]{String[].class});
      return (String[]) meth.invoke(null, new Object[]{args});
    }
    catch (ClassNotFoundException e) {
      err = "ClassNotFoundException\n";
      err += "Class nao encontrada: " + className + " - " + e.getCause();
    }
    catch (InvocationTargetException e) {
      err = "InvocationTargetException\n";
      err += "Falha ao tentar executar: " + methodName + " - " + e.getCause();
    }
    catch (IllegalAccessException e) {
      err = "IllegalAccessException\n";
      err += "Falha ao tentar executar: " + methodName + " - " + e.getMessage();
    }
    catch (NoSuchMethodException e) {
      err = "NoSuchMethodException\n";
      err += "Falha ao tentar executar: " + methodName + " - " + e.getMessage();
    }
    catch (ClassCastException e) {
      err = "ClassCastException\n";
      err += "Falha ao tentar executar: " + methodName + " - " + e.getMessage();
    }

    if (err != null)
      Verbosity.println(err);

    return null;
  }


  public static String[] getVersion(String[] args) {

    return new String[]{"version", Version.getFormatedText()};
  }

  public TunnelServer(T ctx, TunnelListener<T> tl) {

    super(tl);
    context = ctx;
    listener = tl;
  }

  public void start() {
    Thread th = new Thread(this);
    th.start();
  }

  public void stop() {
    alive = false;
  }

  public boolean isAlive() {return alive;}

  public TunnelPeer<T> getPeer(String id) {
    for (TunnelPeer<T> p: peers)
      if (p.id != null && p.id.equals(id))
        return p;
    return null;
  }


  protected TunnelPeer<T> getPeerFromContext(T ctx) {

    boolean ok = false;

    for (;;) {
      ok = false;

      for (TunnelPeer<T> p : peers) {

        //testa context e contexto e retorna
        if (p.context != null && p.context.equals(ctx))
          return p;

        //verifica timeout
        long lt = p.getLifetime();
        if (lt > timeout) {
          peers.remove(p);
          listener.onClose(p.context, p);
          ok = true;
          break;
        }
      }

      if (!ok)
        break;
    }
    return null;
  }


  protected int addPeer(TunnelPeer<T> pn) {

    TunnelPeer<T> p = getPeerFromContext(pn.context);
    //desconecta - o peer eh unico!
    if (p != null) {
      peers.remove(p);
      listener.onClose(p.context, p);
    }
    peers.add(pn);
    return peers.size();
  }

  public int peerIterator(Object user_data) {
    int q = 0;

    for (TunnelPeer<T> p : peers) {
      listener.peerIter(context, p, user_data);
      q++;
    }
    return q;
  }

  public int broadcast(String[] msg) {
    return broadcast(null, msg);
  }

  public int broadcast(TunnelPeer<T> from, String[] msg) {
    return broadcast(from, null, msg);
  }


  public int broadcast(TunnelPeer<T> from, TunnelPeer<T>[] except, String[] msg) {

    if (msg == null)
      return -1;

    int q = 0;

    for (TunnelPeer<T> to : peers) {

      if (from == to)
        continue;

      boolean skip = false;

      if (except != null) {
        for (TunnelPeer<T> e : except) {
          if (to == e) {
            skip = true;
            break;
          }
        }
      }

      if (skip)
        continue;

      listener.onBroadcast(context, from, to, msg);
      q++;
    }

    return q;
  }


  public static final void main(String[] args) throws InterruptedException {

    TunnelListener<String> tsl = new TunnelListener<String>() {

      @Override
      public String onAccept(String ctx, TunnelPeer<String> peer) {
        if (peer == null)
          return null;
        String ip = peer.getIP();
        Verbosity.println("new peer: " + ip);
        String id = ip + " - " + System.currentTimeMillis();
        return id;
      }

      @Override
      public void onMessage(String ctx, TunnelServer<String> t, TunnelPeer<String> peer, String[] pack) {
        Verbosity.println("##########################################");
        for (String e : pack)
          Verbosity.println("'" + e + "'");
        Verbosity.println("##########################################");
      }

      @Override
      public void onFail(String ctx, String msg) {
        Verbosity.println("Fail: " + msg);
      }

      @Override
      public boolean idle(String ctx) {
        try {
          Thread.sleep(100);
          return true;
        } catch (InterruptedException ie) {
          return false;
        }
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

    if (args.length < 1) {
      System.err.println("\nUso:\n\tjava TunnelServer <PORT>\n");
      System.err.println("Exemplo:\n\tjava TunnelServer 8000\n");
      System.exit(1);
    }

    TunnelServer<String> tn = new Tunnel<String>("Test", tsl);
    int port = Integer.parseInt(args[0]);
    tn.open(port);
    tn.start();
  }
}
