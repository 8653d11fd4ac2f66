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

public class SIINMonitor implements ClientListener<String> {

	/**
	 * Set once by onEnable so later enable events do not open another tunnel client.
	 */
	static SIINClient<String>   clientTunnel = null;
	/**
	 * Last port announced by a server; onClose reuses it for the local reconnection, and it stays
	 * 0 if none was announced.
	 */
	static int port = 0;

	public SIINMonitor(String[] args) {

	}
	
	public void onAvailable(SIINClient<String> cli, String ctx, JSONArray servers) {
		System.out.println("onAvailable: "+servers.toString());
		// Only the first listed server is used; an empty list does nothing.
		if(servers.size() < 1) return;
		
		JSONObject serv = (JSONObject)servers.get(0);
		JSONObject info = (JSONObject)serv.get("info");
		if(info.containsKey("port")) port = Integer.parseInt(info.get("port").toString());
		Object androidContext = null;
		String newContext = ctx;
		// No platform context is available on the console, so null is passed where connect expects
		// one.
		boolean connected = cli.connect(serv, androidContext, newContext );
		if(!connected) System.out.println("Server not connect");
	}
	
	public void onStart(SIINClient<String> cli, String ctx, JSONObject dev) {
		System.out.println(ctx);
		System.out.println("onStart device");
	}
	
	public void onStop(SIINClient<String> cli, String ctx, JSONObject dev) {
		System.out.println(ctx);
		System.out.println("onStop device");
	}
	
	public void onGetTime(SIINClient<String> cli, String ctx, JSONObject dev, Date date) {
		System.out.println(ctx);
		System.out.println("onGetTime - "+date);
	}
	
	public void onSetTime(SIINClient<String> cli, String ctx, JSONObject dev, int timediff) {
		System.out.println(ctx);
		System.out.println("onSetTime - diff: "+timediff);
	}
	
	public void onSendUser(SIINClient<String> cli, String ctx, JSONObject dev, JSONObject user, JSONObject res, int pos, int total) {
		System.out.println(ctx);
		System.out.println("onSendUser");
	}
	
	public void onGetBio(SIINClient<String> cli, String ctx, JSONObject dev, JSONObject userBios, int pos, int total) {
		System.out.println(ctx);
		System.out.println("onGetBio");
	}
	
	public void onEvents(SIINClient<String> cli, String ctx, JSONObject dev, JSONArray offs) {
		System.out.println(ctx);
		System.out.println("onEvent");
	}
	
	public void onFinalize(SIINClient<String> cli, String ctx, JSONObject dev, boolean online, JSONArray users, JSONArray res) {
		System.out.println(ctx);
		System.out.println("onFinalize - "+online);
	}
	
	public void onResponse(SIINClient<String> cli, String ctx, String[] params) {
		JSONArray   jresp = null;
		JSONParser  parser = new JSONParser();

		String rsp = Util.getValueFromArgs(params, "onResponse");
		if(rsp == null) return;

		try {
			jresp = (JSONArray)parser.parse(rsp);
		} catch(ParseException pe) { 
			System.err.println("JSON invalido: -->"+rsp+"<--"); 
		}
		

		// The method name is read from the same argument list to choose which responses to print.
		// A response whose JSON does not parse still reaches this point with jresp null.
		if(Util.getValueFromArgs(params, "method").equals("getDBDevices")) {
			System.out.println("ActivityDevices: ");
			if(jresp != null) System.out.println(jresp.toString());
		}

		System.out.println(ctx);
	}
	
	public void onStart(SIINClient<String> cli, String ctx) {
		System.out.println(ctx);
		System.out.println(" onStart ");
		cli.getDBDevices();
	}
	
	public void onStop(SIINClient<String> cli, String ctx){
		System.out.println(ctx);
		System.out.println(" onStop ");
	}
	
	public void onFail(SIINClient<String> cli, String ctx, String msg){
		System.out.println(ctx);
		System.out.println("Fail: "+msg);
	}

	public void onSynchronized(SIINClient<String> cli, String ctx){
		System.out.println(ctx);
		System.out.println(" synchronized ");
	}

	public void onEnable(SIINClient<String> cli, String ctx, String c) {
		System.out.println(ctx);
		// A key shorter than 10 characters, or no key at all, is treated as the module not being
		// enabled.
		if(c == null || c.length() < 10) {
			System.out.println("modulo não habilitado.");
			return;
		}

		System.out.println("modulo habilitado: "+c);
		if(clientTunnel != null) {
			return;
		}
		System.out.println("conecta tunnel...");
		SIINClient<String> tncli = new SIINClient<String>(this, "tunnel");
		tncli.connectTunnel();
		clientTunnel = tncli;
	}
	
	public void onMessage(SIINClient<String> cli, String ctx, int level, String msg, int code) {
		String txt = ctx+"|"+Verbosity.getLevel(level) +"|"+code+"| "+msg;
		System.out.println(txt);
	}

    public void onConnect(SIINClient<String> cli, String ctx, TunnelPeer<String> peer) {
		String ip = peer.getIP();
        // Only connections to a local peer start the SIIN loop; tunnel connections just wait for
        // messages.
        if(ip.indexOf("127.0.0.1") >= 0) {
            System.out.println("startSIINLoop - "+ctx);
		    cli.startSIINLoop();
        }
    }
	
	public void onClose(SIINClient<String> cli, String ctx, TunnelPeer<String> peer) {
		System.out.println("conecta local...");
		// Each close opens a new local client on the stored port, including the close of a tunnel
		// or local connection.
		SIINClient<String> client = new SIINClient<String>(this, "local");
		client.connect(port);
	}

	/** 
	 * Método necessário para executar chamadas da classe Producer
	 */
	public void onMessage(Producer prod, int verbosityLevel, String msg, int code) {
		// Messages at DEBUG level or a numerically higher level are dropped; lower levels are
		// printed with the producer's class name.
		if(verbosityLevel >= Verbosity.DEBUG) return;
		String klass = prod.getClass().getName();
		String txt = klass+"|"+Verbosity.getLevel(verbosityLevel) +"|"+code+"| "+msg;
		System.out.println(txt);
	}
	
	/** 
	 * Método necessário para executar chamadas da classe Producer
	 */
	public void onMessage(Producer prod, int verbosityLevel, String msg) {
		onMessage(prod, verbosityLevel, msg, 0);
	}

    public static final void main(String[] args) throws InterruptedException, NumberFormatException {
		if(args.length < 1) {
			System.err.println("\nUso:");
			System.err.println("\tjava SIINMonitor <CHAVE> <TUNNEL HOST> <TUNNEL PORT>");
			System.err.println("\nExemplo:");
			System.err.println("\tjava SIINMonitor chave 203.0.113.10 80\n");
			System.exit(1);
		}

		SIINMonitor sm = new SIINMonitor(args);
		SIINClient<String> sc = new SIINClient<String>(sm, args[0]);
		
		// With host and port given, they are also stored in SIINServer's static fields so the
		// no-argument connectTunnel uses them later, for example in onEnable.
		if(args.length > 2) {
			System.err.println("connect "+args[1]+":"+args[2]);
			SIINServer.tunnelHost = args[1];
			SIINServer.tunnelPort = Integer.parseInt(args[2]);
			sc.connectTunnel(args[1], Integer.parseInt(args[2]));
		}
		else {
			System.err.println("connect default");
			sc.connectTunnel();
		}

		// Connections are handled by callbacks, so the main thread only sleeps to keep the process
		// alive.
		while(true) {
			Thread.sleep(1000);
		}
    }
}
