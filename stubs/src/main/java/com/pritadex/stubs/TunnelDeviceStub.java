/*
 * Stand-in for the tunnel device service: the process on the device port (dev_port, 7000 by default) that
 * TunnelDevice reaches through TunnelNative.sendRecv, one pack in and one pack out, framing of utils/Tunnel.java.
 * It lists its models (getModels) and answers the methods TunnelDevice sends with a DeviceStub per "nro".
 * Start: java -cp "target/classes:target/lib/*" com.pritadex.stubs.TunnelDeviceStub <port> [modelo ...]
 */
package com.pritadex.stubs;

import com.pritadex.utils.Util;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TunnelDeviceStub extends TcpDeviceStub {

	protected final String[] models;
	protected final Map<String, DeviceStub> devices = new ConcurrentHashMap<>();

	public TunnelDeviceStub(ServerSocket ss, String[] models) {
		super(ss);
		this.models = models;
	}

	protected void serve(Socket s) {
		try (s) {
			while (true)
				s.getOutputStream().write(Ifdevice4jStub.pack(answer(Ifdevice4jStub.readPack(s.getInputStream()))));
		}
		catch (IOException ioe) {
			// conexao fechada
		}
	}

	protected String[] answer(String[] pack) {
		String method = Util.getValueFromArgs(pack, "method");
		if ("getModels".equals(method))
			return models;
		DeviceStub dev = devices.computeIfAbsent(String.valueOf(Util.getValueFromArgs(pack, "nro")), n -> new DeviceStub(null));
		JSONArray users = (JSONArray) Util.getJSONFromArgs(pack, "users");
		JSONArray res;
		switch (String.valueOf(method)) {
		case "getInfo":
			return new String[] {"info", dev.getInfo().toJSONString()};
		case "getTime":
			return new String[] {"unixtime", dev.getTime() +""};
		case "setTime":
			dev.setTime(Util.getIntFromArgs(pack, "timediff"));
			return new String[] {"return", "0"};
		case "getEvents":
			res = dev.getEvents(Util.getIntFromArgs(pack, "currentNSR"));
			Object nsr = res.isEmpty() ? 0 : ((JSONObject) res.get(res.size() - 1)).get("nsr");
			return new String[] {"offs", res.toJSONString(), "nsr", nsr +""};
		case "getUsers":
			return new String[] {"users", dev.getUsers().toJSONString()};
		case "sendUsers":
		case "sendBio":
			if (users == null)
				break;
			res = method.equals("sendUsers") ? dev.sendUsers(users) : dev.sendBio(users);
			int ok = 0;
			for (Object r : res)
				if (((JSONObject) r).get("cod_error").equals(0))
					ok++;
			return new String[] {"result", res.toJSONString(), "return", ok +""};
		case "getBio":
			if (users == null)
				break;
			res = dev.getBio(users);
			return new String[] {"users", res.toJSONString(), "return", res.size() +""};
		}
		return new String[] {"return", "-1", "msg", "Comando invalido: "+ method};
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("\nUso:\n\tjava com.pritadex.stubs.TunnelDeviceStub <PORT> [modelo ...]\n");
			System.exit(1);
		}
		String[] models = args.length > 1 ? java.util.Arrays.copyOfRange(args, 1, args.length) : new String[] {"Dimep"};
		new TunnelDeviceStub(new ServerSocket(Integer.parseInt(args[0])), models).run();
	}
}
