/*
 * Keeps a queue of JSON request files read from disk, in one static map keyed by file name. put
 * loads a file once, cleans each entry's name and card number, and stores it as WAITING. getByNro
 * claims a waiting entry by marking it PROCESSING, and the caller later sets DONE or FAIL. clean
 * deletes DONE files from disk and drops DONE and FAIL entries from the map; other states stay
 * queued.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.IfaceJSONIter;
import com.pritadex.utils.Util;
import com.pritadex.utils.Verbosity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class BatchRequest extends Verbosity {
	public static enum State { WAITING, PROCESSING, DONE, FAIL, IGNORE; }

	public String filename = "";
	public JSONArray json = null;
	public String nro = "";

	public long start = 0;
	public State state = State.WAITING;

	public static HashMap<String,BatchRequest> listQueue = null;

	public BatchRequest(String filename, JSONArray json) {
		// The file name must contain at least one underscore, because the device number is the
		// second "_" field: "off/list_12_x.json" gives nro "12".
		String[] files = filename.split("_",5);
		this.filename = filename;
		this.json = json;
		this.nro = files[1];

		// The map is created by the first constructor call, so it exists before put stores the new
		// entry.
		if (listQueue == null) {
			listQueue = new HashMap<String,BatchRequest>();
		}
	}

	public static synchronized int clean() {
	    String[] rem_list = null;
	    int i = 0;

	    if (listQueue == null) return 0;
	    // Keys to drop are gathered first and removed after the loop, because removing from the
	    // map while iterating its entry set would throw ConcurrentModificationException.
	    rem_list = new String[listQueue.size()];

	    for(Map.Entry<String,BatchRequest> resInfo : listQueue.entrySet()) {
	    	BatchRequest br = resInfo.getValue();

	    	if (br.state == State.DONE) {
	    		br.verboseINFO(resInfo.getKey() + " processado.");
	    		// The key is the file path, and the entry leaves the map even when the delete
	    		// fails.
	    		if ((new File(resInfo.getKey())).delete()) {
	    	    	br.verboseINFO(resInfo.getKey() + " removido.");
	    		} else {
	    	    	br.verboseERROR("Falha ao tentar remover: " + resInfo.getKey());
	    		}

	    		rem_list[i++] = resInfo.getKey();
	    	} else if (br.state == State.FAIL) {
	    		rem_list[i++] = resInfo.getKey();
	    		br.verboseERROR("Falha ao tentar processar: '"+rem_list[i-1]+"'.");
	    	}
	    }

	    for (int j=0; j < i; j++) {
	    	listQueue.remove(rem_list[j]);
	    }

		if (i > 0) {
			Verbosity.println("BatchRequest| Arquivos em espera: "+listQueue.size());
		}

		// The result counts the entries still queued, that is, those in WAITING, PROCESSING or
		// IGNORE.
		return listQueue.size();
	}

	private static synchronized BatchRequest getByFilename(String filename) {

		if (listQueue == null) return null;

	    for(Map.Entry<String,BatchRequest> resInfo : listQueue.entrySet()) {
	    	if (resInfo.getKey().equals(filename)) {
	    		return resInfo.getValue();
	    	}
	    }

	    return null;
	}

	/**
	 * Picks the first card that has "nro" and whose "ativo" is not "0", and falls back to "0".
	 * With [{"nro":"11","ativo":"0"},{"nro":"22"}] the result is "22".
	 */
	private static void addCracha(JSONObject jobj) {
		JSONArray arr_id_cartao = (JSONArray) jobj.get("nro_cartao");
		String cracha = "0";

		for (Object obj_id_cartao : arr_id_cartao) {
			JSONObject jcartao = (JSONObject) obj_id_cartao;
			if (jcartao.containsKey("ativo") && jcartao.get("ativo").toString().equals("0")) {
				//Cartao inativo
			} else if (jcartao.containsKey("nro")) {
				cracha = jcartao.get("nro").toString();
				break;
			}
		}

		jobj.put("cracha", cracha);
	}

	public static void cleanASCII(JSONArray jusers) {
		IfaceJSONIter norm_utf8_txt = new IfaceJSONIter() {
			public int perform(JSONObject iter_jobj, Object[] args, int[] extra) {

				if (iter_jobj.containsKey("nome") && iter_jobj.get("nome") != null) {
					String nome = iter_jobj.get("nome").toString();

					// Drops non-ASCII characters, tabs and each pair of spaces, so "José  Silva"
					// becomes "JosSilva", while three spaces would leave one.
					nome = nome.replaceAll("([^\\p{ASCII}]|\t|(  ))","");
					iter_jobj.put("nome", nome);
				} else {
					iter_jobj.put("nome", "");
				}

				if (iter_jobj.containsKey("nro_cartao")) BatchRequest.addCracha(iter_jobj);

				return 0;
			}
		};

		Util.jsonIter(jusers, norm_utf8_txt, null, null);
	}

	public static synchronized BatchRequest put(Verbosity vobj, String filename) {
		// An already queued file is returned as it is, without reloading or cleaning it again.
		BatchRequest br = getByFilename(filename);
		if (br != null) return br;

		JSONArray json = Util.loadJSONArrayFile(vobj, filename);
		if (json == null) return null;

		cleanASCII(json);

		br = new BatchRequest(filename, json);

		listQueue.put(filename,br);

		return br;
	}

	/**
	 * An empty ID matches every device. Marking the entry PROCESSING under the lock stops two
	 * callers from claiming the same one. HashMap order is unspecified, so any matching waiting
	 * entry may be returned first.
	 */
	public static synchronized BatchRequest getByNro(String ID, String keyword) {
		BatchRequest br = null;

		if (listQueue == null) return null;

	    for(Map.Entry<String,BatchRequest> resInfo : listQueue.entrySet()) {
	    	br = resInfo.getValue();
			if (br.state == State.WAITING) {
	    		if (ID.equals("") || br.nro.equals(ID)) {
		    		// The test is "> 0", not ">= 0", so a keyword at position 0 does not match.
		    		// "off/list_3.json" matches "list_" at index 4, but "list_3.json" alone does
		    		// not.
		    		if (br.filename.indexOf(keyword) > 0) {
		        		br.state = State.PROCESSING;
						return br;
		    		}
	    		}
			}
	    }

		return null;
	}
}
