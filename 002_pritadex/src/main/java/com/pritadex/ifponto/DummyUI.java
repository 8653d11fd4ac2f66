/*
 * Console client that starts a SIINServer and prints the device, client and server callbacks it
 * receives. When the server opens a port, a client with context "local" connects to it, and a
 * background thread later reconnects that client, and the tunnel client once the module is
 * enabled. The port, the enable key, the current tunnel client and both start times are static and
 * are shared by onServerOpen, onEnable, onClose and the loop thread.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.Producer;
import com.pritadex.utils.TunnelPeer;
import com.pritadex.utils.Util;
import com.pritadex.utils.Verbosity;

import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class DummyUI implements ClientListener<String>, ServerListener {

  static SIINClient<String> clientTunnel = null;
  static int port = 0;
  /**
   * Start times in milliseconds. Zero means that connection was never made, and the reconnect loop
   * skips it.
   */
  static long startTunnel = 0, startLocal = 0;

  protected static String chave = "";
  /**
   * Instance that the reconnect thread passes to new clients; main assigns it before starting the
   * server.
   */
  protected static DummyUI dummy = null;

  @Override
  public void onAvailable(SIINClient<String> cli, String ctx,  JSONArray servers) {
    System.out.println("onAvailable: " + servers.toString());
    if (servers.size() < 1)
      return;
    JSONObject serv = (JSONObject) servers.get(0);
    Object androidContext = null;
    String newContext = null;
  }

  @Override
  public void onStart(SIINClient<String> cli, String ctx, JSONObject dev) {
    System.out.println(ctx);
    System.out.println("onStart device");
  }

  @Override
  public void onStop(SIINClient<String> cli, String ctx, JSONObject dev) {
    System.out.println(ctx);
    System.out.println("onStop device");
  }

  @Override
  public void onGetTime(SIINClient<String> cli, String ctx, JSONObject dev, Date date) {
    System.out.println(ctx);
    System.out.println("onGetTime - " + date);
  }

  @Override
  public void onSetTime(SIINClient<String> cli, String ctx, JSONObject dev, int timediff) {
    System.out.println(ctx);
    System.out.println("onSetTime - diff: " + timediff);
  }

  @Override
  public void onSendUser(SIINClient<String> cli, String ctx, JSONObject dev, JSONObject user, JSONObject res,
      int pos, int total) {
    System.out.println(ctx);
    System.out.println("onSendUser");
  }

  @Override
  public void onGetBio(SIINClient<String> cli, String ctx, JSONObject dev, JSONObject userBios, int pos, int total) {
    System.out.println(ctx);
    System.out.println("onGetBio");
  }

  @Override
  public void onEvents(SIINClient<String> cli, String ctx, JSONObject dev, JSONArray offs) {
    System.out.println(ctx);
    System.out.println("onEvent");
  }

  @Override
  public void onFinalize(SIINClient<String> cli, String ctx, JSONObject dev, boolean pushUsers, JSONArray jusers, JSONArray jevents) {
    System.out.println(ctx);
    System.out.println("onFinalize - " + pushUsers);
  }

  @Override
  public void onResponse(SIINClient<String> cli, String ctx, String[] params) {
    JSONArray jresp = null;
    JSONParser parser = new JSONParser();
    // Reads the onResponse and method values from the key/value params. A missing onResponse ends
    // the call, and for getDBDevices the parsed array is printed.
    String rsp = Util.getValueFromArgs(params, "onResponse");
    if (rsp == null)
      return;
    try {
      jresp = (JSONArray) parser.parse(rsp);
    } catch (ParseException pe) {
      System.err.println("JSON invalido: -->" + rsp + "<--");
    }
    if (Util.getValueFromArgs(params, "method").equals("getDBDevices")) {
      System.out.println("ActivityDevices: ");
      System.out.println(jresp.toString());
    }
    System.out.println(ctx);
  }

  @Override
  public void onStart(SIINClient<String> cli, String ctx) {
    System.out.println(ctx);
    System.out.println(" onStart ");
    // Requests the device list as soon as the client starts; the answer comes back in onResponse
    // with method getDBDevices.
    cli.getDBDevices();
  }

  @Override
  public void onStop(SIINClient<String> cli, String ctx) {
    System.out.println(ctx);
    System.out.println(" onStop ");
  }

  @Override
  public void onFail(SIINClient<String> cli, String ctx, String msg) {
    System.out.println(ctx);
    System.out.println("Fail: "+ msg);
  }

  @Override
  public void onSynchronized(SIINClient<String> cli, String ctx) {
    System.out.println(ctx);
    System.out.println(" synchronized ");
  }

  @Override
  public void onEnable(SIINClient<String> cli, String ctx, String c) {
    System.out.println(ctx);
    // A key shorter than 10 characters means the module is not enabled, so no tunnel is opened.
    if (c == null || c.length() < 10) {
      // Sistema não habilitado: não conecta o tunnel.
      System.out.println("modulo n\u00e3o habilitado.");
      return;
    }

    System.out.println("modulo habilitado: " + c);
    // With the same key and a tunnel already open, the current tunnel is kept. A new key replaces
    // chave and opens a new tunnel client whose context is the key.
    if (clientTunnel != null && c.equals(chave))
      return;

    chave = c;

    System.out.println("conecta tunnel...");
    SIINClient<String> tncli = new SIINClient<String>(this, c);
    startTunnel = System.currentTimeMillis();
    tncli.connectTunnel();
    clientTunnel = tncli;
  }

  @Override
  public void onMessage(SIINClient<String> cli, String ctx, int level, String msg, int code) {
    String txt = ctx + "|" + Verbosity.getLevel(level) + "|" + code + "| " + msg;
    System.out.println(txt);
  }

  @Override
  public void onConnect(SIINClient<String> cli, String ctx, TunnelPeer<String> p) {
    String ip = p.getIP();
    if (ip.startsWith("/127.0.0.1")) {
      System.out.println(ctx);
      cli.startSIINLoop();
    }
    System.out.println("IP: " + ip);
  }

  @Override
  public void onClose(SIINClient<String> cli, String ctx, TunnelPeer<String> p) {

    // Closing the tunnel client is ignored here, and so is any context other than "local". A
    // closed local connection is reopened at once on the saved port, and its start time is reset.
    if (clientTunnel != null && ctx.equals(clientTunnel.id)) {
      return;
    }

    if (!ctx.equals("local"))
      return;

    System.out.println("conecta local...");
    SIINClient<String> client = new SIINClient<String>(this, "local");
    client.connect(port);
    startLocal = System.currentTimeMillis();
  }

  @Override
  public void onMessage(Producer prod, int vl, String msg, int code) {
    // Drops messages at DEBUG level and above.
    if (vl >= Verbosity.DEBUG) return;
    String klass = prod.getClass().getName();
    String txt = klass + "|" + Verbosity.getLevel(vl) + "|" + code + "| " + msg;
    System.out.println(txt);
  }

  @Override
  public void onMessage(Producer prod, int verbosityLevel, String msg) {
    onMessage(prod, verbosityLevel, msg, 0);
  }

  @Override
  public void onTunnelConnect() {
    System.out.println("onTunnelConnect");
  }

  @Override
  public void onTunnelFail(String msg) {
  }

  @Override
  public void onTunnelClose() {
  }

  @Override
  public void onServerOpen(int port) {
    /* Rede estabelecida - Conecta local. */
    DummyUI.port = port;
    // Connects the local client on the port just saved, stamps its start time and then starts the
    // reconnect thread.
    SIINClient<String> cli = new SIINClient<String>(this, "local");
    cli.connect(port);
    startLocal = System.currentTimeMillis();
    initLoopConnections();
  }

  @Override
  public void onServerFail(String msg) {
    System.out.println("onServerFail...");
  }

  @Override
  public void onServerClose() {
    System.out.println("onServerClose...");
  }

  /**
   * Loops forever, comparing elapsed whole seconds with 300. A connection stamped at T is redone
   * at T+301s, because 300999 ms divides to 300, which is not above the limit. The tunnel branch
   * builds a client from dummy and chave and replaces clientTunnel, and the local branch connects
   * a new "local" client to the saved port.
   */
  public static void initLoopConnections() {
    Runnable rn = new Runnable() {

      @Override public void run() {
        while (true) {
          int timeout = 300; // em SEGUNDOS.
          if (startTunnel != 0 && (System.currentTimeMillis() - startTunnel) / 1000 > timeout) {
            SIINClient<String> tncli = new SIINClient<String>(dummy, chave);
            startTunnel = System.currentTimeMillis();
            tncli.connectTunnel();
            clientTunnel = tncli;
          }
          if (startLocal != 0 && (System.currentTimeMillis() - startLocal) / 1000 > timeout) {
            startLocal = System.currentTimeMillis();
            SIINClient<String> cli = new SIINClient<String>(dummy, "local");
            cli.connect(port);
          }
        }
      }
    };
    Thread th = new Thread(rn);
    th.start();
  }

  public DummyUI(String[] args) {
  }

  public static final void main(String[] args) throws InterruptedException {
    // Arguments are key/value pairs, so fewer than two means no pair was given, and the usage is
    // printed before exiting with status 1.
    if (args.length < 2) {
      System.err.println("\nUso:");
      System.err.println("\tjava DummyUI <KEY1> <VAL1> ... <KEY N> <VAL N>");
      System.err.println("\nExemplo:");
      System.err.println("\tjava DummyUI tunnel_host 203.0.113.10 tunnel_port 80 local_port 9000\n");
      System.exit(1);
    }

    DummyUI ui = new DummyUI(args);
    dummy = ui;

    long[] nativeCtx = null;
    Object androidCtx = null;

    SIINServer.start(nativeCtx, androidCtx, ui, args);

    // Keeps the main thread alive while the callbacks and the reconnect thread do the work.
    while (true)
      Thread.sleep(1000);
  }
}
