package com.pritadex.utils;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class PritaDexServer extends Producer implements TunnelListener<String> {

    protected String admins[] = null;

    public PritaDexServer(long[] ctx, String[] args) {
        super(ctx, args);
        String adms = Util.getValueFromArgs(args, "admins");
        if (adms != null) {
            admins = adms.split(",");
        }
    }

    @Override
    public void onBroadcast(String ctx, TunnelPeer<String> from, TunnelPeer<String> to, String[] pack) {
        if (to.mod == TunnelServer.MOD_OBSERVER) {
            if ((from == null) || (to.siin != from)) {
                return;
            }
            to.send(pack);
        }
    }

    @Override
    public void peerIter(String ctx, TunnelPeer<String> p, Object user_data) {
        if ((user_data == null) || !(user_data instanceof Object[])) {
            return;
        }
        Object[] pars = (Object[]) user_data;
        if ((pars.length < 2) || (pars[0] == null) || (pars[1] == null)) {
            return;
        }
        try {
            TunnelServer<String> ts = (TunnelServer<String>) pars[0];
            TunnelPeer<String> ref = (TunnelPeer<String>) pars[1];
            if (ref == p) {
                return;
            }
            if (ref.mod == p.mod) {
                return;
            }
            if (p.info == null) {
                return;
            }
            JSONObject e = (JSONObject) p.info.clone();
            if (p.getIP().equals(ref.getIP())) {
                e.put("access", "local");
            } else if (ref.chave.equals(p.chave)) {
                e.put("access", "tunnel");
            } else if (isAdmin(ref.getIP())) {
                e.put("access", "admin");
            } else {
                return;
            }
            if (ref.mod == TunnelServer.MOD_OBSERVER) {
                if (pars.length < 3) {
                    return;
                }
                JSONArray srvs = (JSONArray) pars[2];
                if (srvs == null) {
                    return;
                }
                srvs.add(e);
            } else if (ref.mod == TunnelServer.MOD_SIIN) {
                sendServers(ts, p);
            }
        } catch (ClassCastException cce) {
            sendMessage(Verbosity.ERROR, cce.getMessage());
        }
    }

    public boolean isAdmin(String ip) {
        if (admins == null) {
            return false;
        }
        for (String e : admins) {
            if (e.equals(ip)) {
                return true;
            }
        }
        return false;
    }

    protected int sendServers(TunnelServer<String> ts, TunnelPeer<String> peer) {
        JSONArray servers = new JSONArray();
        Object[] pars = {ts, peer, servers};
        ts.peerIterator(pars);
        String msg[] = {"servers", servers.toString()};
        peer.send(msg);
        return servers.size();
    }

    private boolean login(String ctx, TunnelServer<String> ts, TunnelPeer<String> peer, String[] pack) {
        JSONObject info = (JSONObject) Util.getJSONFromArgs(pack, "peer");
        boolean r = peer.setInfo(info);
        if (!r) {
            sendMessage(Verbosity.ERROR, peer.getIP() + ": setInfo fail...");
            return r;
        }
        if (peer.mod == TunnelServer.MOD_SIIN) {
            ts.peerIterator(new Object[]{ts, peer});
        } else {
            sendServers(ts, peer);
        }
        return true;
    }

    @Override
    public String onAccept(String ctx, TunnelPeer<String> peer) {
        if (peer == null) {
            return null;
        }
        String ip = peer.getIP();
        sendMessage(Verbosity.DEBUG, "new peer: " + ip);
        String id = ip + " - " + System.currentTimeMillis();
        return id;
    }

    @Override
    public void onMessage(String ctx, TunnelServer<String> ts, TunnelPeer<String> peer, String pack[]) {
        sendMessage(Verbosity.DEBUG, "##########################################");
        sendMessage(Verbosity.DEBUG, "## From: '" + peer.getIP() + "'");
        for (String e: pack) {
            sendMessage(Verbosity.DEBUG, "'" + e + "'");
        }
        sendMessage(Verbosity.DEBUG, "##########################################");
        if (Util.checkKeysInArgs(pack, new String[]{"class", "method"})) {
            if (isAdmin(peer.getIP())) {
                String[] args = TunnelNative.invoke(pack);
                if (args != null) {
                    peer.send(args);
                }
            } else {
                sendMessage(Verbosity.WARN, "Execucao bloqueada - " + peer.getIP());
            }
            peer.close();
        } else if (Util.checkKeysInArgs(pack, new String[]{"peer"})) {
            if (!login(ctx, ts, peer, pack)) {
                peer.close();
            }
        } else if (Util.checkKeysInArgs(pack, new String[]{"match"}) && (peer.info != null)) {
            TunnelPeer<String> psiin = ts.getPeer(Util.getValueFromArgs(pack, "match"));
            peer.setSIIN(psiin);
            if (psiin != null) {
                psiin.send(new String[]{"match", peer.info.toString()});
            }
        } else if (peer.siin != null) {
            peer.siin.send(pack);
        } else if (peer.mod == TunnelServer.MOD_SIIN) {
            ts.broadcast(peer, pack);
        } else {
            peer.close();
        }
    }

    @Override
    public void onFail(String ctx, String msg) {
        sendMessage(Verbosity.ERROR, msg);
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
        sendMessage(Verbosity.DEBUG, "Close: " + ctx);
    }

    @Override
    public void onMessage(Producer prod, int level, String msg, int code) {
        Verbosity.println(msg);
    }

    @Override
    public void onMessage(Producer prod, int level, String msg) {
        onMessage(prod, level, msg, 0);
    }

    public static final Object start(long[] ctx, String[] args) {
        PritaDexServer is = new PritaDexServer(null, args);
        TunnelNative<String> tn = new TunnelNative<String>(args, "Server", is);
        int port = Util.getIntFromArgs(args, "local_port");
        if (port == 0) {
            Verbosity.println("default port");
            port = 7000;
        }
        Verbosity.println("Listen port " + port);
        if (!tn.open(port)) {
            Verbosity.println("Fail on port " + port);
        } else {
            tn.start();
        }
        return is;
    }

    public static final void main(String args[]) throws InterruptedException {
        if (args.length < 2) {
            System.err.println("\nUso:\n\tjava PritaDexServer <KEY 1> <VALUE 1> ... <Key N> VALUE N\n");
            System.err.println("Exemplo:\n\tjava PritaDexServer local_port 8000 admins 127.0.0.1,172.30.1.3\n");
            System.exit(1);
        }
        start(null, args);
        while (true) {
            Thread.sleep(1000);
        }
    }
}
