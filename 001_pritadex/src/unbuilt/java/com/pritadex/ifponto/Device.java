/*
 * Abstract base for a device worker thread. The constructor reads settings from the config object
 * and the last NSR from conf/<nro>.nsr. run checks the device clock and may correct it. It then
 * loops until the config gains "suspended": it refreshes info, drains events into status and off/
 * files, handles prebio_ requests when it is the centralizer, sends this device's queued
 * list_/bio_ files and online user requests, and pauses. Subclasses supply the device operations
 * through the abstract methods. Work is shared with other threads through the static BatchRequest
 * and UserWebRequest queues.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.IfaceJSONIter;
import com.pritadex.utils.Util;
import com.pritadex.utils.Verbosity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public abstract class Device extends Verbosity implements Runnable {
	/**
	 * These two are built once, by the first Device that has an "nro", and sendBatchRequest uses
	 * them to route list_ files to sendUsers and bio_ files to sendBio.
	 */
	private static IfaceListPerform list = null;
	private static IfaceListPerform bio = null;
	protected boolean centralizador = false;
	protected JSONArray jbiousers = null;

	public Device(JSONObject conf) {
		config = conf;
		// Without a config or an "nro", construction stops here and the defaults stay, including
		// nro "0".
		if (config == null) return;
		if (!config.containsKey("nro")) return;

		if (list==null) initListPerform();

		nro = config.get("nro").toString();
		setId(nro);

		if (config.containsKey("ip")) {
			ip = config.get("ip").toString().trim();
		}

		if (config.containsKey("porta")) {
			port = config.get("porta").toString().trim();
		}

		// A malformed number skips only the keys that follow it, in the order timediff,
		// centralizador, verbosity, internal_delay, and is otherwise ignored.
		try {
			loadNSR();
			if (config.containsKey("timediff")) timediff = Integer.parseInt(config.get("timediff").toString());
			if (config.containsKey("centralizador") && config.get("centralizador").toString().equals("1")) centralizador = true;
			if (config.containsKey("verbosity")) setLevel(Integer.parseInt(config.get("verbosity").toString()));
			if (config.containsKey("internal_delay")) internal_delay = Integer.parseInt(config.get("internal_delay").toString());
		} catch (NumberFormatException e) {
		} catch (IOException e) {
			verboseWARN("Falha ao tentar obter ultimo currentNSR.");
		}
	}

	public String getNro() {
		return nro;
	}

	public int getNsr() {
		return currentNSR;
	}

	private String getNSRFilename() {
		return "conf" + File.separator + nro + ".nsr";
	}

	/**
	 * Only the first line is read. A missing file or a non-numeric line resets the NSR to 1, and
	 * an empty file leaves the current value as it is.
	 */
	protected void loadNSR() throws IOException {
		String line = "";

		try {
			FileReader fread = new FileReader(getNSRFilename());
			BufferedReader reader = new BufferedReader(fread);
			if ((line = reader.readLine()) != null) {
				currentNSR = Integer.parseInt(line);
			}
			reader.close();
			fread.close();
		} catch (NumberFormatException e) {
			currentNSR = 1;
			verboseERROR("Falha ao tentar ler NSR: "+line);
		} catch (FileNotFoundException ee) {
			currentNSR = 1;
		}
	}

	/**
	 * Overwrites the file with the decimal NSR followed by a newline, which is what loadNSR parses
	 * back.
	 */
	protected void saveNSR() throws IOException {
		FileOutputStream stream = new FileOutputStream(getNSRFilename());
		DataOutputStream writer = new DataOutputStream(stream);
		writer.writeBytes(String.valueOf(currentNSR)+"\n");
		writer.close();
		stream.close();
	}

	public String getUsersFilename() {
		return "conf" + File.separator + "users_" + nro + ".jdat";
	}

	/**
	 * Returns null when the stored data names a class that cannot be found.
	 */
	protected User loadUsers() {
		String filename = getUsersFilename();
		User u = null;

		try {
			u = User.load(filename);
		} catch (ClassNotFoundException e) {
			verboseERROR("Arquivo corrompido: " + filename);
			verboseERROR(e.getMessage());
		}
		return u;
	}

	private static void initListPerform() {
		list = new IfaceListPerform() {
			public int perform(Device this_obj, JSONArray jrequest, JSONArray jresult, Object[] extra) {
				return this_obj.sendUsers(jrequest,jresult);
			}
		};

		bio = new IfaceListPerform() {
			public int perform(Device this_obj, JSONArray jrequest, JSONArray jresult, Object[] extra) {
				return this_obj.sendBio(jrequest,jresult);
			}
		};
	}

	public abstract void getInfo(JSONObject jconf);
	public abstract Date getTime();
	public abstract boolean setTime(int timediff);
	public abstract int sendUsers(JSONArray jrequest, JSONArray jresult);
	public abstract JSONArray getUsers();
	public abstract int sendBio(JSONArray jrequest, JSONArray jprebio);
	public abstract int getBio(JSONArray jusers);
	public abstract int getEvents(JSONArray jresult);

	/**
	 * Number of seconds run sleeps after each iteration; a negative value ends the loop.
	 * Subclasses may override it.
	 */
	protected int getEndIterDelay() {
		return 30;
	}

	public static native long initC(String libpath);
	public static native String getModelsC(String libpath);

	public native long deviceNewC(String config);
	public native void deviceFreeC(long ptr);
	public native long getTimeC(long ptr, long seconds);
	public native void setTimeC(long ptr, int timediff);
	public native String getInfoC(long ptr, long seconds);
	public native String getEventsC(long ptr, int nsr);
	public native String sendUsersC(long ptr, String jusers);
	public native String getUsersC(long ptr);
	public native String sendBioC(long ptr, String jbio);
	public native String getBioC(long ptr, String uid);
	protected native int getEndIterDelayC(long ptr);

	/**
	 * Field initializers run before the constructor body, so the values the constructor reads from
	 * config replace these defaults.
	 */
	protected int internal_delay = 2;
	protected int currentNSR = 0;
	protected long nativeptr = 0;
	protected User users = null;
	protected int timediff = 0;
	protected String nro = "0";
	protected String port = "";
	protected JSONObject config = null;
	protected String ip = "";

	protected void saveUsers() {
		String filename = getUsersFilename();

		try {
			if (users!=null) users.save(filename);
		} catch (IOException e) {
			verboseERROR("Falha ao salvar: "+filename);
		}
	}
	
	/**
	 * utime is the device clock in seconds. The target is host time shifted by timediff hours.
	 * With timediff -3 and a host time of 1000000 s the target is 989200, so a device reading
	 * 989205 is off by 5 s, more than the 2 s allowed, and setTime is called.
	 */
	protected boolean setTime_in(long utime) {
		Date udate = new Date();
		long utime_timediff = (udate.getTime() / 1000) + (timediff * 3600);

		udate.setTime(utime_timediff * 1000);

		if (Math.abs(utime_timediff - utime) > 2) {
			if (!setTime(timediff)) return false;

			verboseINFO("Ajustada => "+udate);
		}

    	return true;
	}

	/**
	 * Nothing is written for a null or empty result. The file name carries the millisecond
	 * timestamp.
	 */
	protected void saveResults(JSONArray jresult) throws IOException {
		if (jresult == null || jresult.size() < 1) return;

		Date udate = new Date();
		String filename = "off"+File.separator+"result_"+nro+"_"+udate.getTime()+".json";
		FileWriter writer = new FileWriter(filename);

		writer.write(jresult.toJSONString());
		writer.close();
	}

	/**
	 * For each status entry, finds request objects in jresult whose ID field equals the status
	 * entry's ID and copies cod, codigo and a readable message into the status entry. The ID field
	 * is the first name from IFPONTO_config.IDs present in the status entry. extra[0] counts
	 * filled entries in nstatus.
	 */
	protected static void fillResult(JSONArray jresult, JSONArray jstatus) {
		IfaceJSONIter fill = new IfaceJSONIter() {
			public int perform(JSONObject iter_jobj, Object[] args, int[] extra) {
				JSONObject jentry = (JSONObject) args[0];
				String idf = null;
				String field = null;

				for (String iter_field : IFPONTO_config.IDs) {
					if (jentry.containsKey(iter_field)) {
						field = iter_field;
						idf = jentry.get(field).toString();
						break;
					}
				}

				if (idf == null) return 1;

				for (String iter_field : new String[] { "cod","codigo","nome",field }) {
					// Request objects lacking cod, codigo, nome or the ID field are passed over.
					if (!iter_jobj.containsKey(iter_field)) return 0;
				}

				if (!iter_jobj.get(field).equals(idf)) return 0;

				String msg = "ID: "+idf+" - Nome: "+iter_jobj.get("nome")+" - "+
					IFPONTO_config.getMsg(Integer.parseInt(jentry.get("cod_error").toString()));

				jentry.put("cod", iter_jobj.get("cod"));
				jentry.put("codigo", iter_jobj.get("codigo"));
				jentry.put("status", msg);

				extra[0]++;

				return 1;
			}
		};

		IfaceJSONIter perform = new IfaceJSONIter() {
			public int perform(JSONObject iter_jobj, Object[] args, int[] extra) {
				JSONArray jrequest = (JSONArray) args[0];
				Object[] fill_args = new Object[] { iter_jobj };

				Util.jsonIter(jrequest, fill, fill_args, extra);

				return 0;
			}
		};

		int[] nstatus = new int[] { 0 };
		Object[] args = new Object[] { jresult };

		Util.jsonIter(jstatus, perform, args, nstatus);
	}

	/**
	 * Adds nothing when the reference object lacks cod or codigo.
	 */
	protected void addResult(JSONObject jref, JSONArray jresult, String msg, int flag) {
		JSONObject jentry = new JSONObject();

		for (String iter_field : new String[] { "cod","codigo" }) {
			if (!jref.containsKey(iter_field)) return;
		}

		jentry.put("cod", jref.get("cod"));
		jentry.put("codigo", jref.get("codigo"));
		jentry.put("status", msg);
		jentry.put("cod_error", flag);

		jresult.add(jentry);
	}

	protected void updateStatus(JSONArray jresult, int newCurrentNSR) throws IOException {
		Date udate = new Date();
		long utime = udate.getTime()/1000;
		String filename = null;

		// Only values from 2 to 1999999 replace and persist the NSR, so error or empty returns
		// such as 0, -1 or 1 keep the stored one.
		if (newCurrentNSR > 1 && newCurrentNSR < 2000000) {
			currentNSR = newCurrentNSR;
			saveNSR();
		}

		config.put("unixtime", utime);
		config.put("ultimo_contato", utime);
		config.put("ultimo_nsr", getNsr());
		config.put("notificacoes", "nsr: "+getNsr()+" - ONLINE");

		// "msg" is added only if absent, and it is removed after the write either way, so a
		// message set elsewhere reaches just one status file.
		if (!config.containsKey("msg")) {
			config.put("msg", "nsr: "+getNsr()+" - ONLINE");
		}

		verboseINFO("NSR: "+getNsr()+" ("+newCurrentNSR+")");

		filename = "log"+File.separator+"status_"+nro+".json";
		FileWriter writer = new FileWriter(filename);
		writer.write(config.toJSONString());
		writer.close();

		config.remove("msg");

		if (jresult.size() < 1) return;

		Date date = new Date();
		long timestamp = date.getTime();
		filename = "off"+File.separator+"off_"+nro+"_"+timestamp+".json";

		// Events are written to a .tmp file first and then renamed, so a file with the final off_
		// name appears only once fully written.
		File jfile = new File(filename);
		File tfile = new File(filename+".tmp");

		FileWriter tfile_writer = new FileWriter(tfile);
		tfile_writer.write(jresult.toJSONString());
		tfile_writer.close();

		if (!tfile.renameTo(jfile)) {
			verboseERROR("Falha ao tentar renomear arquivo temporario: "+filename);
		}
	}

	/**
	 * Claims waiting prebio_ files for any device. Each entry is passed to getBio in a one-element
	 * array. When getBio returns at least 1, entries of that array with a non-empty "templates"
	 * list are collected. The batch is then marked DONE, whatever the outcome.
	 */
	public int processPrebio() {
		IfaceJSONIter prebio_clear = new IfaceJSONIter() {
			public int perform(JSONObject iter_jobj, Object[] args, int[] extra) {
				if (!iter_jobj.containsKey("templates")) return 0;
				JSONArray templates = (JSONArray) iter_jobj.get("templates");
				if (templates.size() < 1) return 0;

				// Also points jbiousers at the current collection array, replacing whatever it
				// held.
				jbiousers = (JSONArray) args[0];
				jbiousers.add(iter_jobj);

				return 0;
			}
		};

		IfaceJSONIter prebio_proc = new IfaceJSONIter() {
			public int perform(JSONObject iter_jobj, Object[] args, int[] extra) {
				JSONArray prebio = new JSONArray();
				Object[] prebio_args = null;
				JSONArray current = null;

				prebio.add(iter_jobj);

				if (getBio(prebio) < 1) return -1;

				jbiousers = (JSONArray) args[0];
				current = jbiousers;
 				prebio_args = new Object[] { current };
				Util.jsonIter(prebio, prebio_clear, prebio_args, null);

				extra[0]++;

				return 0;
			}
		};

		String lookin[] = { "log", "off" };
		BatchRequest br = null;

		while ((br = BatchRequest.getByNro("","prebio_")) != null) {
			verboseINFO(br.filename+" processando...");

			JSONArray current = new JSONArray();
			Object[] args = new Object[] { current };
			int extra[] = new int[] { 0 };

			Util.jsonIter(br.json, prebio_proc, args, extra);

			long timestamp = (new Date()).getTime();

			for (String info : lookin) {
				// A request for this device's own number is written under off/ and any other under
				// log/. For example, when nro is "5", bio_5_<ts>.json goes to off/ and
				// bio_7_<ts>.json goes to log/.
				if (br.nro.equals(nro)) {
					if (info.equals("log")) continue;
				} else {
					if (info.equals("off")) continue;
				}

				String filename = info+File.separator+"bio_"+br.nro+"_"+timestamp+".json";

				if (current.size() > 0) {
					Util.saveJSONArray(this, current, filename);
				}
			}

			br.state = BatchRequest.State.DONE;
		}

		return 0;
	}

	/**
	 * Drains this device's list_ files first, then its bio_ files. A positive count from the
	 * performer marks DONE, otherwise FAIL, and BatchRequest.clean later drops either. ret is
	 * reset per prefix, so with 2 list_ files and 1 bio_ file the result is 1.
	 */
	private int sendBatchRequest() throws IOException, NoSuchMethodException, IllegalAccessException {
		BatchRequest br = null;
		JSONArray jresult = null;
        String prefix[] = new String[] { "list_", "bio_" };
        Object[] modo[] = new Object[][] {
        	{ prefix[0], list },
        	{ prefix[1], bio },
        };
        int ret = 0;

        for (Object[] iter : modo) {
        	String mprefix = (String) iter[0];
        	IfaceListPerform obj_perform = (IfaceListPerform) iter[1];

        	ret = 0;

            while ((br = BatchRequest.getByNro(nro, mprefix)) != null) {
    			verboseINFO(br.filename+" processando...");
    
    			jresult = new JSONArray();
    			int performed = obj_perform.perform(this,br.json,jresult,new Object[] { br });
    			saveResults(jresult);
    
    			if (performed > 0) {
    	    		br.state = BatchRequest.State.DONE;
    			} else {
    	    		br.state = BatchRequest.State.FAIL;
    			}
    
    			ret++;
            }
        }
        return ret;
	}

	private int sendOnlineRequest() throws IOException {
		int count = 0;
		UserWebRequest ur_request = null;

		// A null user list means FAIL and an empty one means DONE. Otherwise the request is DONE
		// only when results come back and each has cod_error "0".
		while ((ur_request = UserWebRequest.onlineRequestGetByNro(nro)) != null) {
			JSONArray jresult = null;

			jresult = new JSONArray();

			JSONArray jusers = ur_request.getUsers();

			if (jusers == null) {
				ur_request.setState(UserWebRequest.State.FAIL);
			} else if (jusers.size() < 1) {
				ur_request.setState(UserWebRequest.State.DONE);
			} else {
				UserWebRequest.State final_state = UserWebRequest.State.DONE;

				sendUsers(jusers, jresult);
				saveResults(jresult);

				if (jresult.size() >= 1) {
					for (Object objAux : jresult) {
						JSONObject jobjAux = (JSONObject) objAux;

						if (!jobjAux.get("cod_error").toString().equals("0")) {
							final_state = UserWebRequest.State.FAIL;
							break;
						} else {
							final_state = UserWebRequest.State.DONE;
						}
					}

					ur_request.setState(final_state);
				} else {
					ur_request.setState(UserWebRequest.State.FAIL);
				}
			}

			count++;
		}

		return count;
	}

	/**
	 * Repeats while getEvents yields entries and reloads the NSR from its file each pass. A
	 * negative getEvents return gives -1, which makes run stop. It returns the size of the last
	 * batch.
	 */
	private int getEventsLoop() throws IOException, InterruptedException {
		int last_nsr = 0;
		int ret_getEvents = 0;
		int nstatus = 0;

		do {
			Thread.sleep(internal_delay * 1000);
			
			JSONArray jstatus = new JSONArray();

			loadNSR();
			verboseINFO("Recupera NSR: "+getNsr());

			if ((ret_getEvents = getEvents(jstatus)) < 0) {
				return -1;
			}

			updateStatus(jstatus,ret_getEvents);
			nstatus = jstatus.size();

			// Events were returned but the NSR did not advance
			if (ret_getEvents > 0 && nstatus > 0) {
				// last_nsr starts at 0, so on the first pass this only fires if the NSR is 0.
				// After that it fires when a batch leaves the NSR unchanged, and waits 30 s before
				// leaving the loop.
				if (last_nsr == getNsr()) {
					verboseWARN("Possível registro corrompido.");
					Thread.sleep(30000);
					break;
				}
			}

			last_nsr = getNsr();
		} while (nstatus > 0);

		return nstatus;
	}

	public void run() {
		Date udate = null;

		try {
			udate = getTime();

			Thread.sleep(1000);
		} catch (UnsatisfiedLinkError e) {
			// An UnsatisfiedLinkError from getTime means the native code could not be linked, and
			// the thread ends without logging.
			return;
		} catch (InterruptedException e) {
			verboseFATAL("Thread Fail.");
		}

		if (udate == null) {
			verboseWARN("Falha comunicacao. (run)");
			return;
		}

		verboseINFO("Data/hora: "+udate.toString());

		// A SYNCTIME value starting with "0" skips the clock check. A failed adjustment ends the
		// thread.
		if (Manager.getConfigValue("SYNCTIME").startsWith("0")) {
			verboseINFO("Sincronizacao de horario desabilitada.");
		} else if (!setTime_in(udate.getTime()/1000)) {
			verboseINFO("Falha setTime.");
			return;
		}

		while (!config.containsKey("suspended")) {
			try {
				Thread.sleep(internal_delay * 1000); // Sleep Time
				getInfo(config);

				int ret_getEventsLoop = getEventsLoop();

				if (ret_getEventsLoop < 0) {
					break;
				}

				Thread.sleep(internal_delay * 1000);

				if (centralizador) {
					processPrebio();
				}

				sendBatchRequest();
				sendOnlineRequest();

				int pause_time = getEndIterDelay();

				if (pause_time < 0) {
					break;
				}

				Thread.sleep(pause_time * 1000);
			} catch (InterruptedException e) {
				verboseFATAL("Thread Fail.");
				break;
			} catch (IOException e) {
				verboseERROR("Erro ao tentar ler/salvar arquivos.");
				verboseFATAL(e.getMessage());
			} catch (NoSuchMethodException e) {
				verboseERROR("NoSuchMethodException: "+e.getMessage());
				break;
			} catch (IllegalAccessException e) {
				verboseERROR("IllegalAccessException: "+e.getMessage());
				break;
			}
		}
	}

	public void labeledVerboseDEBUG(String text, String label) {
		verboseDEBUG(String.format("%s:: %s",label,text));
	}

	/**
	 * Up to five digits are returned as they are. Longer values split into the last five digits
	 * (low part) and the rest times 65536: "12345678" gives 45678 + 123*65536 = 8106606.
	 * Non-numeric input gives 0.
	 */
	public static long convertRFID_nominal2code(String nro) {
		long ret = 0;

		try {
			ret = Long.parseLong(nro);
			int size = nro.length();
			String lower = null;
			String higher = null;

			if (size <= 5) return ret;

			// Last five digits form the low 16 bits, the rest the high part
			lower = nro.substring(size - 5);
			higher = nro.substring(0,size - 5);

			ret = (Long.parseLong(lower)) + (0x10000 * Long.parseLong(higher));
		} catch (NumberFormatException e) {
			ret = 0;
		}

		return ret;
	}

	/**
	 * Reads bits 16 to 23 as the high part and the low 16 bits zero-padded to five digits, so
	 * 8106606 gives "12345678". It mirrors the encoding only while the high part is at most 255
	 * and the low part at most 65535.
	 */
	public static String convertRFID_code2nominal(long nro) {
		long higher = (nro & 0xff0000) >> 16;
		long lower = (nro & 0x00ffff);

		return higher + String.format("%05d", lower);
	}
}
