/*
 * Base HTTP client for ControlID access devices: builds device URLs, keeps a login session and
 * posts JSON that returns a JSONArray reply. Each exec first calls login, which reuses the stored
 * session for up to five minutes if the device confirms it and otherwise logs in again. exec then
 * puts the session in the query string, and it logs IOException and ClassCastException and returns
 * null. Time, info and settings calls are built on exec, and static helpers convert RFID card
 * numbers between printed and numeric forms.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.Util;

import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public abstract class ControlID extends PushDevice<IfpontoDBAcesso> {
	protected String session = null;
	protected long last_session = 0;
	
	/**
	 * A number of up to five digits is returned unchanged. Longer ones are split into the last
	 * five digits (low 32 bits) and the rest (high 32 bits), so "123400005" gives 1234 * 2^32 + 5.
	 * Non-numeric input returns 0.
	 */
	public static long convertRFID_nominal2code(String nominal) {
		long code = 0;
		long in = 0;
		try {
			in = Long.parseLong(nominal);
			int len = nominal.length();
			if (len <= 5) {
				return in;
			}
			long suffix = Long.parseLong( nominal.substring(len - 5) );
			long prefix = Long.parseLong( nominal.substring(0, len - 5) );
			code = suffix + (prefix * 0x100000000L);
		} catch (NumberFormatException nfe ) {
			return 0;
		}
		return code;
	}
	
	/**
	 * Reverses the conversion above: the high 32 bits are printed as they are and the low 32 bits
	 * are zero-padded to five digits, so 1234 * 2^32 + 5 gives "123400005".
	 */
	public static String convertRFID_code2nominal(long code) {
		long prefix = (code >> 32);
		long suffix = code & 0xFFFFFFFFL;
		return prefix + String.format("%05d", suffix);
	}
	
	public ControlID(JSONObject config) {
		super(config);
	}
	
	public ControlID(IfpontoDBAcesso db,JSONObject config) {
		super(db,config);
	}
	
	protected URL getURL(String ip,String port,String path,String query) throws IOException {
		String proto = "http://";
		// Port 80 uses http and port 443 uses https; any other port uses https only for IDClass
		// instances.
		if (port.equals("80")) {
			proto = "http://";
		} else
		if (port.equals("443")) {
			proto = "https://";
		} else
		if (this instanceof IDClass) 
		{
			proto = "https://";
		}
		String url = proto + ip +":"+port+"/"+path+"?"+query;
		return new URL(url);
	}
	
	public void login() throws IOException,ClassCastException {
		JSONObject json = new JSONObject();
		String login = "admin";
		String pass = "admin";
		long now = (new Date()).getTime();
		// A session older than five minutes is not checked, and a fresh login follows. A null
		// validity reply returns early and keeps the old session.
		if (session != null) {
			if (now - last_session < (60*5*1000)) {
				URL url = getURL(ip, port, "session_is_valid.fcgi", "");
				JSONArray res = Util.sendJsonPost(this,url,"{}");
				if (res == null) return;
				boolean isValid = (Boolean)((JSONObject)res.get(0)).get("session_is_valid");
				if (isValid) return;
			}
		}
		// Both user and pass must be present and non-empty; otherwise admin/admin is used.
		if (config.containsKey("user") && config.containsKey("pass")) {
			if (config.get("user").equals("") || config.get("pass").equals("")) {
			} else {
				login = config.get("user").toString();
				pass = config.get("pass").toString();
			}
		}
		json.put("login",login);
		json.put("password",pass);
		URL url = getURL(ip, port, "login.fcgi", "");
		JSONArray res = Util.sendJsonPost(this,url,json.toJSONString());
		if (res == null) return;
		session = (String)((JSONObject)res.get(0)).get("session");
		last_session = (new Date()).getTime();
	}
	
	protected JSONArray exec(String path,String json) {
		try {
			URL url;
			// fazer login
			login();
			if (json == null) json = "{}";
			String query  = "session="+session;
			// indexOf > 0 needs "671" after the first character of modelo. For such models
			// mode=671 is added, and a null reply becomes a one-element array holding an empty
			// object.
			if (modelo.indexOf("671") > 0) {
				query  = "session="+session+"&mode=671";
			}
			url = getURL(ip, port, path, query);
			JSONArray res = Util.sendJsonPost(this,url,json);
			if (res == null && modelo.indexOf("671") > 0) {
				res = new JSONArray();
				res.add(new JSONObject());
			}
			return res;
		} catch (IOException ioe) {
			verboseWARN(ioe.getMessage());
		} catch(java.lang.ClassCastException cce) {
			verboseWARN(cce.getMessage());
		}
		return null;
	}
	
	protected JSONArray execList(String path,String json) {
		try {
			// Waits 20 seconds and clears session so exec logs in afresh; an interrupt only ends
			// the wait early.
			Thread.sleep(20*1000); 
		} catch(java.lang.InterruptedException ie) {}
		session = null;
		return exec(path,json);
	}
	
	public Object openContext() {
		// An empty but non-null session makes login, within five minutes of last_session, ask the
		// device to validate it before logging in again.
		session = "";
		return new Object[] { session,0L,null };
	}
	
	public void closeContext(Object ctx) {
		
	}
	
	public Date getTime() {
		return getTime("get_system_date_time.fcgi");
	}
	public Date getTime(String uri) {
		JSONArray res = exec(uri,null);
		Calendar c = Calendar.getInstance();
		if (res == null) return null;
		try {
			JSONObject timestamp = (JSONObject)res.get(0);
			// An empty object, as from the 671 fallback, leaves the calendar at the current local
			// time.
			if (timestamp.isEmpty()) ;
			else {
				c.set(Calendar.YEAR,(int)((long)timestamp.get("year")));
				// Calendar months count from 0 while the device sends 1 to 12; json-simple parses
				// integers as Long, hence the casts.
				c.set(Calendar.MONTH,(int)((long)timestamp.get("month")) - 1);
				c.set(Calendar.DAY_OF_MONTH,(int)((long)timestamp.get("day")));
				c.set(Calendar.HOUR_OF_DAY,(int)((long)timestamp.get("hour")));
				c.set(Calendar.MINUTE,(int)((long)timestamp.get("minute")));
				c.set(Calendar.SECOND,(int)((long)timestamp.get("second")));
				c.set(Calendar.MILLISECOND,0);
			}
		} catch(NumberFormatException nfe) {
			verboseWARN(nfe.getMessage());
			return null;
		}
		return c.getTime();
	}
	
	public boolean setTime(int timediff) {
		return setTime("set_system_date_time.fcgi",timediff);
	}
	
	protected JSONObject getSetTimeRequest(int timediff) {
		JSONObject json = new JSONObject();
		Calendar now = Calendar.getInstance();
		// Shifts local time by timediff hours, so a timediff of -3 at 10:00 sends hour 7.
		now.add(Calendar.HOUR, timediff);
		json.put("day",now.get(Calendar.DAY_OF_MONTH));
		json.put("month",now.get(Calendar.MONTH) + 1);
		json.put("year",now.get(Calendar.YEAR));
		json.put("hour",now.get(Calendar.HOUR_OF_DAY));
		json.put("minute",now.get(Calendar.MINUTE));
		json.put("second",now.get(Calendar.SECOND));
		return json;
	}
	
	public boolean setTime(String Uri,int timediff) {
		JSONObject json = getSetTimeRequest(timediff);
		// Returns true whenever exec gives a reply; for 671 models exec supplies one when the
		// device gives none.
		return exec(Uri,json.toJSONString()) != null;
	}

	@Override
	public void getInfo(JSONObject config) {
		getInfo("get_about.fcgi",config);
	}
	
	public void getInfo(String uri,JSONObject config) {
		JSONArray arr = exec(uri,null);
		if (arr == null) {
			verboseDEBUG("arr is null");
			return;
		}
		// Every key of the first reply object is copied into config, replacing existing values;
		// CIDConfig reads deviceId from it.
		JSONObject obj = (JSONObject)arr.get(0);
		for (Object key : obj.keySet()) {
			Object val = obj.get(key);
			config.put(key, val);
		}
	}
	
	@Override
	protected int getEndIterDelay() { return -1; } 	
}
