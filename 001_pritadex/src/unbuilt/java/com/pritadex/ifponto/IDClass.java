/*
 * Drives a networked device through JSON requests to HTTPS ".fcgi" services on the configured ip
 * and port. login caches a session token for five minutes, and exec attaches it to each request as
 * a query parameter. execList, and several user and biometric helpers, clear session first so the
 * next exec logs in again. Higher methods read and set the device clock, copy device info, collect
 * event lines from a starting NSR, page through users 100 at a time, and push users and templates.
 * Field names are translated between the device keys (name, password, rfid) and the system keys
 * (nome, senha, cracha).
 */
package com.pritadex.ifponto;

import com.pritadex.utils.Getopts;
import com.pritadex.utils.IfaceJSONIter;
import com.pritadex.utils.Util;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class IDClass extends Device {
	/**
	 * Token from login.fcgi; null makes the next login() authenticate, so assigning null anywhere
	 * forces a fresh login.
	 */
	protected String  session = null;
	/**
	 * Epoch milliseconds of the last successful login, compared with the current time to expire
	 * the token after 300000 ms (five minutes).
	 */
	protected long last_session = 0;
	

	public IDClass(JSONObject config){
		super(config);
	}


	protected URL getURL(String ip, String port, String subdir, String params)

		throws IOException
	{
		String urlstr = "https://" + ip + ":" + port + "/" + subdir +  "?" + params;

		URL url = new URL (urlstr);
		return url;

	}

	

	public void login ()
		throws IOException,ClassCastException
	{
		JSONObject jobj;
		String user = "admin";
		String pass = "admin";
		long now = new Date().getTime();

		// Reuses the token while it is younger than five minutes: logged in 200 s ago returns at
		// once, 301 s ago logs in again.
		if (this.session != null && (now - this.last_session) < 300000)
			return;
		
		jobj = new JSONObject ();
		// Credentials from config replace the built-in pair only when both keys exist and neither
		// is the empty string; a lone user or pass is ignored.
		if (this.config.containsKey("user") && this.config.containsKey("pass") && this.config.get("user").equals("") == false && this.config.get("pass").equals("") == false) {
			user = this.config.get("user").toString();
			pass = this.config.get("pass").toString();
		}
			
		jobj.put("login", user);
		jobj.put("password", pass);

		JSONArray jarr = Getopts.httpJsonPost(this,
				getURL(this.ip, this.port, "login.fcgi", ""),
				jobj.toJSONString()
			);

		// A null reply leaves session and last_session as they were, so exec still sends its
		// request with the previous token, possibly null.
		if (jarr == null) {
			return;

		}

		// A reply without "session" stores null, so the next call logs in again; a non-string
		// value throws ClassCastException, which exec catches.
		jobj = (JSONObject) jarr.get(0);		
		this.session = (String) jobj.get("session");
		this.last_session = new Date().getTime();

		return;

	}

	/**
	 * Logs in if needed, then posts data with the session parameter; an IOException or
	 * ClassCastException is logged and turned into null, which every caller treats as failure.
	 */
	protected JSONArray exec (String service, String data)
	{
		JSONArray jarr = null;

		try {
			this.login();

			if (data == null)
				data = "{}";

			String urlparams = "session=" + this.session;

			jarr = Getopts.httpJsonPost(this,
				getURL(this.ip, this.port, service, urlparams),
				data
			);
		}
		catch (IOException e) {
			this.verboseWARN(e.getMessage());
			return null;
		}
		catch (ClassCastException e) {
			this.verboseWARN(e.getMessage());
			return null;
		}

		return jarr;
	}

		/**
		 * Sleeps 20 s and drops the token, so exec always performs a fresh login before this
		 * request; an interrupted sleep is ignored and the request still goes out.
		 */
		protected JSONArray execList (String service, String data)
	{
		// Aguarda antes de descartar a session e executar
		try {
			Thread.sleep(20000);
		} catch (InterruptedException e) {}
		this.session = null;

		return this.exec(service,data);
	}

	@Override
	public Date  getTime ()
	{
		return getTime("get_system_date_time.fcgi");
	}

	/**
	 * Builds a local Calendar from the first reply object; the device month is 1-based, so month 3
	 * becomes Calendar.MONTH 2 (March), and milliseconds are zeroed so the result is whole
	 * seconds.
	 */
	public Date  getTime (String service)
	{
		JSONArray jarr = exec(service, null);
		Calendar c = Calendar.getInstance();
		JSONObject jobj;

		if (jarr == null)
			return null;

		try {
			jobj = (JSONObject) jarr.get(0);
			c.set(Calendar.YEAR,  (int) ((Long) jobj.get("year")).longValue());
			c.set(Calendar.MONTH, (int) ((Long) jobj.get("month")).longValue() - 1);
			c.set(Calendar.DATE,  (int) ((Long) jobj.get("day")).longValue());
			c.set(Calendar.HOUR_OF_DAY,  (int) ((Long) jobj.get("hour")).longValue());
			c.set(Calendar.MINUTE, (int) ((Long) jobj.get("minute")).longValue());
			c.set(Calendar.SECOND, (int) ((Long) jobj.get("second")).longValue());
			c.set(Calendar.MILLISECOND, 0);
		} catch (NumberFormatException e) {
			this.verboseWARN(e.getMessage());
			return null;

		}

		c.getTime();
		
		return c.getTime();
	}

	@Override
	public  boolean setTime (int hours)
	{
		return setTime("set_system_date_time.fcgi", hours);
	}

	/**
	 * Sends the current local time shifted by hours, which may be negative, with month converted
	 * back to 1-based; true only means exec got a reply, whatever its content.
	 */
	public  boolean setTime (String service, int hours)
	{
		JSONObject jobj = new JSONObject();
		Calendar c = Calendar.getInstance();
		// Adding hours rolls the date as needed: at 23:00 with hours=2 the device gets 01:00 on
		// the next day.
		c.add(Calendar.HOUR,hours);

		jobj.put("day",		c.get(Calendar.DAY_OF_MONTH));
		jobj.put("month",	c.get(Calendar.MONTH)+1);
		jobj.put("year",	c.get(Calendar.YEAR));
		jobj.put("hour",	c.get(Calendar.HOUR_OF_DAY));
		jobj.put("minute",	c.get(Calendar.MINUTE));
		jobj.put("second",	c.get(Calendar.SECOND));

		return exec(service,jobj.toJSONString()) != null;
	}

	

	@Override
	public void getInfo (JSONObject jobj_out)
	{
		getInfo("get_about.fcgi",jobj_out);
	}

	/**
	 * Copies every key of the first reply object into jobj_out, overwriting keys already there; on
	 * a null reply jobj_out is left untouched.
	 */
	public void getInfo (String service, JSONObject jobj_out)
	{
		JSONArray jarr = exec(service, null);

		if (jarr == null) {
			this.verboseDEBUG("arr is null");
			return;
		}

		JSONObject jobj = (JSONObject) jarr.get(0);

		 for (Object key: jobj.keySet()) {
			jobj_out.put(key,jobj.get(key));
		}

		return;
	}


	



	/**
	 * Requests event lines starting at getNsr() through Getopts.httpPerform with a raw byte body
	 * instead of exec, so login is called here directly. Returns -1 on IOException, -2 on a null
	 * response, otherwise the NSR after the last line parsed.
	 */
	@Override
	public int  getEvents (JSONArray jarr_out)
	{
		int initial_nsr = this.getNsr();
		String response;
		JSONObject jobj = new JSONObject();
		String urlparams = "session=" + this.session;

		jobj.put("initial_nsr",initial_nsr);

		try {
			this.login();
			String urlp = "session=" + this.session;
			byte[] data = jobj.toJSONString().getBytes();
			response = Getopts.httpPerform (this,
							getURL(this.ip, this.port, "get_afd.fcgi", urlp),
							"\n",
							"application/json",
							data
						);
						
		} catch (IOException e) {
			this.verboseFATAL(e.getMessage());
			return -1;
		}

		if (response == null)
			return -2;
		
		// Accepts both CRLF and LF line endings.
		String[] lines = response.split("\\r?\\n");

		int last_nsr = 0;
		for (int i = 0; i < lines.length; i++) {
			// Lines shorter than 34 characters are skipped without a warning.
			if (lines[i].length() < 34)
				continue;

			try {
				jobj = new JSONObject();
				jobj.put("afd",lines[i]);

				// The first nine characters are the NSR, e.g. "000000123..." gives 123; a
				// non-numeric prefix logs the line and skips it.
				last_nsr = Integer.parseInt(lines[i].substring(0,9));
				jobj.put("nsr", last_nsr);

				jarr_out.add(jobj);
			} catch (NumberFormatException e) {
				this.verboseWARN("Linha invalida: '" + lines[i] + "'");
			}
		}

		// With no line parsed last_nsr stays 0, so the result is 1 whatever initial_nsr was.
		return last_nsr+1;

	}

	/**
	 * Pages through load_users.fcgi with limit 100 and a growing offset, renaming keys and adding
	 * cracha, bio_qty, cod and codigo to each user.
	 */
	@Override
	public JSONArray  getUsers ()
	{
		JSONObject jobj = new JSONObject();
		JSONObject resp;
		JSONObject user;
		int limit = 100;
		int offset = 0;
		
		// old key, new key
		String[][] keys_pairs = {
			{"name", "nome"},
			{"password", "senha"}
		};

		JSONArray users_arr = new JSONArray();

		// Stops only on a null reply, a reply without "users", or an empty page; each page costs a
		// 20 s execList wait, so 250 users take four calls (offsets 0, 100, 200, 300), about 80 s.
		for (;;) {

			JSONArray jarr_out;

			// Coleta os usuarios do equipamento sempre limitando a 100
			jobj.put("limit", limit);
			jobj.put("offset", offset);

			jarr_out = execList("load_users.fcgi", jobj.toJSONString());

			if (jarr_out == null) {
				break;

			}

			resp = (JSONObject) jarr_out.get(0);
			if (!resp.containsKey("users")) {
				break;

			}
			jarr_out = (JSONArray) resp.get("users");


			if (jarr_out.size() < 1) {
				break;

			}
			Iterator<JSONObject> iterator = jarr_out.iterator();
			while (iterator.hasNext()) {
				user = iterator.next();

				// Modifica a chave para adequar ao padrao do sistema
				for (String[] keys_pair: keys_pairs) {
					String k1 = keys_pair[0];
					String k2 = keys_pair[1];

					// Moves the value to the system key and removes the device key, so a user
					// keeps only one of the two names.
					if (user.containsKey(k1)) {
						user.put(k2, user.get(k1));
						user.remove(k1);

					}
				}

				// bio_qty : quantidade de biometrias cadastradas, obtida
				// juntamente com a listagem de usuarios.
				user.put("bio_qty", user.get("templates_count"));

				// rfid must be a Long or the cast throws; the original rfid key stays alongside
				// cracha.
				user.put("cracha", convertRFID_code2nominal((Long) user.get("rfid")));
				user.put("cod",0);
				user.put("codigo",0);
				users_arr.add(user);

			}


			offset += limit;

		}


		return users_arr;
	}

	/**
	 * For each entry with a numeric pis, loads that user with templates and stores them under
	 * "templates"; returns how many entries got templates.
	 */
	@Override
	public int getBio (JSONArray jarr)
	{
		// One-slot counter shared with perform through Util.jsonIter and read back as the result.
		int [] ints = {0};

		

		IfaceJSONIter iface = new IfaceJSONIter () {

			@Override
			public int perform (JSONObject entry, Object[] objs, int[] ints) {
				long pis;
				JSONObject user;

				if (entry.containsKey("pis") == false)
					return 0;

				try {
					// pis is read through toString, so a string or a number works; each lookup
					// waits 500 ms here plus 20 s inside execList.
					pis = Long.parseLong(entry.get("pis").toString());


					Thread.sleep(500);
					user = get(pis);
					if (user==null)
						return  0;


				} catch (NumberFormatException e) {
					verboseWARN("PIS invalido: " + entry.get("pis").toString());
					return 0;
				}
				catch (InterruptedException e) {
					verboseERROR(e.getMessage());
					return 0;
				}

				JSONArray templates = (JSONArray) user.get("templates");
				if (templates.size() < 1)
					return 0;

				JSONArray jarr = new JSONArray();
				for (int i = 0; i < templates.size(); i ++) {
					JSONObject jobj = new JSONObject();

					// Each raw template is wrapped with vendor "idclass", the only vendor sendBio
					// accepts.
					jobj.put("template", templates.get(i));
					jobj.put("vendor", "idclass");
					jarr.add(jobj);
				}
				entry.put("templates", jarr);
				ints[0]++;

				return 0;
			}

			// Asks load_users.fcgi for one pis with templates and returns the first user, or null
			// when the reply, its "users" key or the list is missing.
			private JSONObject get(long pis){
				JSONObject jobj = new JSONObject();
				ArrayList<Long> pis_list = new ArrayList<Long>();
				JSONObject user;
				pis_list.add(pis);
				jobj.put("users_pis", pis_list);
				jobj.put("templates",true);

				session = null;

				JSONArray jarr = execList("load_users.fcgi", jobj.toJSONString());

				if (jarr == null) {
					return null;
				}
				jobj = (JSONObject) jarr.get(0);

				if (!jobj.containsKey("users")) {
					return null;

				}

				jarr = (JSONArray) jobj.get("users");

				if (jarr.size() < 1) {
					return null;

				}

				user = (JSONObject) jarr.get(0);

				return user;
			}
		};

		Util.jsonIter(jarr, iface,null, ints);

		return ints[0];
	}

	/**
	 * Entries lacking pis, cracha or nome are skipped. tipo "excluir" removes the user, anything
	 * else adds or updates it. Returns insertions plus removals answered.
	 */
	@Override
	public int sendUsers (JSONArray jarr, JSONArray jarr_out)
	{
		int [] ints = {0,0};
		
		IfaceJSONIter iface = new IfaceJSONIter(){
			@Override
			public int perform (JSONObject jobj_in,
				     Object[] objs,
				     int[] ints)
			{
				JSONArray jarr_out = (JSONArray) objs[0];
				JSONParser parser	= new JSONParser();
				JSONObject jobj;
				// Base record (code 0, not admin, empty bars) onto which name, password, pis and
				// rfid are laid.
				String default_user = "{\"code\":0,\"admin\":false,\"bars\":\"\"}";

				String [] fixed_keys = {"pis","cracha","nome"};
				for (String key: fixed_keys) {
					if (jobj_in.containsKey(key) == false)
						return 0;
				}

				try {
					long pis = Long.parseLong(jobj_in.get("pis").toString());

					if (jobj_in.containsKey("tipo")) {
						if (jobj_in.get("tipo").toString().equals("excluir")) {
							Thread.sleep(1000);
							// removeUser returns true whenever the device replies, even with an
							// error, so those removals are counted too.
							if (this.removeUser(jobj_in, pis, jarr_out))
								ints[1]++;
							return 0;
						}
					}
					jobj = (JSONObject) parser.parse(default_user);

					String[][] keys_pairs = {
						{"nome","name"},
						{"senha","password"},
					};

					for (String[] keys_pair: keys_pairs) {
						if (jobj_in.containsKey(keys_pair[0]))
							jobj.put(keys_pair[1],jobj_in.get(keys_pair[0]));

					}

					jobj.put("pis", pis);
					jobj.put("rfid", convertRFID_nominal2code(jobj_in.get("cracha").toString()));

					if (this.insertUpdateUser(jobj_in, pis, jobj, jarr_out))
						ints[0]++;
				}
				 catch (ParseException e) {
					verboseWARN("Erro ao tentar processar user default JSON.");
					return 0;
				} catch (InterruptedException e) {
					verboseERROR("Sleep Fail.");
				}

				return 0;
			}

			// Sends remove_users.fcgi for one pis and records the outcome with status 0 (removed),
			// 1 (no reply) or 2 (device error).
			private boolean removeUser(JSONObject jobj_in,long pis,JSONArray jarr_out) {
				JSONObject jobj = new JSONObject(), jobj_tmp;
				JSONArray jarr = new JSONArray();

				String str;

				session = null;
				// Cria o vetor com os pis para exclusao
				ArrayList<Long> pis_list = new ArrayList<Long>();
				pis_list.add(pis);
				jobj.put("users", pis_list);



				// Solicita a remocao do PIS no equipamento
				jarr = exec("remove_users.fcgi",jobj.toJSONString());

				if (jarr == null) {
					str = "Falha ao tentar excluir PIS: " + pis;
					addResult(jobj_in,jarr_out,str, 1);

					return false;

				}

				jobj_tmp = (JSONObject) jarr.get(0);
				if (jobj_tmp.containsKey("error")) {
					str = "Falha ao tentar excluir PIS: " + pis + " ("+ jobj_tmp.get("error") + ")";
					addResult(jobj_in, jarr_out, str, 2);
				} else {
					str = "PIS: " + pis + " excluido.";
					addResult(jobj_in,jarr_out,str, 0);
				}

				return true;
			}

			// Tries add_users.fcgi, then update_users.fcgi if the add gets no reply or an "error";
			// each try waits 1 s and drops the token. The first success records "incluido" and
			// returns true; if both fail, status 1 is recorded.
			private boolean insertUpdateUser(JSONObject jobj_in,
						         long pis,
						         JSONObject jobj_user,
							 JSONArray jarr_out
			)
			throws InterruptedException
			{
				JSONObject jobj;
				JSONArray jarr = new JSONArray();
				String str;

				String [] services = new String[2];

				services[0] = "add_users.fcgi";
				services[1] = "update_users.fcgi";

				for (String service: services) {
					Thread.sleep(1000);
					session = null;
					JSONArray arr = new JSONArray();
					arr.add(jobj_user);

					jobj = new JSONObject();
					jobj.put("users",arr);

					jarr = exec(service, jobj.toJSONString());

					if (jarr == null || ((JSONObject)jarr.get(0)).containsKey("error")) {
						continue;
					}

					str = "PIS: " + pis + " incluido.";
					addResult(jobj_in,jarr_out,str, 0);

					return true;

				}

				str = "Erro ao tentar incluir PIS: " + pis;
				addResult(jobj_in,jarr_out,str, 1);

				return false;
			}
		};
		Util.jsonIter(jarr, iface,new Object[]{jarr_out},ints);

		return ints[0] + ints[1];
	}


	/**
	 * For each entry with templates, builds a device user record, keeps only "idclass" templates,
	 * removes the stored templates, then sends update_users.fcgi; returns the number of entries
	 * accepted.
	 */
	@Override
	public int sendBio (JSONArray jarr, JSONArray jarr_out)
	{
		int [] ints = {0};

		// Collects the template string of each entry with vendor "idclass" into objs[1], the array
		// already placed in the user record.
		IfaceJSONIter iface_templates = new IfaceJSONIter() {
			@Override
			public int perform (JSONObject template,
					    Object[] objs,
					    int[] ints)
			{
				JSONObject jobj  = (JSONObject) objs[0];
				JSONArray jarr   = (JSONArray) objs[1];

				if (!template.containsKey("template"))
					return 0;

				// Somente templates do vendor idclass
				if (!template.containsKey("vendor"))
					return 0;

				if (template.get("vendor").toString().equals("idclass") == false)
					return 0;

				jarr.add(template.get("template").toString());

				return 0;
			}
		};

		IfaceJSONIter iface = new IfaceJSONIter () {
			@Override
			public int perform (JSONObject entry, Object[] objs, int[] ints) {
				JSONArray jarr_out = (JSONArray) objs[0];
				JSONArray jarr;
				JSONObject jobj, user_jobj;
				// Each row is source key, device key, default: a null source always writes the
				// default, and a null default makes the source key required, so a missing nome
				// skips the entry.
				String [][] str_keys_pairs = {
					{"nome", "name", null},
					{null, "bars", ""},
					{"senha", "password", ""}
				};
				// Same layout as above, with the default parsed as a long.
				String [][] long_keys_pairs = {
					{null, "code", "0"},
					{"cracha","rfid",null},
					{"pis","pis",null}
				};

				user_jobj = new JSONObject();

				long pis = 0;

				if (entry.containsKey("templates") == false)
					return 0;



				for (String[] keys_pair: str_keys_pairs) {
					if (keys_pair[0] == null) {
						user_jobj.put(keys_pair[1], keys_pair[2]);
						continue;
					}

					if (entry.containsKey(keys_pair[0])) {
						user_jobj.put(keys_pair[1], entry.get(keys_pair[0]).toString());
					} else {
						if (keys_pair[2] == null)
							return 0;
						user_jobj.put(keys_pair[1], keys_pair[2]);
					}
				}

				for (String[] keys_pair: long_keys_pairs) {
					long val;
					try {
						// A null default makes parseLong throw, so val falls back to 0; such rows
						// are required fields.
						val = Long.parseLong(keys_pair[2]);
					} catch (NumberFormatException e) {
						val = 0;
					}

					if (keys_pair[0] == null) {
						user_jobj.put(keys_pair[1], val);
						continue;
					}

					if (entry.containsKey(keys_pair[0])) {
						String val_str = entry.get(keys_pair[0]).toString();

						// cracha goes through convertRFID_nominal2code; pis is parsed and, if
						// invalid, logs an error and skips the entry.
						if (keys_pair[0].equals("cracha")){
							val = convertRFID_nominal2code(val_str);
						} else {
							try {
								val = Long.parseLong(val_str);
							} catch (NumberFormatException e) {
								verboseERROR("Campo '" + keys_pair[0] + "' valor invalido: " + val_str);
								return 0;
							}
						}
						user_jobj.put(keys_pair[1], val);
						if (keys_pair[0].equals("pis"))
							pis = val;
						continue;
					} else {
						if (keys_pair[2] == null) {
							return 0;

						}
						user_jobj.put(keys_pair[1], val);
						continue;
					}
				}

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					return 0;
				}

				jobj = new JSONObject();
				session = null;

				jarr = new JSONArray();
				user_jobj.put("templates",jarr);

				Util.jsonIter((JSONArray) entry.get("templates"),iface_templates,new Object[]{jobj,jarr,jarr_out},null);

				// No "idclass" template means nothing is sent and the stored templates stay
				// untouched.
				if (jarr.size() < 1)
					return 0;

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					return 0;
				}

				// Removendo template anterior
				this.remove(pis);

				jarr = new JSONArray();
				jarr.add(user_jobj);
				jobj.put("users",jarr);

				String str = null;


				jarr = exec("update_users.fcgi", jobj.toJSONString());

				if (jarr == null) {
					str = "Falha ao enviar biometria - PIS: " + pis;
					verboseERROR(str + " - " + jobj.toString());
					addResult(entry,jarr_out,str, 1);
					return 0;
				}

				jobj = (JSONObject) jarr.get(0);
				if (jobj.containsKey("error") == true) {
					str = "Falha ao enviar biometria - PIS: " + pis + " (" + jobj.get("error") + ")";
					addResult(entry,jarr_out,str, 2);
					return 0;
				}

				str = "Biometria cadastrada - PIS: " + pis;
				addResult(entry,jarr_out,str, 0);
				ints[0]++;

				return 0;

			}

			// Asks update_users.fcgi to drop the templates of pis; the reply is ignored and true
			// is always returned.
			private boolean remove(long pis){
				JSONObject jobj = new JSONObject(), tpl_jobj;
				JSONArray tpl_jarr;

				tpl_jobj = new JSONObject();
				tpl_jobj.put("remove_templates", true);
				tpl_jobj.put("pis", pis);

				session = null;

				tpl_jarr = new JSONArray();
				tpl_jarr.add(tpl_jobj);

				jobj = new JSONObject();
				jobj.put("users",tpl_jarr);

				exec("update_users.fcgi", jobj.toJSONString());


				return true;

			}
		};

		Util.jsonIter(jarr,iface,new Object[]{jarr_out},ints);

		return ints[0];
	}

	@Override
	protected int getEndIterDelay () {
		return -1;

	}
}
