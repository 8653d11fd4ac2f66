/*
 * Keeps a process-wide queue of JSON batch files, keyed by file path, each bound to a device
 * number taken from its file name. put loads a file, cleans the nome fields, adds a cracha field
 * and queues the request. getByNro hands one WAITING request to a worker by marking it PROCESSING,
 * and clean() later drops finished, failed or stale entries. clean(nro) marks a device offline, so
 * put refuses that device's files for QUEUE_TIMEOUT seconds and its queued entries expire on the
 * next clean(). Methods that read or change the two static maps are synchronized on the class.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.IfaceJSONIter;
import com.pritadex.utils.Util;
import com.pritadex.utils.Verbosity;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class BatchRequest extends Verbosity {
	public static final int QUEUE_MAX_SIZE = 200;
	public static final int QUEUE_TIMEOUT = (5*60); // 5 min
	public static HashMap<String,BatchRequest> listQueue = null;
	public static HashMap<String,Long> offlineList = null;
	public enum State {
		WAITING,
		PROCESSING,
		DONE,
		FAIL,
		IGNORE
	};
	public String filename = "";
	public JSONArray json = null;
	public String nro = "";
	/**
	 * Epoch seconds when queued; clean() treats the entry as stale once now - start exceeds
	 * QUEUE_TIMEOUT.
	 */
	public long start = 0;
	public State state = State.WAITING;

	public BatchRequest(String ff,JSONArray j) {
		filename = ff;
		json = j;
		nro = getNro(ff);
		start = (new Date().getTime()/1000);
		if (listQueue == null) {
			listQueue = new HashMap<String,BatchRequest>();
		}
		if (offlineList == null) {
			offlineList = new HashMap<String,Long>();
		}
	}
	
	/**
	 * The file name must contain at least one underscore, because the device number is its second
	 * underscore-separated token: "ab_12_x.json" yields "12". Only the name is split, not the
	 * directory path.
	 */
	private static String getNro(String ff) {
		File f = new File(ff);
		String[] tk = f.getName().split("_",5);
		return tk[1];
	}
	
	private static synchronized int insertOffline(String nro) {
		long now = (new Date().getTime()/1000);
		if (offlineList == null) {
			offlineList = new HashMap<String,Long>();
		}
		offlineList.put(nro,new Long(now));
		return offlineList.size();
	}
	
	/**
	 * True only if nro was marked offline at most QUEUE_TIMEOUT seconds ago; if it was marked at
	 * second 1000, a check at 1300 gives true and one at 1301 gives false.
	 */
	private static synchronized boolean checkOffline(String nro) {
		long now = (new Date().getTime()/1000);
		if (offlineList == null) return false;
		Iterator<Entry<String,Long>> it = offlineList.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String,Long> e = it.next();
			long start = e.getValue().longValue();
			if (!e.getKey().equals(nro)) continue;
			long diff = (now - start);
			if (diff > QUEUE_TIMEOUT) {
				return false;
			}
			return true;
		}
		return false;
	}
	
	public static synchronized int clean(String nro) {
		BatchRequest br = null;
		int n = 0;
		if (listQueue == null) return 0;
		// Recorded before the scan, so put refuses this device's files even when none are queued
		// yet.
		insertOffline(nro);
		Iterator<Entry<String,BatchRequest>> it = listQueue.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String,BatchRequest> bat = it.next();
			br = bat.getValue();
			if (br.nro.equals(nro) == false) continue;
			// A start of 0 makes now - start far exceed QUEUE_TIMEOUT, so the next clean() removes
			// the entry whatever its state.
			br.start = 0;
			n++;
		}
		return n;
	}
	
	public static synchronized int clean() {
		long now = (new Date().getTime()/1000);
		BatchRequest br = null;
		int k = 0;
		if (listQueue == null) return 0;
		// Keys are collected during the scan and removed afterwards, because removing through the
		// map while iterating its entry set throws ConcurrentModificationException. The array is
		// sized to the map, so k can't run past it.
		String keys[] = new String[listQueue.size()];
		Iterator<Entry<String,BatchRequest>> it = listQueue.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String,BatchRequest> bat = it.next();
			br = bat.getValue();
			if (br.state == State.DONE) {
				String key = bat.getKey();
				br.verboseINFO(key+" processado.");
				File f = new File(key);
				if (f.delete()) {
					br.verboseINFO(key+" removido.");
				} else {
					br.verboseERROR("Falha ao tentar remover: "+key);
				}
				keys[k++] = key;
			} else 
			if (br.state == State.FAIL) {
				keys[k++] = bat.getKey();
				br.verboseERROR("Falha ao tentar processar: '"+keys[k-1]+"'.");
			} else {
				if ((now - br.start) > QUEUE_TIMEOUT) {
					keys[k++] = bat.getKey();
					br.verboseWARN("Timeout: '"+keys[k-1]+"'. diff: "+(now - br.start));
				}
			}
		}
		for (int i = 0; i < k; ++i) {
			listQueue.remove(keys[i]);
		}
		if (k > 0) {
			println("BatchRequest| Arquivos em espera: "+listQueue.size());
		}
		return listQueue.size();
	}
	
	private static synchronized BatchRequest getByFilename(String filename) {
		if (listQueue == null) return null;
		Iterator<Entry<String,BatchRequest>> it = listQueue.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String,BatchRequest> e = it.next();
			if (e.getKey().equals(filename) == true) {
				return e.getValue();
			}
		}
		return null;
	}
	
	/**
	 * Sets cracha to the nro of the first card whose ativo is not "0" and that has an nro; a card
	 * without ativo counts as active, and with no match cracha is "0".
	 */
	private static void addCracha(JSONObject user) {
//		"nro_cartao": [ { "ativo": "1", "nro": "16721910789" }, { "ativo": "0", "nro": "0" } ]
		JSONArray nro_cartao = (JSONArray)user.get("nro_cartao");
		String nro = "0";
		Iterator<JSONObject> iter = nro_cartao.iterator();
		while (iter.hasNext()) {
			JSONObject cartao = iter.next();
			if (cartao.containsKey("ativo")) {
				if (cartao.get("ativo").toString().equals("0")) continue;
			}
			if (cartao.containsKey("nro")) {
				nro = cartao.get("nro").toString();
				break;
			}
		}
		user.put("cracha",nro);
	}
	
	public static void cleanASCII(JSONArray jlist) {
		IfaceJSONIter callback = new IfaceJSONIter() { 
			@Override
			public int perform(JSONObject reg,Object[] params,int[] count) { 
				if (reg.containsKey("nome") && reg.get("nome") != null) {
					String nome = reg.get("nome").toString();
				 	// Removes every non-ASCII character, each tab and each pair of spaces, so
				 	// "A\tB  C" becomes "ABC" and three spaces shrink to one.
				 	nome = nome.replaceAll("([^\\p{ASCII}]|\t|(  ))","");
					reg.put("nome",nome);
				} else {
					reg.put("nome","");
				}
				if (reg.containsKey("nro_cartao")) {
					addCracha(reg);
				}
				return 0; 
			} 
		};
		Util.jsonIter(jlist,callback,null,null);
	}

	/**
	 * Returns the existing request for this filename if there is one. Otherwise it returns null in
	 * three cases: the queue holds more than QUEUE_MAX_SIZE entries (clean() runs first), the
	 * device is offline, or the file fails to load.
	 */
	public static synchronized BatchRequest put(Verbosity verb,String filename) {
		BatchRequest br = getByFilename(filename);
		if (br != null) return br;
		if (listQueue != null && listQueue.size() > QUEUE_MAX_SIZE) {
			clean();
			return null;
		}
		if (checkOffline(getNro(filename)) == true) {
			verb.verboseWARN("Ignora '"+filename+"' - Equipamento OFFLINE.");
			return null;
		}
		JSONArray json = Util.loadJSONArrayFile(verb,filename);
		if (json == null) return null;
		verb.verboseINFO("Entra na fila: '"+filename+"'");
		// Remove caracteres nao ASCII dos nomes
		cleanASCII(json);
		// The constructor must run before listQueue.put, since it creates listQueue on first use.
		br = new BatchRequest(filename,json); 
		listQueue.put(filename, br);
		return br;
	}
	
	/**
	 * Claims the first WAITING request whose device matches nro (an empty nro matches any) and
	 * whose file name starts with type. Marking it PROCESSING under the class lock means no other
	 * caller gets it, and HashMap order leaves which match comes first unspecified.
	 */
	public static synchronized BatchRequest getByNro(String nro,String type) {
		BatchRequest br = null;
		if (listQueue == null) return null;
		Iterator<Entry<String,BatchRequest>> it = listQueue.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String,BatchRequest> cli = it.next();
			br = cli.getValue();
			if (br.state != State.WAITING) continue;
			if (nro.equals("") || br.nro.equals(nro)) {
				if (new File(br.filename).getName().startsWith(type)) {
					br.state = State.PROCESSING;
					return br;
				}
			}
		}
		return null;
	}
}
