/*
 * Stand-in for a time clock, behind the ifdevice4j stand-in (models of Device.getModelsC, driver NativeDevice)
 * and the tunnel device service stand-in (TunnelDeviceStub, driver TunnelDevice): it has a clock, keeps the
 * users and templates it is sent and writes an event record (NSR) for each change, as a REP does in its AFD
 * (tipo 2 empregador, 4 ajuste do relogio, 5 empregado). With a file, its state outlives the process.
 */
package com.pritadex.stubs;

import com.pritadex.ifponto.Device;
import com.pritadex.ifponto.IFPONTO_config;
import com.pritadex.utils.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class DeviceStub {

	protected final File file;
	protected JSONObject state;

	public DeviceStub(File f) {
		file = f;
		state = (f != null && f.exists()) ? (JSONObject) JSONValue.parse(Util.getContent(f.getPath())) : null;
		if (state == null) {
			state = new JSONObject();
			state.put("clockdiff", 0L);
			state.put("users", new JSONArray());
			state.put("events", new JSONArray());
			// This tipo 2 record carries no employer data. A REP's employer record holds the
			// employer's identification.
			addEvent("2", null);
		}
	}

	protected JSONArray users()  { return (JSONArray) state.get("users"); }
	protected JSONArray events() { return (JSONArray) state.get("events"); }

	public synchronized long getTime() {
		return new Date().getTime() / 1000 + ((Number) state.get("clockdiff")).longValue();
	}

	/** diff: horas em relacao ao horario do sistema (Device.setTime). */
	public synchronized void setTime(int diff) {
		state.put("clockdiff", diff * 3600L);
		addEvent("4", null);
	}

	public synchronized JSONObject getInfo() {
		JSONObject info = new JSONObject();
		int bios = 0;
		for (Object u : users())
			if (((JSONObject) u).get("templates") instanceof JSONArray)
				bios += ((JSONArray) ((JSONObject) u).get("templates")).size();
		info.put("unixtime", getTime());
		info.put("qtd_usuarios", users().size());
		info.put("qtd_biometrias", bios);
		info.put("qtd_registros", events().size());
		return info;
	}

	/** Registros com NSR maior que 'nsr'. */
	public synchronized JSONArray getEvents(int nsr) {
		JSONArray offs = new JSONArray();
		for (int i = Math.max(nsr, 0); i < events().size(); i++)
			offs.add(events().get(i));
		return offs;
	}

	public synchronized JSONArray getUsers() {
		return (JSONArray) users().clone();
	}

	/** Inclui, altera ou exclui ("tipo": "excluir") usuarios; um resultado por usuario. */
	public synchronized JSONArray sendUsers(JSONArray jusers) {
		JSONArray res = new JSONArray();
		for (Object o : jusers) {
			JSONObject juser = (JSONObject) o;
			JSONObject old = find(juser);
			int err = 0;
			String action = "excluido";
			if (Device.getID(juser) == null)
				err = IFPONTO_config.FALTA_PARAMETRO.codigo;
			else if ("excluir".equals(juser.get("tipo"))) {
				if (old == null)
					err = IFPONTO_config.USUARIO_NAO_ENCONTRADO.codigo;
				users().remove(old);
			}
			else {
				JSONObject user = (JSONObject) juser.clone();
				if (old != null && old.containsKey("templates") && !user.containsKey("templates"))
					user.put("templates", old.get("templates"));
				users().remove(old);
				users().add(user);
				action = "gravado";
			}
			if (err == 0)
				addEvent("5", juser);
			res.add(result(juser, action, err));
		}
		save();
		return res;
	}

	/** Grava os "templates" de usuarios ja cadastrados. */
	public synchronized JSONArray sendBio(JSONArray jusers) {
		JSONArray res = new JSONArray();
		for (Object o : jusers) {
			JSONObject juser = (JSONObject) o;
			JSONObject user = find(juser);
			int err = 0;
			if (user == null)
				err = IFPONTO_config.USUARIO_NAO_ENCONTRADO.codigo;
			else if (!(juser.get("templates") instanceof JSONArray))
				err = IFPONTO_config.FALTA_PARAMETRO_BIO.codigo;
			else
				user.put("templates", juser.get("templates"));
			res.add(result(juser, "biometria", err));
		}
		save();
		return res;
	}

	/** Usuarios pedidos que tem "templates". */
	public synchronized JSONArray getBio(JSONArray jusers) {
		JSONArray bios = new JSONArray();
		for (Object o : jusers) {
			JSONObject user = find((JSONObject) o);
			if (user != null && user.containsKey("templates"))
				bios.add(user.clone());
		}
		return bios;
	}

	protected JSONObject find(JSONObject juser) {
		String key = Device.getID(juser);
		if (key == null)
			return null;
		for (Object o : users()) {
			JSONObject user = (JSONObject) o;
			if (String.valueOf(juser.get(key)).equals(String.valueOf(user.get(key))))
				return user;
		}
		return null;
	}

	protected JSONObject result(JSONObject juser, String action, int err) {
		JSONObject reg = new JSONObject();
		String key = Device.getID(juser);
		if (key != null)
			reg.put(key, juser.get(key));
		for (String k : new String[] {"cod", "codigo"})
			if (juser.containsKey(k))
				reg.put(k, juser.get(k));
		reg.put("status", key +": "+ juser.get(key) +" "+ action +" - "+ IFPONTO_config.getMsg(err));
		reg.put("cod_error", err);
		return reg;
	}

	/**
	 * Only records of tipo 2, 4 and 5 are ever written here, never tipo 3 marks. A REP writes one
	 * for each punch, so getEvents here never returns punches.
	 */
	protected void addEvent(String tipo, JSONObject juser) {
		Date now = new Date(getTime() * 1000);
		JSONObject ev = new JSONObject();
		ev.put("nsr", events().size() + 1);
		ev.put("tipo_registro", tipo);
		ev.put("data", new SimpleDateFormat("ddMMyyyy").format(now));
		ev.put("hora", new SimpleDateFormat("HHmm").format(now));
		if (juser != null && juser.containsKey("pis"))
			ev.put("pis", juser.get("pis"));
		events().add(ev);
		save();
	}

	protected void save() {
		if (file == null)
			return;
		try (FileWriter fw = new FileWriter(file)) {
			fw.write(state.toJSONString());
		}
		catch (IOException ioe) {
			System.err.println("DeviceStub: falha ao gravar "+ file +" - "+ ioe.getMessage());
		}
	}
}
