package com.pritadex.utils;

import com.pritadex.ifponto.Version;

import org.json.simple.JSONObject;

public abstract class TunnelPeer<T> extends Producer implements Runnable {

  public int mod = Tunnel.MOD_UNDEFINED; //modo OBSERVER ou SIIN ou NULL 1=SIIN, 2=OBSERVER
  protected T context;
  public TunnelServer<T> server;

  public JSONObject info = null;
  public String id = null;
  public String chave = null;
  public TunnelPeer<T> siin = null;

  private long start = 0;


  public abstract String getIP();

  public abstract int send(String[] msg);

  public abstract void close();

  public TunnelPeer(T ctx, TunnelServer<T> s, Observer obs) {
    super(obs);
    context = ctx;
    server = s;
    refresh();
  }


  public void refresh() {
    start = System.currentTimeMillis();
  }



  //retorna tempo desde a ultima mensagem.
  public long getLifetime() {
    return (System.currentTimeMillis() - start) / 1000;
  }


  public void setSIIN(TunnelPeer<T> s) {
    //tem que ser siin
    siin = s;
  }


  public void resetContext(T ctx) {
    context = ctx;
  }


  public boolean setInfo(JSONObject ji) {

    if (ji == null) return false;

    String keys[] = {"modulo", "info", "CHAVE"};

    for (String k: keys)
      if (!ji.containsKey(k)) return false;

    JSONObject i = (JSONObject)ji.get("info");

    if (i == null || !i.containsKey("id")) return false;

    id = i.get("id").toString();
    chave = ji.get("CHAVE").toString();

    String modulo = ji.get("modulo").toString();

    if (modulo.equals("SIIN"))
      mod = Tunnel.MOD_SIIN;
    else if (modulo.equals("Observer"))
      mod = Tunnel.MOD_OBSERVER;

    info = ji;

    return true;
  }

  //retorna NULL para conexoes nao autenticadas (Verbosity, Syslog, etc)
  public JSONObject getInfo() { return info; }


  protected int sendInfo(String[] args, String modulo) {

    JSONObject jdata = new JSONObject();
    JSONObject jinfo = Util.getInfo(androidContext);

    if (args != null)
      for (int i = 0; (i+1) < args.length; i += 2)
        jdata.put(args[i], args[i+1]);

    jdata.put("versao", Version.getFormatedText());
    jdata.put("info", jinfo);
    jdata.put("modulo", modulo);

    info = jdata;
    return send(new String[]{"peer", jdata.toString()});
  }

  public int sendInfo(JSONObject jinfo) {
    String[] pack = new String[]{"peer", jinfo.toString()};
    return send(pack);
  }


  public int sendObserverInfo(String[] args) {
    return sendInfo(args, "Observer");
  }


  public int sendServiceInfo(String[] args) {
    return sendInfo(args, "SIIN");
  }

}
