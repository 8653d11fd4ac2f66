/*
 * Manages users and fingerprint templates on a device reached through exec and execList, which
 * post JSON to .fcgi endpoints, and reads its punch log. Incoming user JSON uses keys such as
 * cracha, nome, senha, pis and cpf. Methods map these to the device fields name, password, rfid,
 * pis and cpf, and turn replies back into IFPONTO_config codes. Whether the model string contains
 * 671 decides if CPF is sent and required alongside PIS. Several calls clear session before exec
 * and sleep between requests.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.IfaceJSONIter;
import com.pritadex.utils.Util;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class IDClass extends ControlID {

	public IDClass(JSONObject iconfig) {
		super(iconfig);
	}

	/**
	 * Returns the cpf value as text, or "0" when it is absent, null or empty, so callers always
	 * pass a string on to Util.formatCpf.
	 */
	protected String getCPF(JSONObject juser) {
		if (juser.get("cpf") == null || juser.get("cpf").toString().isEmpty()) {
			return "0";
		}
		try {
			return juser.get("cpf").toString();
		} catch (NumberFormatException nfe) {
			return "";
		}

	}


	/**
	 * A missing or non-numeric pis both give 0, which callers treat as no PIS; for example "12a"
	 * yields 0.
	 */
	protected long getPIS(JSONObject juser) {
		if (!juser.containsKey("pis")) {
			return 0;
		}
		try {
			return Long.parseLong(juser.get("pis").toString());
		} catch (NumberFormatException nfe) {
			return 0;
		}

	}

	/**
	 * Builds the device user record from the default literal plus mapped nome and senha. Returns
	 * null when cracha or nome is missing, or when there is neither a nonzero PIS nor, on a 671
	 * model, a nonzero CPF.
	 */
	protected JSONObject checkList(JSONObject juser) {
		JSONParser parser = new JSONParser();
		String default_user = "{\"code\":0,\"admin\":false,\"bars\":\"\"}";
		JSONObject ciduser = null;
		String[][] ft = { 
			{ "nome" , "name" }, 
			{ "senha", "password" } };
		long pis = 0;
		long cpf = 0;
		for (String key : new String[] { "cracha", "nome"}) {
			if (!juser.containsKey(key)) {
				return null;
			}
		}
		if (juser.containsKey("pis")) {
			pis = getPIS(juser);
		}
		// CPF is read only on 671 models, so elsewhere a user with only a CPF fails the check
		// below.
		if ((juser.containsKey("cpf")) && (modelo.indexOf("671") > 0)) {
			cpf = Util.formatCpf(getCPF(juser));
		}

		if ((pis == 0) && (cpf == 0)) {
			sendMessage(WARN, "Falta PIS e CPF.");
			return null;
		}
		try {
			// Parsing the literal gives a fresh object on each call, so the puts below never alter
			// a shared default.
			ciduser = (JSONObject) parser.parse(default_user);
			for (String[] pair : ft) {
				if (juser.containsKey(pair[0])) {
					ciduser.put(pair[1], juser.get(pair[0]));
				}
			}
			// pis is written even when it is 0, which happens on a 671 model when only the CPF was
			// given.
			ciduser.put("pis", pis);
			if (modelo.indexOf("671") > 0)
				ciduser.put("cpf", cpf);
			return ciduser;
		} catch (ParseException ioe) {
			verboseWARN("Erro ao tentar processar user default JSON.");
			return null;
		}
	}


	// Recebe o JSON original (parametro juser) e o tratado (Requisicao control id) 
	private int insertUpdateUser(JSONObject juser, JSONObject ciduser) throws InterruptedException {
		JSONObject req = new JSONObject();
		JSONArray batch = new JSONArray();
		// Começa tentando adicionar caso já exista usuário nada acontece, caso não exista será gerado o mesmo.
		for (String cmd : new String[] { "add", "update" }) {
			Thread.sleep(1000);			
			session = null;
			JSONArray list_ciduser = new JSONArray();
			list_ciduser.add(ciduser);
			req.put("users", list_ciduser);
			batch = exec(cmd + "_users.fcgi", req.toJSONString());
			if (batch != null) {
				JSONObject ret = (JSONObject) batch.get(0);
				if (!ret.containsKey("error")) {
					return 0;
				}
			}
		}
		// Só retorna esse erro se tiver falha de inserção e de update.
		if (modelo.indexOf("671") > 0)
			return IFPONTO_config.valueOf("ERRO_INSERT_CPF").codigo;
		return IFPONTO_config.valueOf("ERRO_INSERT_PIS").codigo;

	}

	public int updateUser(Object ctx, 
			JSONObject juser) {
		int ret = 0;
		// Skips cards whose ativo is "0" and writes each other card's nro into the shared refs[0]
		// slot passed in pars[0].
		IfaceJSONIter iter= new IfaceJSONIter() {  
			public int perform(JSONObject cart, Object[] pars, int[] c) {
				if ((cart.containsKey("ativo")) && (cart.get("ativo").toString().equals("0")))
					return 0;
				String[]rs = (String[])pars[0]; 
				rs[0] = cart.get("nro").toString();
				return 1;
			}
		};
		String [] refs =new String[]{""};
		// nro_cartao takes precedence over cracha; if it holds no active card, refs[0] stays empty
		// and the missing-badge code is returned.
		if (juser.containsKey("nro_cartao")){
			int[] count=new int[]{0};
			JSONArray nros=(JSONArray) juser.get("nro_cartao");
			Util.jsonIter(nros, iter, new Object[]{refs}, count);
		} else if (juser.containsKey("cracha")){
			refs[0] = juser.get("cracha").toString();
		}
		if (refs[0].isEmpty())
			return IFPONTO_config.valueOf("FALTA_PARAMETRO_CRACHA").codigo;
		// The chosen number is written back as cracha, so checkList and the rfid conversion below
		// both use it.
		juser.put("cracha", refs[0]);
		JSONObject ciduser = checkList(juser);
		if (ciduser == null) {
			// Retorna o erro de insercao.
			if (modelo.indexOf("671") > 0)
				return IFPONTO_config.valueOf("ERRO_INSERT_PIS").codigo;
			return IFPONTO_config.valueOf("ERRO_INSERT_CPF").codigo;

		}
		try {
			// The device stores the badge as a numeric rfid derived from the nominal badge text.
			long rfid=ControlID.convertRFID_nominal2code(juser.get("cracha").toString());
			ciduser.put("rfid", rfid);
			ret=insertUpdateUser(juser, ciduser);
		} catch (InterruptedException  ie) {
			verboseERROR("Sleep Fail.");
		}
		return ret;
	}

	public int deleteUser(Object ctx, 
			JSONObject juser) {
		JSONObject req = new JSONObject();
		JSONArray batch = new JSONArray();
		// PIS is required on every model; CPF is additionally required on 671 models.
		long pis = getPIS(juser);
		long cpf = Util.formatCpf(getCPF(juser));
		if (pis == 0) {
			return IFPONTO_config.valueOf("FALTA_PARAMETRO_PIS").codigo;

		}
		if ((cpf == 0) && (modelo.indexOf("671") > 0)) {
			return IFPONTO_config.valueOf("FALTA_PARAMETRO_CPF").codigo;
		}
		session = null;
		ArrayList<Long> list_pis = new ArrayList<Long>();
		list_pis.add(pis);

		ArrayList<Long> list_cpf = new ArrayList<Long>();
		list_cpf.add(cpf);
		// On a 671 model the CPF list replaces the PIS list under users, so only one identifier
		// list is sent.
		req.put("users", list_pis);
		if (modelo.indexOf("671") > 0) {
			req.put("users", list_cpf);
		}
		// A null batch means no reply and maps to a communication error; an error key in the first
		// reply maps to a delete error.
		batch= exec("remove_users.fcgi", req.toJSONString());
		if (batch == null) {
			return IFPONTO_config.valueOf("ERRO_COMUNICACAO").codigo;
		}
		JSONObject ret = (JSONObject) batch.get(0);
		if (ret.containsKey("error")) {
			return IFPONTO_config.valueOf("ERRO_DELETE").codigo;
		}
		return 0;
	}




	// Bio


	//Importante: Tentar dar o remove antes de mandar gravar a biometria. Ler direto o nó de templates
	public int sendUserBio(Object ctx, 
			JSONObject juser) {
		//Iter para listar templates
		IfaceJSONIter templatesIter = new IfaceJSONIter() {
			// pars[1] is the templates array already attached to jciduser, so matching entries
			// land directly in the outgoing record. Only entries whose vendor is idclass or idbio
			// and that carry a template are collected.
			public int perform(JSONObject jtemplate, Object[] pars, int[] c) {
				JSONArray templates = (JSONArray) pars[1];
				if (!jtemplate.containsKey("template"))
					return 0;
				if (jtemplate.containsKey("vendor")&&((jtemplate.get("vendor").toString().equals("idclass"))||(jtemplate.get("vendor").toString().equals("idbio")))){
					templates.add(jtemplate.get("template").toString());
				}
				return 0;
			}
		};
		// Mapeamento para id biometria Hard coded, somente leitura
		//Atencao PIS
		String[][] from2string = { 
				{"nome","name",null},
				{null,"bars",""},
				{"senha","password",""}
		};
		// Each row is source key, device key, default. A null source writes the default
		// unconditionally, and a null default makes the source key mandatory. Long defaults are
		// parsed from the third column, and a null default becomes 0.
		String[][] from2long = { 
				{null,"code","0"},
				{"cracha","rfid",null},
				{"pis","pis",null},
				{"cpf","cpf",null}
		};
		JSONObject jciduser = new JSONObject();
		long pis = 0;
		long cpf = 0;
		// Verfica se existe biometria
		if (!juser.containsKey("templates"))
			return IFPONTO_config.valueOf("BIO_NAO_ENCONTRADA").codigo;
		// nome is mandatory, bars is always the empty string, and senha falls back to the empty
		// string.
		for (String e[] : from2string) {
			if (e[0] == null)
				jciduser.put(e[1], e[2]);
			else
				if (juser.containsKey(e[0])) {
					jciduser.put(e[1], juser.get(e[0]).toString());
				}
				else {
					if (e[2] == null) { 
						return IFPONTO_config.valueOf("FALTA_PARAMETRO").codigo;
					}
					jciduser.put(e[1], e[2]);
				}
		}
		// The code row has no source and is written as 0, while cracha, pis and cpf are all
		// mandatory here on every model.
		for (String e[] : from2long) {
			long default_val;
			try {
				default_val = Long.parseLong(e[2]);
			} catch (NumberFormatException nfe){
				default_val = 0;
			}
			if (e[0] == null)
				jciduser.put(e[1], default_val);
			else
				if (juser.containsKey(e[0])) {
					String val = String.valueOf(juser.get(e[0]));
					// cpf passes through getCPF and Util.formatCpf, and its textual result is
					// parsed back to a long below.
					if (e[0].equals("cpf")){
						val = Util.formatCpf(getCPF(juser))+"";
					}
					// cracha is converted by convertRFID_nominal2code rather than parsed as a
					// plain number.
					if (e[0].equals("cracha")){
						default_val=ControlID.convertRFID_nominal2code(val);
					}
					else {
						try {
							default_val = Long.parseLong(val);
						} catch (NumberFormatException nfe){
							verboseERROR("Campo '"+e[0]+"' valor invalido: "+val);
							return IFPONTO_config.valueOf("PARAMETRO_INVALIDO").codigo;
						}
					}
					jciduser.put(e[1], default_val);
					if (e[0].equals("pis")) 
						pis = default_val;
					// The CPF is sent on every model but is kept for the failure log only on 671
					// models.
					if ((e[0].equals("cpf")) && (modelo.indexOf("671") > 0)) 
						cpf = default_val;
				}
				else {
					if (e[2] == null) 
						return IFPONTO_config.valueOf("FALTA_PARAMETRO").codigo;
					else jciduser.put(e[1], default_val);
				}
		}           
		
		try{
			// Um tempo entre operacoes
			Thread.sleep(500);
		} catch (InterruptedException ie){
			return IFPONTO_config.valueOf("ERRO_INTERNO").codigo;
		}
		JSONObject req = new JSONObject();
		session = null;
		JSONArray templates = new JSONArray();
		jciduser.put("templates", templates);
		Util.jsonIter((JSONArray)juser.get("templates"),templatesIter, new Object[]{req,templates},null);

		// Only templates from the accepted vendors count, so none means not found even when the
		// templates key exists.
		if (templates.size()<1){
			return IFPONTO_config.valueOf("BIO_NAO_ENCONTRADA").codigo;
		}
		try{
			Thread.sleep(500);
		} catch (InterruptedException ie){
			return IFPONTO_config.valueOf("ERRO_INTERNO").codigo;
		} 
		// Existing templates are removed first, and update_users then sends the full record
		// carrying the new ones.
		deleteUserBio(ctx,juser);
		JSONArray list_ciduser = new JSONArray();
		list_ciduser.add(jciduser);
		req.put("users",list_ciduser);           
		JSONArray batch= null;
		batch=exec("update_users.fcgi",req.toJSONString());
		if (batch==null){
			return IFPONTO_config.valueOf("ERRO_COMUNICACAO").codigo;
		}
		JSONObject ret = (JSONObject) batch.get(0);
		if (ret.containsKey("error")) {
			verboseERROR("Falha ao enviar biometria - PIS: " + pis + " (" + ret.get("error") + ")");
			if (modelo.indexOf("671") > 0)
				verboseERROR("Falha ao enviar biometria - CPF: " + cpf + " (" + ret.get("error") + ")");
			return IFPONTO_config.valueOf("ERRO_INSERT_BIO").codigo;
		}

		return 0;
	}

	/**
	 * Asks update_users to remove the templates of the user identified by PIS, plus CPF on 671
	 * models. Returns 0 once the request is issued, whatever the reply.
	 */
	public int deleteUserBio(Object ctx, 
			JSONObject juser) {
		JSONObject reg = new JSONObject();
		long pis = getPIS(juser);
		long cpf = Util.formatCpf(getCPF(juser));
		if (pis == 0) {
			return IFPONTO_config.valueOf("FALTA_PARAMETRO_PIS").codigo;
		}
		if ((cpf == 0) && (modelo.indexOf("671") > 0)) {
			return IFPONTO_config.valueOf("FALTA_PARAMETRO_CPF").codigo;
		}
		reg.put("remove_templates", true );
		reg.put("pis", pis);
		if (modelo.indexOf("671") > 0) {
			reg.put("cpf", cpf);
		}
		session = null;
		JSONArray list_req = new JSONArray();
		list_req.add(reg);
		JSONObject req = new JSONObject();
		req.put("users", list_req);
		exec("update_users.fcgi", req.toJSONString());
		return 0;
	}






	/**
	 * Loads the user with templates by PIS, plus CPF on 671 models. Writes them back into juser as
	 * template and vendor objects tagged idclass, a vendor that sendUserBio accepts.
	 */
	public int getUserBio(Object ctx, 
			JSONObject juser) {
		if (!juser.containsKey("pis")) {
			return IFPONTO_config.valueOf("FALTA_PARAMETRO_PIS").codigo;
		}
		if (!juser.containsKey("cpf")&& (modelo.indexOf("671") > 0)) {
			return IFPONTO_config.valueOf("FALTA_PARAMETRO_CPF").codigo;
		}
		try {
			// A non-numeric pis throws NumberFormatException, reported as CPF_INVALIDO on 671
			// models and PIS_INVALIDO elsewhere.
			long pis = Long.parseLong(juser.get("pis").toString());
			long cpf = Util.formatCpf(getCPF(juser));
			JSONArray batch = new JSONArray();
			Thread.sleep(500);
			JSONObject jload;
			JSONObject req = new JSONObject(); 
			ArrayList<Long> list_pis = new ArrayList<Long>();
			list_pis.add(pis);
			ArrayList<Long> list_cpf = new ArrayList<Long>();
			list_cpf.add(cpf);
			req.put("users_pis", list_pis);
			if (modelo.indexOf("671") > 0) {
				req.put("users_cpf", list_cpf);
			}
			req.put("templates",true);
			session = null;
			batch= execList("load_users.fcgi",req.toJSONString());
			// No reply, a reply without users, no matching user and a user with no templates all
			// give the same ERRO_GET_USERS code.
			if (batch==null){  
				return IFPONTO_config.valueOf("ERRO_GET_USERS").codigo;
			}
			JSONObject obj = (JSONObject) batch.get(0);
			if (!obj.containsKey("users")){
				return IFPONTO_config.valueOf("ERRO_GET_USERS").codigo;               
			}
			JSONArray aux = (JSONArray) obj.get("users");
			if (aux.size() < 1) {
				return IFPONTO_config.valueOf("ERRO_GET_USERS").codigo;
			}
			jload= (JSONObject) aux.get((0));

			JSONArray tmps = (JSONArray) jload.get("templates");
			if (tmps.size() < 1) {
				return IFPONTO_config.valueOf("ERRO_GET_USERS").codigo;
			}
			JSONArray ntmps = new JSONArray();
			for (int i = 0; i < tmps.size(); i++) {
				JSONObject tmp = new JSONObject();
				tmp.put("template", tmps.get(i));
				tmp.put("vendor", "idclass");
				ntmps.add(tmp);
			}
			juser.put("templates", ntmps);
			return IFPONTO_config.valueOf("OK").codigo;
		} catch (NumberFormatException nfe) {
			if (modelo.indexOf("671") > 0) {
				return IFPONTO_config.valueOf("CPF_INVALIDO").codigo;
			}
			return IFPONTO_config.valueOf("PIS_INVALIDO").codigo;
		} catch (InterruptedException ie) {
			verboseERROR(ie.getMessage());
			return IFPONTO_config.valueOf("ERRO_INTERNO").codigo;
		}
	}




	/**
	 * Fetches punch-log lines from the current NSR onward through get_afd.fcgi and appends one
	 * JSON object per parsable line to offs. Returns the last parsed NSR plus one, -1 on an I/O
	 * error and -2 when no body came back.
	 */
	public int getEvents(JSONArray offs) {
		// Endpoint afd
		JSONObject req = new JSONObject();
		req.put("initial_nsr", getNsr());
		String query = "session=" + session;
		String afd;
		try {
			// login runs first so the query is rebuilt with the refreshed session; the query built
			// above is overwritten.
			login();
			query = "session=" + session;
			if (modelo.indexOf("671") > 0)
				query = "session=" + session + "&mode=671";
			byte[] data = req.toJSONString().getBytes();
			URL url = getURL(ip, port, "get_afd.fcgi", query);
			afd = Util.sendPOST(this, url, data,"application/json");
		} catch (IOException ioe) {
			verboseFATAL(ioe.getMessage());           
			return -1;
		}      
		if (afd == null)
			return -2;
		String lines[] = afd.split("\\r?\\n");
		int nsr = 0;
		if (lines.length < 1) {
			verboseWARN("AFD rejeitado: '" + afd + "'");
		}
		for (int i = 0; i < lines.length; i++) {
			// nsr|tipo_registro|
			if (lines[i].length()<20){
				verboseWARN("Linha invalida: '" + lines[i] + "'");
			} else {
				try {
					JSONObject reg = new JSONObject();
					reg.put("afd", lines[i]);
					// Struct          
					String aux = lines[i].substring(0, 9);
					nsr = Integer.parseInt(aux);
					reg.put("nsr", nsr);


					// Struct
					String tr = lines[i].substring(9, 10);
					reg.put("tipo_registro", tr);                    
					//Verifica PIS ou CPF
					if ((tr.equals("3"))&&(modelo.indexOf("671") < 0)) {
						reg.put("pis", lines[i].substring(23, 34));
					} else if ((tr.equals("3"))&&(modelo.indexOf("671") > 0)) {
						// CPF em linhas tipo 3 no modelo 671
						reg.put("cpf", lines[i].substring(35, 46));
					}
					offs.add(reg);
				} catch (NumberFormatException nfe) {
					verboseWARN("Linha invalida: '" + lines[i] + "'");
				}
			}
		}
		// If no line parsed this returns 1; otherwise it follows the last good line rather than
		// the highest NSR.
		return nsr + 1;               
	}

	/**
	 * Pages through load_users.fcgi 100 users at a time, renaming name and password to nome and
	 * senha. Stops at the first null reply, missing users key or empty page, so users read before
	 * a failure are still returned.
	 */
	public JSONArray getUsers(){
		JSONObject req = new JSONObject(); 
		JSONObject obj;
		int limit = 100;
		String [][] ft={{"name", "nome"}, { "password", "senha"}};
		JSONArray usrs = new JSONArray();
		int offset = 0;
		JSONArray aux, batch;
		while (true) {
			req.put("limit", limit);
			req.put("offset", offset);
			batch = execList("load_users.fcgi", req.toJSONString());
			if (batch == null) {
				break;
			}
			JSONObject reg;
			obj = (JSONObject) batch.get(0);
			if (!obj.containsKey("users")) {
				break;
			}
			aux = (JSONArray) obj.get("users");
			if (aux.size() < 1) {
				break;
			}
			for (Iterator<JSONObject> iterator = aux.iterator(); iterator.hasNext();) {
				reg = iterator.next();
				for (String [] pair : ft){
					if (reg.containsKey(pair[0])){
						reg.put(pair[1], reg.get(pair[0]));
						reg.remove(pair[0]);
					}
				}
				reg.put("bio_qty", reg.get("templates_count"));          
				// rfid must come back as a Long for the cast and is turned back into badge form by
				// convertRFID_code2nominal.
				reg.put("cracha", convertRFID_code2nominal((Long) reg.get("rfid")));
				reg.put("cod",0);
				reg.put("codigo",0);
				usrs.add(reg);
			}
			offset += limit;
		} // end while loop         
		return usrs;
	}

	/**
	 * Both handler overloads return null and checkDevice returns false, so this class serves no
	 * requests.
	 */
	public byte[] handler(String [] headers, String type, String path, String [] GET, JSONObject jdata){
		return null;
	}

	public byte[] handler(String [] headers, String type, String path, String [] GET, String data){
		return null;
	}

	public boolean checkDevice(String ip,String [] dataIn){
		return false;
	}

}
