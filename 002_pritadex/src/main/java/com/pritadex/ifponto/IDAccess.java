/*
 * Talks to an access-control device through a JSON object API, either by calling its .fcgi
 * endpoints directly or by queuing commands that the device pulls from a local HTTP server. exec
 * picks the transport, and in the push case addCmd, handler and waitData pass the reply back
 * through the shared jresponse field and the inherited cmdQueue and confirmList. User upkeep is
 * built on that transport: updateUser looks the user up in a cached list and then inserts or
 * updates it, with cards and templates added afterwards. getInfo works out a clock offset that
 * getEvents uses to turn device log times into local timestamps.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.HttpServer;
import com.pritadex.utils.IfaceJSONIter;
import com.pritadex.utils.Producer;
import com.pritadex.utils.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Each method builds its request as nested JSONObject values and turns a null reply into an
 * IFPONTO_config error code or a negative number.
 */
public class IDAccess extends ControlID {
	protected final String SET_SYSTEM_TIME = "set_system_time";
	protected final String SYSTEM_INFORMATION = "system_information";
	protected final String LOAD_OBJECTS = "load_objects";
	protected final String SET_CONFIGURATION = "set_configuration";
	
	protected final String CREATE_OBJECTS = "create_objects";
	protected final String MODIFY_OBJECTS = "modify_objects";
	protected final String DESTROY_OBJECTS = "destroy_objects";
	
	protected final String USER_SET_IMAGE_LIST = "user_set_image_list";
    
	/**
	 * Indexed by the numeric event field of an access log; getEvents drops index 3 and any index
	 * of 14 or more, so those entries never reach the output.
	 */
	protected static final String[] EVENT = {"---","Equipamento inválido","Parâmetros de regra de identificação inválidos","Não identificado","Identificação pendente","Timeout na identificação", "Acesso negado", "Acesso autorizado","Acesso pendente","Usuário não é administrador","Acesso não identificado","Acesso através de botoeira","Acesso através da interface WEB","Desistência de entrada"};
	/**
	 * Measured in seconds, because getUsers(Object) compares it with epoch seconds.
	 */
	protected long ten_minutes = 60 * 10;
	/**
	 * Local clock minus device clock in seconds, rounded by getInfo to a whole number of hours;
	 * zero means it has not been computed yet.
	 */
	protected long timediff = 0;
	/**
	 * Written by handler when the device posts a reply, and read by exec after waitData returns;
	 * exec clears it before queuing so an older reply is not returned.
	 */
	protected JSONObject jresponse = null;
	
	public IDAccess(JSONObject config) {
    	super(config);
    }

	public IDAccess(IfpontoDBAcesso db,JSONObject config) {
    	super(db,config);
    }
	
	/**
	 * Uses direct .fcgi calls when no HTTP server thread is available or MODO is above zero, and
	 * returns the first element of the reply array. Otherwise it registers this device with the
	 * server, queues the command and blocks until handler stores a reply. It returns null on any
	 * failure.
	 */
	protected JSONObject exec(String action,JSONObject jdata) {
		int modo = 0;
		if(config.containsKey("MODO")) {
			 modo = Integer.parseInt(config.get("MODO").toString());
		}
		//server mode
		Thread th = HttpServer.initServer(config);
		if(th == null || modo > 0) {
			JSONArray res = this.exec(action+".fcgi",jdata.toString());
			if(res == null||res.size()<1) return null;
			return (JSONObject) res.get(0);
		}else {
			// Without this reset a reply left over from an earlier command could be returned as
			// the answer to this one.
			jresponse = null;
			HttpServer.addDevice(this);
			addCmd(action,jdata);
			// A negative result is treated as a timeout or failure, so the device is deregistered
			// before null is returned.
			int r = waitData();
			if(r< 0) {
				HttpServer.removeDevice(this);
				return null;
			}
			return jresponse;
		}
	}

	/**
	 * Ignores the raw body and passes an empty object on, so a POST through this overload has no
	 * "response" key and gets makeResponse(null).
	 */
	public byte[] handler(String[] headers, String type, String path, String [] GET, String data) {
		return handler(headers, type, path, GET, new JSONObject());
    }
	
	/**
	 * Answers device polls. Without an endpoint argument it pops the next queued command, or sends
	 * an empty body when the queue is empty. With an endpoint argument the body is the reply to a
	 * command: it is stored in jresponse for exec and null is returned.
	 */
	@SuppressWarnings("unchecked")
	public byte[] handler(String[] headers, String type, String path, String [] GET, JSONObject jdata) {
    	if(jdata == null) {
        	return makeResponse(null);
    	}
    	
    	String content = "";
    	String endpoint = Util.getValueFromArgs(GET,"endpoint");
    	byte[] out = null;
    	
    	// A POST must carry a "response" key; any other POST is answered at once and neither the
    	// queue nor jresponse changes.
    	if(type.equals("POST") && jdata != null) {
    		if(!jdata.containsKey("response")){
    			return makeResponse(null);	
    		}
    		String resp = jdata.get("response").toString();
    		sendMessage(DEBUG,"==>"+resp+"<==");
    	}
    	
    	if(endpoint==null) {//proximo comando da fila
    		if(cmdQueue.isEmpty()) {
    			out=makeResponse("");
    		}else {
    			content = cmdQueue.remove();
    			out = makeResponse(content);
    		}
    	}else {//resposta    			
    		// The reply is taken from the "response" string when it parses as JSON, and otherwise
    		// the whole body is kept.
    		if(!jdata.containsKey("response")){
    			jresponse = jdata;	
    		}else
	    		try {	    	    			
	    			JSONParser parser = new JSONParser();
	    			String aux = jdata.get("response").toString();
	    			jresponse =(JSONObject)parser.parse(aux);
	    		}catch(ParseException pe) {
	    			jresponse = jdata;
	    		}
    		
    		// deviceId is added to jdata, so it shows up in jresponse only when jresponse is jdata
    		// itself, which is when the body had no parsable "response".
    		if(endpoint.equals(this.SYSTEM_INFORMATION)) {
    			jdata.put("deviceId",Util.getValueFromArgs(GET,"deviceId"));
    		}
    		
    		// Removes one pending command id for each reply, in the order addCmd queued them.
    		if(confirmList.size()>0) {
	    		confirmList.remove(0);
    		}
    	} 
    	
		// Records when the device last made contact, on both the poll path and the reply path.
		last = new Date().getTime();
		
		return out;
    }
	
	public boolean checkDevice(String ip,String[] dataIn) {
		return checkDevice(ip,dataIn,"deviceId");
	}
 
	protected int deleteObjects(String obj,String key,long id) {
		JSONObject main = new JSONObject();
		JSONObject where = new JSONObject();
		JSONObject objs = new JSONObject();
		JSONObject exec_res;
		
		// Produces a request such as {"object":"cards","where":{"cards":{"user_id":7}}}, which
		// removes every row of that object whose key equals the id.
		main.put("object",obj);
		main.put("where",where);
		
		where.put(obj,objs);
		objs.put(key,id);
		
		exec_res = this.exec(DESTROY_OBJECTS,main);
		if(exec_res == null)
			return IFPONTO_config.valueOf("ERRO_DELETE").codigo;
		
		return 0;
	}
	
	/**
	 * Splits the user's templates into fingerprint records, sent with create_objects, and face
	 * images, sent with user_set_image_list only when modelo is idface. It returns 0 if at least
	 * one of the two sends succeeded.
	 */
	@SuppressWarnings("unchecked") 
	protected int insertTemplates(JSONObject juser,int id) {
		if(!juser.containsKey("templates") || !(juser.get("templates") instanceof JSONArray))
			return IFPONTO_config.valueOf("BIO_NAO_ENCONTRADA").codigo;
		
		IfaceJSONIter iter = new IfaceJSONIter() {
			@Override
			public int perform(JSONObject jtemp, Object[] pars, int[] q) {
				
				int user_id = (int) pars[0];
				JSONArray valuesBio = (JSONArray) pars[1];
				JSONArray valuesFace = (JSONArray) pars[2];
			    
			    String[] ks = {"vendor","template"};
			    
			    for(String k : ks) {
			    	if(!jtemp.containsKey(k)) return 0;
			    }
			    String vendor = jtemp.get("vendor").toString();
			    String template = jtemp.get("template").toString();
			    
			    if(template.equals("")) {
			    	return 0;
			    }
			    
			    JSONObject reg = new JSONObject();
				reg.put("user_id", user_id);
				if(vendor.equals("idclass") || vendor.equals("idbio")) {
					// The counter q[0] also goes up for face images, so fingerprint ids can skip
					// numbers. For user 25 the first template gets (25+100000)*100+0 = 10002500
					// and the next 10002501.
					reg.put("id", ((user_id+100000)*100)+q[0]);
					reg.put("finger_type", 0);
				    reg.put("template", jtemp.get("template"));
				    
				     
			   		valuesBio.add(reg);
			   		q[0]++;
			    }
			    
			    // A photo is resized before sending, and a template that cannot be resized is
			    // skipped without being counted.
			    if(vendor.equals("jpg")) {
			    	template = Device.resizePhotoTemplate(template);
			    	if(template == null) return 0;
			    	
			    	reg.put("timestamp", System.currentTimeMillis() / 1000L);
			    	reg.put("image", template);
			    	valuesFace.add(reg);
			   		q[0]++;
			    }

				return 0;
			}
		};
		
		boolean ok = false;
		JSONObject res;
		
		JSONObject mainBio = new JSONObject();
		JSONObject mainFace = new JSONObject();
		
		JSONArray valuesBio = new JSONArray();
		JSONArray valuesFace = new JSONArray();

		mainBio.put("object","templates");
		mainBio.put("values",valuesBio);
		
		mainFace.put("match", true);
		mainFace.put("user_images", valuesFace);

		
		int[] q = {0}; 
		Object[] pars = {id,valuesBio,valuesFace};

		Util.jsonIter((JSONArray) juser.get("templates"),iter,pars,q);
		// q[0] counts both kinds, so zero means no usable template was found at all.
		if(q[0] <= 0) return IFPONTO_config.valueOf("BIO_NAO_ENCONTRADA").codigo;
		
		if(valuesBio.size() > 0) {
			res = this.exec(CREATE_OBJECTS,mainBio);
			// A failed fingerprint send is final only when there are no faces to try; otherwise ok
			// stays false and the face step decides.
			if(res == null && valuesFace.size() < 1) {
				return IFPONTO_config.valueOf("ERRO_INSERT_BIO").codigo;
			}else {
				if(res != null) ok = true;
			}
		}	
		
		// On any other model the face images are dropped, and if there were no fingerprints the
		// method falls through to ERRO_INSERT_BIO.
		if(valuesFace.size() > 0 && modelo.equalsIgnoreCase("idface")){
			res = this.exec(USER_SET_IMAGE_LIST,mainFace);

			if(res == null) {
				return IFPONTO_config.valueOf("ERRO_INSERT_FACE").codigo;
			}else {
				JSONObject ret = res;
				if(ret.containsKey("results")) {
					JSONArray results = (JSONArray) ret.get("results");
					// Only the first result is checked, and a missing success flag counts as
					// success.
					JSONObject result = (JSONObject) results.get(0);
					if(result.containsKey("success")) {
						if(!(Boolean)result.get("success")) {
							return IFPONTO_config.valueOf("ERRO_INSERT_FACE").codigo;
						}
					}
				}
				ok = true;
			}
		}
		
		// ok is set only by a successful send.
		if(ok)
			return 0;
		else
			return IFPONTO_config.valueOf("ERRO_INSERT_BIO").codigo;
	}

	/**
	 * Reads card numbers from "nro_cartao", turns each with convertRFID_nominal2code into the
	 * numeric code, and uses that code as both id and value. Entries that do not parse are
	 * skipped. With no valid cards it returns 0 without calling the device.
	 */
	@SuppressWarnings("unchecked") 
	protected int insertCards(JSONObject juser,int id) {
		String card = "nro_cartao";
		
		IfaceJSONIter card_iter = new IfaceJSONIter() {
			@Override
			public int perform(JSONObject jcard, Object[] pars, int[] q) {
				int user_id = (int) pars[0];
				JSONArray values = (JSONArray) pars[1];

				JSONObject reg = new JSONObject();
			    try {
			    	String val = jcard.get("nro").toString();
			    	long value = ControlID.convertRFID_nominal2code(val);
			    	reg.put("user_id",user_id);
			    	reg.put("id", value);
			    	reg.put("value", value);
			    	values.add(reg);	
			    }
			    catch(java.lang.NumberFormatException nfe) {}			        
				return 0;
			}
		};
		
		JSONObject main = new JSONObject();
		JSONArray values = new JSONArray();
		
		main.put("object","cards");
		main.put("values",values);
		
		Object[] pars = {id,values};
		
		Util.jsonIter((JSONArray) juser.get(card),card_iter,pars,null);
		if(values.size()<1)
			return 0;
	    
		JSONObject res = this.exec(CREATE_OBJECTS,main);
		if(res == null)
			return IFPONTO_config.valueOf("ERRO_INSERT_CRACHA").codigo;
		
		return 0;

	}

	/**
	 * Links the user to access rule 1; insert ignores the result.
	 */
	@SuppressWarnings("unchecked") 
	protected int bindTimeSpan(int id) {

		JSONObject main = new JSONObject();		
		main.put("object","user_access_rules");
		
		JSONArray values = new JSONArray();		
		main.put("values",values);		
	
		JSONObject reg = new JSONObject();
		
		reg.put("user_id", id);
		reg.put("access_rule_id", 1);
		values.add(reg);
		
		JSONObject res = this.exec(CREATE_OBJECTS,main);
		
		if(res == null)
			return IFPONTO_config.valueOf("ERRO_INSERT_REGRAS_ACESSO").codigo;
		
		return 0;
	}
	
	/**
	 * Creates the user with the given code as both id and registration, then adds cards and the
	 * access rule. It returns the card result, so a failed rule link does not change the return
	 * code.
	 */
	@SuppressWarnings("unchecked") 
	protected int insert(JSONObject juser,int id) {
		JSONObject main = new JSONObject();		
		main.put("object","users");
		
		JSONArray values = new JSONArray();		
		main.put("values",values);		
	
		JSONObject reg = new JSONObject();
		
		reg.put("id", id);
		reg.put("registration", ""+id);
		reg.put("password", "");
		reg.put("salt", "");
		reg.put("name", juser.get("nome"));
		values.add(reg);
		
		JSONObject res = this.exec(CREATE_OBJECTS,main);
		
		if(res == null)
			return IFPONTO_config.valueOf("ERRO_INSERT_USER").codigo;
		
		int r = insertCards(juser,id);
		
		bindTimeSpan(id);
		
		return r;

	}
	
	/**
	 * Renames the user, then replaces its cards by deleting all of them and inserting the current
	 * list. The results of the modify and the delete are not checked, so only the card insert
	 * decides the return code.
	 */
	@SuppressWarnings("unchecked") 
	protected int update(JSONObject juser,int id){
		JSONObject main = new JSONObject();		
		JSONObject values = new JSONObject();		
		JSONObject where = new JSONObject();	
		JSONObject users = new JSONObject();	
	
		main.put("object","users");
		main.put("values",values);
		main.put("where",where);
	
		
		where.put("users", users);	

		values.put("name", juser.get("nome"));
		values.put("registration", ""+id);
		
		users.put("id", id);
		
		this.exec(MODIFY_OBJECTS,main);
		
		deleteObjects("cards","user_id",id);
		
		int r = insertCards(juser,id);

		return r;
	}
	
	//reload the users when the cached list is null or older than 10 minutes
	public JSONArray getUsers(Object user_data) {
	    // ctx must be an Object[] with at least three slots: index 1 holds a Long of epoch seconds
	    // for the last load and index 2 the cached user array.
	    Object[] ctx = (Object[]) user_data;

	    long now = new Date().getTime() / 1000L;
	    long last = (long)ctx[1];
		JSONArray users = (JSONArray) ctx[2];

		// If the load returns null, the timestamp is still set but the null cache makes the next
		// call load again.
		if(users == null || ((now - last) > ten_minutes)) {
			users = this.getUsers();
			ctx[1] = now;
		}

	    ctx[2]= users;
		return users;
	}



	/**
	 * Needs nome, codigo and nro_cartao. It then scans the cached device user list for an id equal
	 * to codigo and calls update when found or insert when not. Entries whose id does not parse
	 * are ignored.
	 */
	@SuppressWarnings("unchecked") 
	public int updateUser(Object ctx,JSONObject juser) {
		
		IfaceJSONIter iter = new IfaceJSONIter() {		
			
			@Override
			public int perform(JSONObject reg, Object[] pars, int[] q) {
				int codigo = (int) pars[0];
				boolean[] exist = (boolean[]) pars[1];

				if(!reg.containsKey("id")) return 0;
				int id = 0;
				try {
					id = Integer.parseInt(reg.get("id").toString());
					if(id != codigo) return 0;
				}catch(java.lang.NumberFormatException nfe) {return 0;}
				
				
				exist[0] = true;
				// Returning 1 marks the match; exist[0] is what the caller reads.
				return 1;
			}
		};
		
		int r = 0;
		int codigo;
		boolean[] exist;
		JSONArray cid_users;
	
		String[] ks = {"nome","codigo","nro_cartao"};
		
		for(String key: ks) {
			if(!juser.containsKey(key)) return IFPONTO_config.valueOf("FALTA_PARAMETRO").codigo;
		}
		
		// pegar lista de usuarios ja cadastrados
		cid_users = this.getUsers(ctx);
		if(cid_users == null) {
			return IFPONTO_config.valueOf("ERRO_GET_USERS").codigo;
		}
		
		codigo = Integer.parseInt(juser.get("codigo").toString());

		exist = new boolean[1]; 
		exist[0] = false;
		
		// The list may be up to ten minutes old, so a user created on the device since then is not
		// seen, and insert is called for it.
		Util.jsonIter(cid_users,iter,new Object[] {codigo,exist},null);
		if(exist[0])
			r = this.update(juser,codigo);
		else
			r = this.insert(juser,codigo);
		return r;
	
	}
	/** Deleta os dados do usuario 
	 */
	@SuppressWarnings("unchecked")
	public int deleteUser(Object ctx,JSONObject juser) {
		long id = Long.parseLong(juser.get("codigo").toString());
		
		// Cards are removed before the user; only the user deletion result is returned.
		int r = deleteObjects("cards","user_id",id);
		r = deleteObjects("users","id",id);

		return r;
	}
	
	public int sendUserBio(Object ctx,JSONObject juser) {
		int id,r;
		
		// A delete request is refused here with BIO_NAO_ENCONTRADA, and it never reaches the
		// device.
		if(juser.containsKey("tipo") && juser.get("tipo").equals("excluir")) 
			return IFPONTO_config.valueOf("BIO_NAO_ENCONTRADA").codigo;
		r = updateUser(ctx,juser);
		if(r != 0) return r;
		
		id = Integer.parseInt(juser.get("codigo").toString());

		// Existing templates are cleared first, whatever the result, so the device ends with only
		// the templates sent now; the insert result is returned.
		r = this.deleteUserBio(ctx,juser);
		r = this.insertTemplates(juser, id);
	    
		return r;
	}
	
	public int deleteUserBio(Object ctx,JSONObject juser) {
		long id = Long.parseLong(juser.get("codigo").toString());
			
		int r = deleteObjects("templates","user_id",id);

		return r;
	
	}
	
	/**
	 * Loads the user's templates from the device and replaces juser's "templates" with {vendor,
	 * encode, template} entries. A reply without a templates key returns OK and leaves juser
	 * unchanged.
	 */
	@SuppressWarnings("unchecked")
	public int getUserBio(Object ctx,JSONObject juser) {
		
		IfaceJSONIter iter = new IfaceJSONIter() {		
			
			@SuppressWarnings("unchecked")
			@Override
			public int perform(JSONObject jtemp, Object[] pars, int[] q) {

			    JSONArray jtemps = (JSONArray) pars[0];
			    
			    JSONObject reg = new JSONObject();
		    	String temp = jtemp.get("template").toString();
				reg.put("vendor", "idclass");
				reg.put("encode", "b64");
	    		reg.put("template", temp);

			    jtemps.add(reg);

				return 0;
			}
		};
		
		int id = Integer.parseInt(juser.get("codigo").toString());
		
		JSONObject req = new JSONObject();
		JSONObject where = new JSONObject();
		JSONObject where_temp = new JSONObject();

		
		req.put("object","templates");
		req.put("where",where);
		
		where.put("templates",where_temp);
		where_temp.put("user_id",id);

		
		JSONObject e = this.exec(LOAD_OBJECTS,req);
		if(e == null) {
			return IFPONTO_config.valueOf("BIO_NAO_ENCONTRADA").codigo;
		}

		if(!e.containsKey("templates")) {
			return IFPONTO_config.valueOf("OK").codigo;
		}

		JSONArray temps = (JSONArray) e.get("templates");
		JSONArray juser_temps = new JSONArray();

		juser.put("templates", juser_temps);
		
		Util.jsonIter(temps,iter,new Object[] {juser_temps} ,null);
		
		return IFPONTO_config.valueOf("OK").codigo;
	}	
	
	@SuppressWarnings("unchecked")
	public int setPushConfiguration(String ip,int port) {
		// The period and timeout are sent as strings.
		int period = 1;
		int timeout = 5000;
		JSONObject push_server;
		JSONArray res;
		
		// An empty ip falls back to this host's local IP; if that is null too, -1 is returned.
		if(ip == null || ip.equals("")) ip = Util.getLocalIP(Producer.androidContext);
	
		if(ip == null || port< 1) {
			return -1;
		}
		
		JSONObject req = new JSONObject();
		push_server = new JSONObject();
		
		push_server.put("push_remote_address", ip+":"+port);
		push_server.put("push_request_period",period+"");
		push_server.put("push_request_timeout",timeout+"");
		
		req.put("push_server", push_server);
		
		// Calls the .fcgi endpoint directly and does not use the push queue that exec may pick.
		res = this.exec(SET_CONFIGURATION+".fcgi", req.toString());
		if(res == null){
			return -2;
		}
		
		return 0;
	}
	
	@SuppressWarnings("unchecked")
	public int setMonitorConfiguration(String hostname,int port,String path,long timeout_milis) {
		JSONObject monitor;
		JSONArray res;
		
		// Timeouts under 1000 ms are raised to 1000.
		if(timeout_milis<1000) timeout_milis=1000;
		
		if(hostname == null || hostname.equals("")) hostname = Util.getLocalIP(Producer.androidContext);
	
		if(hostname == null || port< 1) {
			return -1;
		}
		
		JSONObject req = new JSONObject();
		
		monitor = new JSONObject();
		monitor.put("request_timeout",timeout_milis);
		monitor.put("hostname",hostname);
		monitor.put("port",port+"");
		monitor.put("path",path);
				
		req.put("monitor", monitor);
		
		// Returns -2 when the device gives no reply, as the push variant does.
		res = this.exec(SET_CONFIGURATION+".fcgi", req.toString());
		if(res == null){
			return -2;
		}
		
		return 0;
	}
	
	/*informacao para controlar o controlid no local in out*/
	@SuppressWarnings("unchecked")
	public int createServerConfiguration(String server_ip,int server_port,String server_name,String server_path) {
		JSONArray res;
		
		if(server_ip == null || server_ip.equals("")) server_ip = Util.getLocalIP(Producer.androidContext);
	
		if(server_ip == null || server_port< 1) {
			return -1;
		}
		
		JSONObject req = new JSONObject();
		JSONArray values = new JSONArray();
		JSONObject create_devices = new JSONObject();
		
		create_devices.put("name",server_name);
		create_devices.put("ip", "http://"+server_ip+":"+server_port+"/"+server_path);
		create_devices.put("public_key", "");
		
		values.add(create_devices);
		
		req.put("object","devices");
		req.put("values", values);
		
		res = this.exec(CREATE_OBJECTS+".fcgi", req.toString());
				
		if(res == null || res.size()<1){
			return -2;
		}else {
			JSONObject p1 = (JSONObject)res.get(0);
			if(p1==null){
				return -3;
			}
			
			if(!p1.containsKey("ids") 
			|| p1.get("ids")==null 
			|| ! (p1.get("ids") instanceof JSONArray)
			|| ((JSONArray)p1.get("ids")).size()<1
			|| ((JSONArray)p1.get("ids")).get(0)==null
				) {
				return -4;
			}
			
			// Read as a long, the type org.json.simple gives to integer numbers.
			long id = (long)(((JSONArray)p1.get("ids")).get(0));
			
			JSONObject obj = new JSONObject();
			JSONObject server_id = new JSONObject();
			
			server_id.put("server_id",id+"");
			
			obj.put("online_client", server_id);
			
			JSONArray r = this.exec(SET_CONFIGURATION+".fcgi", obj.toString());
			
			if(r == null){
				return -2;
			}
				
		}
				
		return 0;
	}
	
	/**
	 * Deletes every device entry with this name; returns -2 when there is no reply.
	 */
	public int destroyServerConfiguration(String server_name) {
		JSONArray res;
		JSONObject req = new JSONObject();
		JSONObject device = new JSONObject();
		JSONObject values = new JSONObject();
		
		
		values.put("name", server_name);
		device.put("devices", values);
		
		req.put("object","devices");
		req.put("where", device);
		
		res = this.exec(DESTROY_OBJECTS+".fcgi", req.toString());
				
		if(res == null){
			return -2;
		}
				
		return 0;
	}
	
	/**
	 * The three settings are sent as strings under the "general" section.
	 */
	@SuppressWarnings("unchecked")
	public int setOnlineModoPro(int modo,int local_identification,String password_only) {
		JSONArray res;
		JSONObject req = new JSONObject();
		JSONObject device = new JSONObject();
		JSONObject values = new JSONObject();
		
		device.put("online", modo+"");
		device.put("local_identification", local_identification+"");
		device.put("password_only", password_only);
		
		values.put("general", device);
		req.put("general", device);
		
		res = this.exec(SET_CONFIGURATION+".fcgi", req.toString());
				
		if(res == null){
			return -2;
		}
				
		return 0;
	}	
	@SuppressWarnings("unchecked")
	public int updateServerConfiguration(String server_ip,int server_port,long server_id,String server_path) {
		JSONArray res;
		
		if(server_ip == null || server_ip.equals("")) server_ip = Util.getLocalIP(Producer.androidContext);
	
		if(server_ip == null || server_path == null) {
			return -1;
		}
		
		JSONObject req = new JSONObject();
		JSONObject device = new JSONObject();
		JSONObject create_devices = new JSONObject();
		JSONObject values = new JSONObject();
		
		create_devices.put("ip", server_ip+":"+server_port+"/"+server_path);
				
		values.put("id", server_id);
		device.put("devices", values);
		
		req.put("object","devices");
		req.put("values", create_devices);
		req.put("where", device);
		
		res = this.exec(MODIFY_OBJECTS+".fcgi", req.toString());
				
		if(res == null){
			return -2;
		}
				
		return 0;
	}
	
	/**
	 * Only tells whether the load got a reply; the device list itself is discarded.
	 */
	public int loadServerConfiguration() {
		JSONArray res;
		JSONObject req = new JSONObject();
		
		req.put("object", "devices");
		
		
		res = this.exec(LOAD_OBJECTS+".fcgi", req.toString());
				
		if(res == null){
			return -2;
		}
				
		return 0;
	}
	
	/**
	 * Returns the post-incremented cmdid so each queued command gets a new id.
	 */
	protected int addCmd(String endpoint,JSONObject jbody) {
		int id = cmdid++;
		
		JSONObject jcmd = new JSONObject();		

		jcmd.put("verb", "POST");
		jcmd.put("contentType", "application/json");
		jcmd.put("endpoint", endpoint);
		jcmd.put("body", jbody);
		
		cmdQueue.add(jcmd.toString());
		// confirmList grows with each queued command and handler shrinks it with each reply, so
		// its size is the number of replies still expected.
		confirmList.add(id);
		
		return id;
	}
	
	/**
	 * Copies serial, version, time, network, deviceId and uptime from the device into jconfig when
	 * present. It also recomputes timediff, and if no time is returned reftime stays 0.
	 */
	@SuppressWarnings("unchecked")
	public void getInfo(JSONObject jconfig) {
		Date dt;
		String key;
		long reftime =0;
		long hour = 3600;

		JSONObject jsrequest = new JSONObject();

		JSONObject data = this.exec(SYSTEM_INFORMATION,jsrequest);		
		if(data==null) {
			sendMessage(ERROR,"Falha ao tentar recuperar info.");
			return;
		}
		String[] keys = {"serial","version","time","network","deviceId","uptime"};
		for(String k : keys) {
			if(data.containsKey(k)) {
				key = k;
				if(key.equals("time")) reftime = (long) data.get(k);
				jconfig.put(k, data.get(k));
			}
		}
		dt = new Date();
		
		// round the clock difference to the nearest hour
		timediff = (dt.getTime()/1000) - reftime;
		// Local seconds minus device seconds, rounded to the nearest hour. 10830 becomes 10800,
		// and 12700 (remainder 1900 > 1800) becomes 14400. Negative values round toward zero
		// because Java remainders keep the sign: -5400 gives -3600.
		long div = timediff/hour;
		if((timediff % hour)> hour/2)
			timediff = (div+1)*hour;
		else
			timediff = div*hour;

	}
	
	public Date getTime() {		
		Date dt;
		
		JSONObject jinfo = new JSONObject();
		this.getInfo(jinfo);
		
		if(!jinfo.containsKey("time")) return null;
			
		Calendar calendar = Calendar.getInstance();
		long millis = ((long)jinfo.get("time")) * 1000;
		// Device seconds are scaled to milliseconds, and the local zone and DST offsets are
		// subtracted.
		dt = new Date(millis - (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)));

		return dt;
	}
	
	/**
	 * The request body comes from the inherited getSetTimeRequest with the given diff.
	 */
	public boolean setTime(int diff) {
		
		JSONObject json = this.getSetTimeRequest(diff);
		
		JSONObject res = this.exec(SET_SYSTEM_TIME,json);
				
		if(res == null){
			return false;
		}
				
		return true;
		
	}
	
	/**
	 * Loads access logs with ids from getNsr() to getNsr()+50 inclusive, at most 51 records, and
	 * appends converted entries to offs. It returns -2 when there is no reply, 0 when there is no
	 * access_logs key, and otherwise the id of the last record iterated plus 1, or 1 if none were.
	 */
	@SuppressWarnings("unchecked")
	public int getEvents(JSONArray offs) {
		IfaceJSONIter iter = new IfaceJSONIter() {		
			@SuppressWarnings("unchecked")
			@Override
			public int perform(JSONObject log,Object[] pars, int[] nsr) {
		   		SimpleDateFormat fmt = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss" );
		   		JSONArray logs =  (JSONArray) pars[0];
		   		JSONObject off =  new JSONObject();

		   		// Source and target names in pairs. A null target means the field is required but
		   		// copied by hand below: event becomes text and time becomes datahora.
		   		String[] keys = {"id","nsr","user_id","codigo","card_value","cracha","log_type_id","tipo_evento","event",null,"time",null};

		   		for(int i = 0; i+1<keys.length;i+=2) {
		   		   if(!log.containsKey(keys[i])) return 0;
			   	}
		   		
             	for(int i = 0; i+1<keys.length;i+=2) {
	   		    	if(keys[i+1]!= null) {
	   		    		String val = log.get(keys[i]).toString();
	   		    		// Empty and "0" values are left out of the output entry.
	   		    		if(val == null || val.equals("") || val.equals("0")) continue;;
	   		    		if(keys[i+1].equals("cracha")) {
	   		    			off.put(keys[i+1],ControlID.convertRFID_code2nominal((long)log.get(keys[i])));
	   		    		}else {
	   		    			off.put(keys[i+1],val);
	   		    		}	   		    		
	   		    	}
		   		}
		   		
		   		// nsr is set before the event filter, so a skipped record still moves the next
		   		// starting id past it.
		   		nsr[0] = Integer.parseInt(off.get("nsr").toString());
		   		
		   		long i = (long)log.get("event");

		   		// Event 3 and unknown codes are dropped, and every kept record is marked as an
		   		// entry with "I".
		   		if(i >= IDAccess.EVENT.length || i == 3)  return 0;
		   			    		   		
   				off.put("sentido","I");

   				off.put("event", IDAccess.EVENT[(int)i]);

		   		// Adding timediff moves device time onto the local clock. With a device time of
		   		// 1000 s and timediff 3600, the stored instant is 4600000 ms.
		   		long t = (((long)log.get("time")) + timediff) * 1000;
		   		Date dt = new Date();		   		
		   		dt.setTime(t);
		   		off.put("datahora",fmt.format(dt));    		   		
		   		logs.add(off);
		   		
				return 0;
			}
		};
		
		// Zero also happens when the clocks agree to within half an hour, and then getInfo runs
		// again on each call.
		if(timediff==0) {
			this.getInfo(new JSONObject());			
		}		
		
		JSONObject req = new JSONObject();
		
		req.put("object","access_logs");
		
		JSONObject where = new JSONObject();
		JSONObject id = new JSONObject();
		
		id.put(">=", this.getNsr());
		id.put("<=", this.getNsr()+50); 
		
		where.put("id", id);
		
		JSONObject access_logs = new JSONObject();
		
		access_logs.put("access_logs", where);

		req.put("where", access_logs);
		
		JSONObject data = this.exec(LOAD_OBJECTS, req);		
		
		if(data == null) {
			sendMessage(ERROR,"(2) Falha ao tentar recuperar eventos.");
			return -2;
		}
		
		if(!data.containsKey("access_logs")) return 0;

		int[] nsr = {0};
		sendMessage(DEBUG,data.get("access_logs").toString());
	    Util.jsonIter((JSONArray) data.get("access_logs"),iter,new Object[] {offs},nsr);

		return nsr[0]+1;
	}
	/**
	 * Returns the raw users array from the device, or null when there is no reply.
	 */
	@Override
	public JSONArray getUsers() {
		JSONObject req = new JSONObject();	
		req.put("object", "users");
		JSONObject data = this.exec(LOAD_OBJECTS,req);
		
		if(data == null) {
			return null;
		}
		
		return (JSONArray) data.get("users");

	}
}
