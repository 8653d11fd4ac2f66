/*
 * Runs one shared local server that relays device and SIIN events to peers over a tunnel, and
 * relays requests from those peers back to the engine or SIIN. The static start method builds the
 * database, engine, SIIN and a Tunnel, hands them to init, and then runs the instance on its own
 * thread. run opens a local port, starts the tunnel, and keeps reconnecting to the tunnel host
 * until stop clears the shared alive flag. Every callback becomes a flat key/value string array
 * that is broadcast through the tunnel.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.ConcurrentListener;
import com.pritadex.utils.Peer;
import com.pritadex.utils.Producer;
import com.pritadex.utils.Tunnel;
import com.pritadex.utils.TunnelListener;
import com.pritadex.utils.TunnelPeer;
import com.pritadex.utils.TunnelServer;
import com.pritadex.utils.Util;
import com.pritadex.utils.Verbosity;

import java.io.IOException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SIINServer extends Producer
	implements Runnable, DeviceListener, SIINListener, TunnelListener<String>, ConcurrentListener<TunnelPeer<String>>  {

	/**
	 * Default local port; init replaces it when a non-zero local_port argument is given, and run
	 * may move it to the next free port.
	 */
	public static final int LOCAL_PORT = 7000;
	
	/**
	 * Singleton created by getInstance; the static start methods read it directly after calling
	 * getInstance.
	 */
	public static SIINServer server = null;
	/**
	 * Default tunnel host; init replaces it with the tunnel_host argument when one is present.
	 */
	public static String tunnelHost = "203.0.113.10";
	public static int tunnelPort = Tunnel.PORT;
	public static int localPort = SIINServer.LOCAL_PORT;

	/**
	 * Components shared through static fields; start creates them, and init stores them again
	 * together with the tunnel and the listener.
	 */
	protected static IfpontoDB idb = null;
	protected static SIIN siin = null;
	protected static VirtualEngine engine;
    protected static TunnelServer<String> tunnel;

	protected static ServerListener serverListener;
	
	/**
	 * Messages whose level is numerically greater than this value are dropped in onMessage.
	 */
	public static int verbosity = Verbosity.INFO;
	/**
	 * Key from the most recent onEnable; null means the module was reported as not enabled.
	 */
	protected String siin_key = null;
	
	/**
	 * Set by onConnect and cleared by onClose; run's inner wait loop ends as soon as this becomes
	 * false.
	 */
	protected boolean tunnel_alive = false;
	/**
	 * Set by run once the port is open and cleared by stop; both of run's loops check it.
	 */
	protected static boolean alive = false;

	/**
	 * The arguments matter only on the first call; later calls return the existing instance
	 * whatever is passed.
	 */
	public static SIINServer getInstance(long[] ctx, String[] args) {
		if (server != null) {
			return server;
		}
		server = new SIINServer(ctx, args);
		return server;
	}
	
	private SIINServer(long[] ctx, String[] args) {
		super(ctx, args);
	}
	
	/**
	 * Must run before the server thread starts, because run uses tunnel and serverListener. A null
	 * args keeps every default, and a port argument of 0 also leaves that port unchanged.
	 */
	public void init(String[] args, TunnelServer<String> t, VirtualEngine e, SIIN s, ServerListener sl) {
		serverListener = sl;
		tunnel = t;
		engine = e;
		siin = s;
		if (args == null) {
			return;
		}
		if (Util.getValueFromArgs(args, "VERBOSITY") != null) {
			verbosity = Util.getIntFromArgs(args, "VERBOSITY");
		}
		if (Util.getValueFromArgs(args, "tunnel_host") != null) {
			tunnelHost = Util.getValueFromArgs(args, "tunnel_host");
		}
		if (Util.getIntFromArgs(args, "tunnel_port") != 0) {
			tunnelPort = Util.getIntFromArgs(args, "tunnel_port");
		}
		if (Util.getIntFromArgs(args, "local_port") != 0) {
			localPort = Util.getIntFromArgs(args, "local_port");
		}
	}
	
	//////////////////////////// OBSERVERS /////////////////////////////////

	//////////////////////////// Producer /////////////////////////////////
	
	@Override
	public void onMessage(Producer prod, int vl, String msg, int code) {
		// A higher number means a more detailed level. For example, with verbosity at INFO, any
		// message whose level is numerically above INFO is ignored.
		if (vl > this.verbosity) {
			return;
		}
		String klass = prod.getClass().getName();
		String level = Verbosity.getLevel(vl);
		// Keys and values alternate, the same layout that every broadcast in this class uses.
		String[] pack = {"broadcast", "onMessage", "class", klass, "verbosity", level, "message", msg, "code", ""+code };
		String txt = klass+"|"+level+"|"+code+"| "+msg;
		
		// The message is broadcast to tunnel peers in every case; only the local copy depends on
		// whether a native context exists.
		broadcast(pack);
		if (native_context != null) {
			messageC(native_context, pack, null);
		} else {
			System.err.println("(stderr) "+txt);
		}
	}
	@Override
	public void onMessage(Producer prod, int verbosityLevel, String msg) {
		this.onMessage(prod, verbosityLevel, msg, 0);
	}
	
	//////////////////////////// Device /////////////////////////////////

	protected JSONObject cleanJSONDevice(JSONObject jdev) {
		// Works on a clone so the caller's device object is untouched. It removes every
		// configuration parameter key and the status before the object is broadcast.
		HashMap<String, String> pars = IFPONTO_config.getParams();
		JSONObject j = (JSONObject)jdev.clone();
		for(Object key: pars.keySet()) {
			j.remove(key);
		}
		j.remove("status");
		return j;
	}
	
	@Override
	public void onStart(JSONObject jdev) {
		JSONObject dev = cleanJSONDevice(jdev);
		broadcast(new String[]{"broadcast", "onStart", "device", dev.toString()});
	}

	@Override
	public void onStop(JSONObject jdev) {
		JSONObject dev = cleanJSONDevice(jdev);
		broadcast(new String[]{"broadcast", "onStop", "device", dev.toString()});
	}
	
	@Override
	public void onGetTime(JSONObject jdev, Date date) {
		JSONObject dev = cleanJSONDevice(jdev);
		// The device is cleaned before the null check, but a null date broadcasts nothing. The
		// date is formatted in the JVM's default time zone.
		if (date == null) {
			return;
		}
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dt = fmt.format(date);
		
		String[] msg = {"broadcast", "onGetTime", "device", dev.toString(), "date", dt};
		broadcast(msg);
	}

	@Override
	public void onSetTime(JSONObject jdev, int timediff) {
		JSONObject dev = cleanJSONDevice(jdev);

		String[] msg = {"broadcast", "onSetTime", "device", dev.toString(), "timediff", timediff+""};
		broadcast(msg);
	}

	@Override
	public void onSendUser(JSONObject jdev, JSONObject juser, JSONObject jres, int pos, int total) {
		JSONObject dev = cleanJSONDevice(jdev);
		
		// A null user or result stays as a null element in the broadcast array.
		String user = null;
		String res = null;
		
		if (juser != null) {
			user = juser.toString();
		}
		if (jres != null) {
			res = jres.toString();
		}
		String[] msg = {"broadcast", "onSendUser", "device", dev.toString(), "user", user, "result", res, "pos", pos+"", "total", total+""};
		broadcast(msg);
	}

	@Override
	public void onGetBio(JSONObject jdev, JSONObject juserBios, int pos, int total) {
		JSONObject dev = cleanJSONDevice(jdev);
		
		String userBios = null;
		
		if (juserBios != null) {
			userBios = juserBios.toString();
		}
		String[] msg = {"broadcast", "onGetBio", "device", dev.toString(), "userBios", userBios, "pos", pos+"", "total", total+""};
		broadcast(msg);
	}

	@Override
	public void onEvents(JSONObject jdev, JSONArray offs) {
		JSONObject dev = cleanJSONDevice(jdev);
		if (offs == null) {
			return;
		}
		String[] msg = {"broadcast", "onEvents", "device", dev.toString(), "offs", offs.toString()};
		broadcast(msg);
	}

	@Override
	public void onFinalize(JSONObject jdev, boolean online, JSONArray jusers, JSONArray jres) {
		JSONObject dev = cleanJSONDevice(jdev);

		String users = null;
		String res = null;
		
		if (jusers != null) {
			users = jusers.toString();
		}
		if (jres != null) {
			res = jres.toString();
		}
		String[] msg = {"broadcast", "onFinalize", "device", dev.toString(), "online", online+"", "users", users, "result", res};
		broadcast(msg);
	}
	
	//////////////////////////// SIIN /////////////////////////////////

	@Override
	public void onStart() {
		broadcast(new String[]{"broadcast", "onStart"});
	}
	
	@Override
	public void onStop() {
		// All devices are stopped before the stop is announced.
		this.engine.stopAllDevices();
		broadcast(new String[]{"broadcast", "onStop"});
	}
	
	@Override
	public void onSynchronized() {
		broadcast(new String[]{"broadcast", "onSynchronized"});
	}

	@Override
	public void onProgress(int progressTotal, int progressPos, String notify) {
		broadcast(new String[]{"broadcast", "onProgress", "progressTotal", Integer.toString(progressTotal), "progressPos", Integer.toString(progressPos), "notify", notify});
	}
	
	@Override
	public void onFail(String msg) {
		broadcast(new String[]{"broadcast", "onFail", "message", msg});
	}

	@Override
	public void onEnable(String key) {
		this.siin_key = key;
		// The key is broadcast even when it is null; the fatal message follows only in that case.
		broadcast(new String[]{"broadcast", "onEnable", "key", key});
		if (key == null) {
			this.sendMessage(Verbosity.FATAL, "Modulo nao habilitado.");
		}
	}
	
	@Override
	public void onIdle() {
		// initDevices returns how many devices were set up. Zero logs that none are linked. A
		// positive count starts them all, but only when there is no Android context. A negative
		// count does nothing.
		JSONArray devs = this.engine.getDBDevices();
		if(devs == null) {
			return;
		}
		int n = this.engine.initDevices(devs);
		if (n == 0) {
			this.sendMessage(Verbosity.INFO, "Nenhum equipamento vinculado a este dispositivo.");
		} else if (n > 0 && Producer.androidContext == null) {
			this.sendMessage(Verbosity.DEBUG, "Start all devices.");
			this.engine.startAllDevices(this, this);
		}
	}

	//////////////////////////// TunnelListener /////////////////////////////////

	@Override
	public void onBroadcast(String _ctx, TunnelPeer<String> from, TunnelPeer<String> to, String[] pack) {
		// Forwards the broadcast pack unchanged to the target peer.
		to.send(pack);
	}

	@Override
	public void onConnect(String _ctx, TunnelPeer<String> peer) {
		// Marks the tunnel as up and notifies the listener. It then sends this server's info with
		// the port actually opened added into the nested info object.
		tunnel_alive = true;
		serverListener.onTunnelConnect();
		JSONObject jid = SIIN.getInfo("SIIN", IfpontoDB.config, Producer.androidContext);
		JSONObject jinfo = (JSONObject)jid.get("info");
		jinfo.put("port", localPort);
		peer.sendInfo(jid);
	}
	
	@Override
	public String onAccept(String _ctx, TunnelPeer<String> peer) {
		// The peer id is the current time in milliseconds, two spaces, a dash, two spaces and the
		// peer's IP address.
		String id = System.currentTimeMillis()+"  -  "+peer.getIP();
		return id;
	}

	@Override
	public void onClose(String _ctx, TunnelPeer<String> peer) {
		tunnel_alive = false;
		serverListener.onTunnelClose();
	}

	@Override
	public void onMessage(String _ctx, TunnelServer<String> ts, TunnelPeer<String> peer, String[] msg) {
		// A "match" key is a status notice rather than a request: an empty value means no
		// observers, and anything else means an observer joined. Neither case goes on to dispatch
		// a method.
		String info = Util.getValueFromArgs(msg, "match");
		if (info != null) {
			if (info.equals("")) {
				this.sendMessage(6, "No Observers...");
			} else {
				this.sendMessage(Verbosity.INFO, "Observer connected...");
				this.sendMessage(Verbosity.DEBUG, "Observer: "+ info.toString());
			}
			return;
		}
		String method = Util.getValueFromArgs(msg, "method");
		
		if(method == null) {
			// A message without a method is ignored silently when it has fewer than two elements;
			// otherwise each element is logged at WARN.
			if (msg.length < 2) {
				return;
			}
			this.sendMessage(Verbosity.WARN, "Solicitacao invalida - length: "+msg.length);
			for (String e: msg) {
				this.sendMessage(Verbosity.WARN, e);
			}
			return;
		}
		
		// handled by the engine
        String [] emeths = {"stopDevice", "getDBUsers"
        		, "getDBDevices", "getDeviceUsers"
        		};
		// Methods are matched in a fixed order: engine, then SIIN, then concurrent. A method in
		// none of the lists is ignored.
		for (String m: emeths) {
			if (m.equals(method)) {
				engine.call(peer, this, msg);
				return;
			}
		}
		
		String [] smeths = {"startSIINLoop", "stopSIINLoop"};
		for (String m: smeths) {
			if (m.equals(method)) {
				siin.call(peer, this, msg);
				return;
			}
		}
		
        // called as a thread (asynchronous)
        String [] lmeths = {"setVerbosity", "startDevice"};
		for (String m: lmeths) {
			if (m.equals(method)) {
				// The result comes back through onData or onFail on this listener.
				concurrentCall(peer, this, msg);
				return;
			}
		}
		
	}
	
	//////////////////////////// ConcurrentListener /////////////////////////////////

	@Override
	public void onData(TunnelPeer<String> peer, Producer prod, String[] in, String data) {
		// The reply is the original request with "onResponse" set to the data, sent only to the
		// peer that asked. A null data or peer sends nothing.
		if (data == null || peer == null) {
			return;
		}
		String[] msg = in;
		
		msg = Util.setValueInArgs(msg, "onResponse", data);
		
		peer.send(msg);
	}


	@Override
	public void onData(TunnelPeer<String> peer, Producer prod, String[] in, byte[] data) {
		if (data == null) {
			return;
		}
	}

	@Override
	public void onFail(TunnelPeer<String> peer, Producer prod, String[] in) {
		// The failure is logged on the producer that ran the call, not on this server.
		String meth = Util.getValueFromArgs(in, "method");
		if (meth == null) {
			prod.sendMessage(Verbosity.DEBUG, "Falha execucao: solicitacao invalida.");
		} else {
			prod.sendMessage(Verbosity.DEBUG, "Falha execucao: "+ meth);
		}
	}
	

	//////////////////////////// Methods /////////////////////////////////
	
	//////////////////////////// Running /////////////////////////////////
	
	@Override
	public void run() {
		// Tries ports from localPort upward, one second apart. For example, if 7000 fails,
		// onServerFail reports it and 7001 is tried next. The loop stops at 65535 or on interrupt.
		Socket sock = null;

        int port = localPort;
        boolean opened;
        
        // try successive ports until one can be opened
        do {
        	opened = tunnel.open(port);
        	if (opened) {
        		break;
        	}
        	serverListener.onServerFail("Falha - Porta: "+port);
        	port += 1;
            try {
	            Thread.sleep(1000);
            } catch(InterruptedException ie) {
                break;
            }
        } while (opened == false && port < 65535);
		
        if(opened==false) {
        	return;
        }
        // The port that opened is saved so that onConnect reports the real one.
        localPort = port;
        serverListener.onServerOpen(port);
		tunnel.start();
		alive = true;
        // reconnect to the tunnel host whenever the connection drops or times out
        do {
            // A failed connect still goes through the wait loop. With tunnel_alive false, that
            // loop ends after one 10-second sleep, so reconnects repeat about every 10 seconds.
            sock = Peer.connect("tunnel", this, tunnelHost, tunnelPort);
            if (sock == null) {
                serverListener.onTunnelFail("Falha - "+tunnelHost+":"+tunnelPort);
            }
            // The wait is counted in seconds: 5 × 60 = 300, so the socket is recycled at least
            // every five minutes, checked in 10-second steps.
            int timeout = 5*60;

            long start = System.currentTimeMillis();            
            do {
                try {
		            Thread.sleep(10000);
	            } catch(InterruptedException ie) {
	                this.sendMessage(Verbosity.WARN, ie.getMessage());
	                break;
	            }
	            
            } while(((System.currentTimeMillis() - start) / 1000) <= timeout && tunnel_alive == true && alive == true);
            // Closing the socket on every pass makes the next pass open a fresh connection.
            if (sock != null) {
                try {
                    sock.close();
                } catch(IOException ioe) {
                }
            }

		} while (alive == true);
		// The tunnel stops only after stop has cleared alive and the current wait has ended.
		tunnel.stop();        
	}
	
	public void startDevice(int codigo, int startNsr) {
		// This server serves as both listeners for the started device.
		engine.startDevice(codigo, this, this, startNsr);
	}
	
	////////////////////////// Server Methods /////////////////////////////////
	
	public String setVerbosity(int level) {
		this.verbosity = level;
		// Returns the name of the new level so it can go back to the caller.
		return Verbosity.getLevel(level);
	}
	
	////////////////////////// EXPOSE METHODS /////////////////////////////////
	
	protected int broadcast(String[] msg) {
		// Returns -1 until init has supplied a tunnel; otherwise it returns whatever the tunnel
		// broadcast returns.
		if (tunnel == null) {
			return -1;
		}
		return tunnel.broadcast(msg);

	}
	
	@SuppressWarnings("unused")
	public static final Object start(long[] ctx, String[] args) {
		// Uses a listener that only prints events and no Android context, then starts the SIIN
		// loop right away.
		ServerListener sl = new ServerListener() {};
		Object serv = SIINServer.start(ctx, null, sl, args);
		siin.startSIINLoop();
		return serv;
	}
	
	@SuppressWarnings("unused")
	public static final SIINServer start(long[] ctx, Object androidCtx, ServerListener sl, String[] args) {
        // A native library named in the arguments is loaded first; a load failure is only printed,
        // and startup continues.
        try {
        	String lib = Util.getValueFromArgs(args, "library");
        	if (lib != null) {
        		System.loadLibrary(lib);
        		Device.initC(null);
        	}
        } catch (UnsatisfiedLinkError ule) {
        	Verbosity.println(ule.getMessage());        
		}
        
        JSONArray jmodels = Device.getModels(args);
        
        Verbosity.println(jmodels.toString());
		// The order matters: the instance must exist before it is used as a listener, the database
		// must be initialised and opened before the engine and SIIN receive it, and init must run
		// before the thread starts.
		getInstance(ctx, args);
		
		server.setAndroidContext(androidCtx);
		
		idb = new IfpontoDB(args, server);
		idb.setAndroidContext(androidCtx);
		idb.init(args, server);
		idb.open(androidCtx, server);

		engine = Engine.getInstance(args, idb, server);

		siin = SIIN.getInstance(args, idb, server);
		siin.setAndroidContext(androidCtx);
		
	    TunnelServer<String> tn = new Tunnel<String>("LocalServer", server);

		server.init(args, tn, engine, siin, sl);

		Thread th = new Thread(server);
		th.start();
		
		return server;
	}
	
	@SuppressWarnings("unused")
	public static final void stop() {
		// Only clears the flag; run notices it on its next 10-second check, then closes the socket
		// and stops the tunnel.
		alive = false;
	}
	
	@SuppressWarnings("unused")
	public static final void main(String[] args) throws InterruptedException {
		// Sleeps forever so the process keeps running while the server thread works.
		SIINServer.start(null, args);
		
		while(true) {
			Thread.sleep(1000);
		}
	}
}
