/*
 * Client end of a SIIN link: it opens a connection through Peer.connect, keeps the TunnelPeer
 * handed to onConnect, and from then on sends commands to the other side as flat string arrays
 * such as {"method", name, type, value, ...}. Every command method returns without sending
 * anything while peer is still null, so commands only take effect after onConnect has run.
 * Incoming messages enter through onMessage, which routes server lists, method responses and
 * broadcasts to the ClientListener. handleBroadcast and handleMessage check that the required keys
 * are present before they call the typed callbacks. connect(JSONObject, ...) either asks the
 * tunnel to match a server id or opens a direct connection to one of the server's addresses.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.IfaceJSONIter;
import com.pritadex.utils.Peer;
import com.pritadex.utils.Producer;
import com.pritadex.utils.TunnelClientListener;
import com.pritadex.utils.TunnelPeer;
import com.pritadex.utils.TunnelServer;
import com.pritadex.utils.Util;
import com.pritadex.utils.Verbosity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Generic over the context type T, which is passed back unchanged in every listener callback so
 * one listener can tell several clients apart.
 */
public class SIINClient<T> extends Producer implements TunnelClientListener<T> {

	/**
	 * Passed as the timeout argument of every Peer.connect call made by this class.
	 */
	public static final long    timeout = 0;
	/**
	 * The same listener is also given to the Producer superclass, so sendMessage output and the
	 * typed SIIN callbacks reach one object.
	 */
	protected final ClientListener<T>   clientListener;

	protected JSONObject  profile = null;
	/**
	 * Stays null until onConnect stores the live peer; each command method checks it first and
	 * returns silently if it is null.
	 */
	protected TunnelPeer<T> peer = null;
	protected String chave = "";
	protected String id = "";
    /**
     * Context reported in callbacks from onMessage and its handlers; connect(JSONObject, ...)
     * replaces it with its ctx argument before a direct connection.
     */
    protected T client;

	public SIINClient(ClientListener<T> sl, T ctx) {
		super(sl);
		this.clientListener = sl;
        this.client = ctx;
	}

	public void connectTunnel() {
        connectTunnel(SIINServer.tunnelHost, SIINServer.tunnelPort);
    }

    public void connectTunnel(String host, int port) {
		Peer.connect(client, this, host , port, timeout);
	}

	/**
	 * Returns false for a null server or no peer yet, for missing "access"/"info" keys or
	 * incomplete info, for a bad port, or when no usable server address is found. Returns true
	 * once a tunnel match request is sent or a direct connection is started.
	 */
	public boolean connect(JSONObject server, Object androidContext, T ctx) {
		if((server == null) || (peer == null) || 
			!server.containsKey("access") || 
			!server.containsKey("info")) return false;

		// Shared visitor for both interface lists: pars[0] is the destination array and count[0]
		// is the next free slot. The arrays are sized to the number of interfaces, so slots left
		// after skipped entries stay null.
		IfaceJSONIter iter = new IfaceJSONIter() {

			// Empty strings, loopback and the wildcard address are not usable peer addresses, so
			// those interfaces are skipped.
			private boolean isValidIP(String ip) {
				String[] ignore = new String[]{"",  "127.0.0.1", "0.0.0.0"};
				for(String i: ignore)
					if(ip.equals(i)) return false;

				return true;
			}

			public int perform(JSONObject iface, Object[] pars, int[] count) {
				String[] ips = (String[])pars[0];

				if(!iface.containsKey("ip")) return 0;
				String ip = iface.get("ip").toString();

				if(!isValidIP(ip)) return 0;
				ips[count[0]] = ip;
				count[0]++;
				return 0;
			}
		};

		String access = server.get("access").toString();
		JSONObject info = (JSONObject)server.get("info");

		String keys[] = {"id", "port", "ifaces"};
		for(String k: keys) {
			if(!info.containsKey(k)) {
				sendMessage(Verbosity.WARN, "info SIINServer incompleta - key: "+k);
				return false;
			}
		}

		String id = info.get("id").toString();
		int port = SIINServer.localPort;

		// In tunnel mode no socket is opened here; the tunnel is asked to pair this peer with the
		// server id, and the interface list is not used.
		if(access.equals("tunnel")) {
			//connect tunnel
			String[] msg = new String[]{ "match", id } ;
			peer.send(msg);
			return true;
		}

		// connect local
		try {
			// A port that is not an integer aborts a local connect. For a tunnel connect this
			// value is never read.
			port = Integer.parseInt(info.get("port").toString());
		} catch(NumberFormatException nfe) {
			sendMessage(Verbosity.WARN, "porta do modulo não informada...");
			return false;
		}

		JSONObject self = Util.getInfo(androidContext);
		JSONArray   self_ifaces = (JSONArray )self.get("ifaces");
		String[] self_ips = new String[self_ifaces.size()];

		JSONArray   serv_ifaces = (JSONArray )info.get("ifaces");
		String[] serv_ips = new String[serv_ifaces.size()];

		int c[] = {0};
		Util.jsonIter(self_ifaces, iter, new Object[]{self_ips}, c);
		// The counter is reset so the server's addresses start at slot 0 of serv_ips rather than
		// after this host's addresses.
		c[0] = 0;
		Util.jsonIter(serv_ifaces, iter, new Object[]{serv_ips}, c);

		String ip = null;
		for(String serv_ip: serv_ips) {
			if(serv_ip == null) continue;
			ip = serv_ip;
			for(String self_ip: self_ips) {
				if((self_ip != null) && self_ip.equals(serv_ip)) {
					return false;
				}
			}
		}
		if(ip == null) return false;

        // The context is replaced before connecting, so later callbacks for this client carry the
        // new context.
        client = ctx;
		Peer.connect(ctx, this, ip , port, timeout);

		return true;
	}

    
    /**
     * Direct connection to a module on this machine, using the stored context.
     */
    public void connect(int port) {
		Peer.connect(client, this, "127.0.0.1" , port, timeout);
    }

    
	public void  startSIINLoop() {
		if(peer == null) return;
		String[] cmd = new String[]{ "method", "startSIINLoop" };
		// A negative return from send is reported at ERROR level; stopSIINLoop does not check its
		// result.
		int r = peer.send(cmd);
		if(r < 0) sendMessage(Verbosity.ERROR, "startSIINLoop error: "+r);
	}

	public void stopSIINLoop() {
		if(peer == null) return;
		String[] cmd = new String[]{ "method", "stopSIINLoop" };
		peer.send(cmd);
	}

   public void call (String[] args) {
		if(peer == null) return;
		
	}
   
	public void startAllDevices() {
		if(peer == null) return;
	}

	public void stopAllDevices() {
		if(peer == null) return;

	}

	/**
	 * Arguments travel as type/value pairs after the method name, e.g. nro "12" gives
	 * {"method","getDBUsers","String","12"}.
	 */
	public void getDBUsers(String nro) {
		if(peer == null) return;
		
		String[] cmd = new String[]{ "method", "getDBUsers", 
											 "String", nro };
		peer.send(cmd);
	}

	public void getDBEvents(String nro, int limit) {
		if(peer == null) return;

	}

	public void getDBDevices() {
		if(peer == null) return;
		
		String[] cmd = new String[]{ "method", "getDBDevices" };
		peer.send(cmd);
	}

	public void getDBPendingUsers(String codigo) {
		if(peer == null) return;

	}

	/**
	 * Integers are sent as text, e.g. codigo 3 and startNsr 100 give
	 * {"method","startDevice","int","3","int","100"}.
	 */
	public void startDevice(int codigo, int startNsr) {
		if(peer == null) return;

		String[] cmd = new String[]{ "method", "startDevice", 
											 "int", codigo+"" , 
											 "int", startNsr+"" };
		peer.send(cmd);
	}

	public void stopDevice(int codigo) {
		if(peer == null) return;
		
		String[] cmd = new String[]{ "method", "stopDevice", 
											 "int", codigo+""  };
		peer.send(cmd);
	}
	
	public void getDeviceUsers(String codigo) {
		if(peer == null) return;
		
		String[] cmd = new String[]{ "method", "getDeviceUsers", 
											 "String", codigo };
		peer.send(cmd);
	}

	public void setVerbosity(int level) {
		if(peer == null) return;

		String[] cmd = new String[]{ "method", "setVerbosity", 
											 "int", level+"" };
		peer.send(cmd);
	}

	/* TunnelClientListener methods */
	public void onConnect(T ctx, TunnelPeer<T> p) {
	    // Storing the peer is what enables all the command methods, so it has to happen before the
	    // listener is notified.
	    peer = p;

		// Identifies this observer to the other side under the key "CHAVE"; ctx.toString()
		// supplies the value, so T must render the intended key.
		String[] args = new String[]{ "CHAVE", ctx.toString() };
		peer.sendObserverInfo(args);
        clientListener.onConnect(this, ctx, peer);
	}

	public void onClose(T ctx, TunnelPeer<T> p) {
		clientListener.onClose(this, ctx, p);
	}

	/**
	 * Checks run in a fixed order: a "servers" payload goes to onAvailable, then an "onResponse"
	 * key to onResponse, then a "broadcast" event is handled. Anything else is reported as
	 * unhandled.
	 */
	public void onMessage(T ctx, TunnelServer<T> ts, TunnelPeer<T> peer, String[] msg) {
		JSONArray  jservers = (JSONArray)Util.getJSONFromArgs(msg, "servers");
		if(jservers != null) {
			clientListener.onAvailable(this, client, jservers);
			return;
		}

		String response = Util.getValueFromArgs(msg, "onResponse");
		if(response != null) {
			clientListener.onResponse(this, client, msg);
			return;
		}

		String event = Util.getValueFromArgs(msg, "broadcast");
		if(event == null) {
			clientListener.onMessage(this, client, Verbosity.WARN, "Mensagem nao tratada...");
			return;
		}
		
		// An "onMessage" broadcast is logged through handleMessage and then still passes through
		// handleBroadcast, which has no branch for it.
		if(event.equals("onMessage")) { 
			handleMessage(msg);
		} 
		handleBroadcast(event , msg);
	}

	protected boolean handleBroadcast(String ev, String[] msg) {
		// Each row is an event name followed by the keys it requires. Rows with only a name, like
		// "onStart", need no keys. Events not listed here, such as "onGetBio", are not
		// pre-checked.
		String[][] keys = new String[][]{
			new String[] { "onStart" },
			new String[] { "onStop"  },
			new String[] { "onGetTime"  , "date" },
			new String[] { "onSetTime", "timediff"  },
			new String[] { "onSendUser", "user", "result", "pos", "total"  },
			new String[] { "onEvents", "offs"  },
			new String[] { "onFinalize", "online", "users", "result"  },
			new String[] { "onEnable", "key" },
			new String[] { "onFail", "message" },
			new String[] { "onSynchronized" },
			new String[] { "onProgress", "progressTotal", "progressPos", "notify" }
		};

		for(String[] e: keys) {
			// Only the row for this event with at least one required key is checked. For
			// "onSendUser" len is 4 and pars becomes {user, result, pos, total}.
			if(e.length < 2 || !e[0].equals(ev)) continue;

			int len = e.length - 1;
			String[] pars = new String[len];
			System.arraycopy(e, 1, pars, 0, len);

			if(!Util.checkKeysInArgs(msg, pars)) {
				clientListener.onMessage(this, client, Verbosity.ERROR, "Faltam parametros: "+ev);
				return false;
			}
		}

		// A "device" payload decides which overload of onStart/onStop is called and whether the
		// device-specific events below are handled at all.
		JSONObject jdev = (JSONObject)Util.getJSONFromArgs(msg, "device");

		if(ev.equals("onStart")) {
			if(jdev == null) clientListener.onStart(this, client);
			else clientListener.onStart(this, client, jdev);
		} 
		else if(ev.equals("onStop")) {
			if(jdev == null) clientListener.onStop(this, client);
			else clientListener.onStop(this, client, jdev);
		} 
		else if(ev.equals("onEnable")) {
			String key = Util.getValueFromArgs(msg, "key");
			clientListener.onEnable(this, client, key);
		} 
		else if(ev.equals("onFail")) {
			String message = Util.getValueFromArgs(msg, "message");
			clientListener.onFail(this, client, message);
		} 
		else if(ev.equals("onSynchronized")) {
			clientListener.onSynchronized(this, client);
		} 
		else if(ev.equals("onProgress")) {
			// A non-numeric progress value throws NumberFormatException out of this method,
			// because nothing catches it here.
			int progressTotal = Integer.parseInt(Util.getValueFromArgs(msg, "progressTotal"));
			int progressPos  = Integer.parseInt(Util.getValueFromArgs(msg, "progressPos"));
			String notify  = Util.getValueFromArgs(msg, "notify");
			clientListener.onProgress(this, client, progressTotal, progressPos, notify);
		}

		// Every event from here on concerns a specific device, so without "device" they are
		// treated as handled and return true.
		if(jdev == null) return true;

		if(ev.equals("onGetTime")) {	
			String strdt = Util.getValueFromArgs(msg, "date");
			// The date must match the pattern year-month-day hours:minutes:seconds; a parse
			// failure is reported and false is returned.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date dt = null;
			try {
				dt = fmt.parse(strdt);
			} catch(ParseException pe) {
				clientListener.onMessage(this, client, Verbosity.ERROR, ev+" - data invalida: "+strdt);
				return false;
			}
			clientListener.onGetTime(this, client, jdev, dt);
		} 
		else if(ev.equals("onSetTime")) {	
			int diff = Util.getIntFromArgs(msg, "timediff");
			clientListener.onSetTime(this, client, jdev, diff);
		} 
		else if(ev.equals("onSendUser")) {	
			JSONObject juser = (JSONObject)Util.getJSONFromArgs(msg, "user");
			JSONObject jres  = (JSONObject)Util.getJSONFromArgs(msg, "result");
			int total = Util.getIntFromArgs(msg, "total");
			int pos   = Util.getIntFromArgs(msg, "pos");
			if(juser == null || jres == null) {
				clientListener.onMessage(this, client, Verbosity.ERROR, ev+": JSON invalido.");
				return false;
			}
			clientListener.onSendUser(this, client, jdev, juser, jres, pos, total);
		} 
		else if(ev.equals("onGetBio")) {	
			JSONObject juserBios = (JSONObject)Util.getJSONFromArgs(msg, "userBios");
			int total = Util.getIntFromArgs(msg, "total");
			int pos   = Util.getIntFromArgs(msg, "pos");
			if(juserBios == null) {
				clientListener.onMessage(this, client, Verbosity.ERROR, ev+": JSON invalido.");
				return false;
			}
			clientListener.onGetBio(this, client, jdev, juserBios, pos, total);
		} 
		else if(ev.equals("onEvents")) {	
			JSONArray  joffs = (JSONArray)Util.getJSONFromArgs(msg, "offs");
			if(joffs == null) {
				clientListener.onMessage(this, client, Verbosity.ERROR, ev+": JSON invalido.");
				return false;
			}
			clientListener.onEvents(this, client, jdev, joffs);
		}
		else if(ev.equals("onFinalize")) {	
			String on  = Util.getValueFromArgs(msg, "online");
			JSONArray  jusers  = (JSONArray)Util.getJSONFromArgs(msg, "users");
			JSONArray  jres  = (JSONArray)Util.getJSONFromArgs(msg, "result");
			boolean online = true;
			// Only the exact text "false" marks the device offline; any other value counts as
			// online.
			if(on.equals("false")) online = false;

			if(jusers == null || jres == null) {
				clientListener.onMessage(this, client, Verbosity.ERROR, ev+": JSON invalido.");
				return false;
			}
			clientListener.onFinalize(this, client, jdev, online, jusers, jres);
		}
		return true;
	}

	/**
	 * Turns a remote log message into a listener call. All four keys must be present and "code"
	 * must parse as an integer, otherwise a WARN is emitted and false is returned.
	 */
	protected boolean handleMessage(String[] msg) {
		String[] keys = new String[]{ "class", "verbosity", "message" , "code" };

		if(!Util.checkKeysInArgs(msg, keys)) {
			clientListener.onMessage(this, client, Verbosity.WARN, "Mensagem inconsistente: 'onMessage'");
			return false;
		}

		String klass = Util.getValueFromArgs(msg, "class");
		// The sender class is prefixed to the text, e.g. class "Dev" and message "ok" give
		// "Dev|ok".
		String content = klass+"|"+Util.getValueFromArgs(msg, "message");

		int level = Verbosity.getLevel(Util.getValueFromArgs(msg, "verbosity"));
		int code = 0;
		try {
			code = Integer.parseInt(Util.getValueFromArgs(msg, "code"));
		} catch(NumberFormatException nfe) {
			clientListener.onMessage(this, client, Verbosity.WARN, "Mensagem inconsistente: code not a number.");
			return false;
		}
		
		clientListener.onMessage(this, client, level, content, code);
		return true;
	}
}
