/*
 * Device that carries out each operation by sending a flat key/value request to a process on the
 * local host. sendRecv puts the device's config pairs in front of the request, sends it to
 * dev_port, and keeps the reply. Each override then reads keys such as info, unixtime, result,
 * users, offs, return or nsr from that reply. No reply gives null, false or -1, and a missing JSON
 * field gives -2 or -1 depending on the method.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.Producer;
import com.pritadex.utils.TunnelClientListener;
import com.pritadex.utils.TunnelNative;
import com.pritadex.utils.TunnelPeer;
import com.pritadex.utils.TunnelServer;
import com.pritadex.utils.Util;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TunnelDevice<T> extends Device implements TunnelClientListener<T> {
	/**
	 * Last reply received, written by sendRecv and by onMessage.
	 */
	protected String[] response = null;
	
	public TunnelDevice(JSONObject c) {
		super(c);
		// Registers itself as its own observer.
		this.addObserver(this);
	}
	
	public static String[] getModels(Producer prod, String ip, int port) {
		// Sends only the method, with no config pairs, to the given host and port.
		String[] pack = {"method", "getModels"};
		return TunnelNative.sendRecv(ip, port+"", pack);
	}
	
	protected String[] sendRecv(String[] args) {
		String host = "127.0.0.1";
		String[] pack;
		// Reserves two slots for each config entry. Entries with a null value are skipped, which
		// leaves unused null slots at the end. For example, 3 entries with one null plus 2 args
		// allocate 8 slots, and 2 of them stay null.
		int pack_len = 2*config.size() + args.length;
		
		pack = new String[pack_len];
		
		int k = 0;
		for (Object key: config.keySet()) {
			if (config.get(key) == null) {
				continue;
			}
			pack[k++] = key.toString();
			pack[k++] = config.get(key).toString();
		}
		for (int i=0; i<args.length; i++) {
			pack[k++] = args[i];
		}
		// drop the unused slots left by skipped null config values
		String[] cleanedPack = Arrays.stream(pack).filter(Objects::nonNull).toArray(String[]::new);
		
		this.response = TunnelNative.sendRecv(host, this.dev_port+"", cleanedPack);
		return this.response;
	}
	
	@Override
	public void onMessage(T ctx, TunnelServer<T> ts, TunnelPeer<T> peer, String[] pack) {
		this.response = pack;
	}
	
	@Override
	public void getInfo(JSONObject c) {
		String[] resp = sendRecv(new String[] {"method", "getInfo"});
		if (resp == null) {
			return;
		}
		
		JSONObject info = (JSONObject) Util.getJSONFromArgs(resp, "info");
		if (info == null) {
			return;
		}
		for (Object key : info.keySet()) {
			c.put(key, info.get(key));
		}
		
	}
	
	@Override
	public Date getTime() {
		String[] resp = sendRecv(new String[] {"method", "getTime"});
		if(resp == null ) {
			return null;
		}
		// The reply gives seconds, which are converted to milliseconds for Date. For example, 60
		// becomes 60000.
		long unixtime = Util.getLongFromArgs(resp, "unixtime")* 1000l;
		Date dt = new Date();
		dt.setTime(unixtime);
		return dt;
	}
		
	@Override
	public boolean setTime(int diff) {
		// Any non-null reply counts as success.
		String[] resp = sendRecv(new String[] {"method", "setTime"});
		if(resp == null ) {
			return false;
		}
		return true;
	}

	/**
	 * Returns -1 when there is no reply, -2 when there is no result array, and otherwise the
	 * reply's "return" value. Results are appended to the caller's array rather than replacing it.
	 */
	public int sendGenericUsers(String meth, JSONArray usrs, JSONArray results) {
		String[] pack = {"method", meth, "users", usrs.toJSONString()};
		String[] resp = sendRecv(pack);
		if(resp == null ) {
			return -1;
		}
		
		JSONArray res = (JSONArray) Util.getJSONFromArgs(resp, "result");
		if(res == null ) {
			return -2;
		}
		
		// Append the per-user results
		JSONObject reg = null;
		for(Iterator<JSONObject> iter = res.iterator(); iter.hasNext();) {
			reg = iter.next();
			results.add(reg);
		}
		int r = Util.getIntFromArgs(resp, "return");
		
		return r;
	}
	
	@Override
	public int sendUsers(JSONArray usrs, JSONArray results) {
		return this.sendGenericUsers("sendUsers", usrs, results);
	}
	
	@Override
	public int sendBio(JSONArray usrs, JSONArray results) {
		return this.sendGenericUsers("sendBio", usrs, results);
	}

	@Override
	public JSONArray getUsers() {
		String[] pack = {"method", "getUsers"};
		String[] resp = sendRecv(pack);
		if(resp == null) {
			return null;
		}
		JSONArray users = (JSONArray)Util.getJSONFromArgs(resp, "users");
		if(users == null) {
			return null;
		}
		return users;
	}

	@Override
	public int getBio(JSONArray usrs) {
		// The caller's array is replaced by the returned users, but only once a valid users array
		// has arrived; on either error it is left untouched.
		String[] pack = {"method", "getBio", "users", usrs.toJSONString()};
		String[] resp = sendRecv(pack);
		if(resp == null ) {
			return -1;
		}
		
		JSONArray res = (JSONArray) Util.getJSONFromArgs(resp, "users");
		if(res == null ) {
			return -1;
		}
		
		// Replace users with the returned ones
		usrs.clear();
		JSONObject reg = null;
		for(Iterator<JSONObject> iter = res.iterator(); iter.hasNext();) {
			reg = iter.next();
			usrs.add(reg);
		}
				
		int r = Util.getIntFromArgs(resp, "return");
		
		return r;
	}

	@Override
	public int getEvents(JSONArray offs) {
		// Asks for events from currentNSR onward, appends them to offs, and returns the reply's
		// nsr.
		String[] pack = {"method", "getEvents", "currentNSR", currentNSR+""};
		String[] resp = sendRecv(pack);
		if(resp == null) {
			return -1;
		}
		JSONArray res = (JSONArray) Util.getJSONFromArgs(resp, "offs");
		if(res == null ) {
			return -2;
		}		
		JSONObject reg = null;
		
		// Copy events
		for(Iterator<JSONObject> iter = res.iterator(); iter.hasNext();) {
			reg = iter.next();
			offs.add(reg);
		}
		return Util.getIntFromArgs(resp, "nsr");
	}
}
