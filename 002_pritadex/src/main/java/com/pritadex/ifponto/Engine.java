/*
 * Engine is a single shared instance that keeps a static table of devices and a matching table of
 * their threads, both built from JSON by initDevices. It starts and stops each device's loop,
 * registering itself as the first listener. Its listener callbacks save collected data through the
 * database object or JSON files under "offs", track each device's current NSR and write per-device
 * status files. The database query methods look a device up by nro and then delegate. Call
 * initDevices before starting any device, since every lookup fails while the table is null.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.ConcurrentListener;
import com.pritadex.utils.IfaceJSONIter;
import com.pritadex.utils.Observer;
import com.pritadex.utils.Producer;
import com.pritadex.utils.Util;
import com.pritadex.utils.Verbosity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Engine extends Producer implements DeviceListener, VirtualEngine
{
	static private Engine engine = null; // Singleton
	/**
	 * devices and threads are parallel arrays sharing one index; slots past the number of accepted
	 * entries stay null.
	 */
	protected static Device[] devices = null;
	protected static Thread[] threads = null;
	protected final Observer observer;
	protected IfpontoDB idb = null;

	static public Engine getInstance(String[] args, IfpontoDB db, Observer obs)
	{
		// Later calls return the first instance and ignore their arguments.
		if(engine!=null) return engine;
		engine = new Engine(args, db, obs);
		return engine;
	}
	private Engine(String[] args, IfpontoDB db, Observer obs)
	{
		super(obs);
		observer = obs;
		idb = db;
	}
	/**
	 * Linear scan on the codigo string, skipping null slots; returns -1 before initDevices has run
	 * or when nothing matches.
	 */
	protected int getDeviceIndex(String codigo) {
		if(devices==null) return -1;
		for(int i=0; i<devices.length; i++) {
			Device dev = devices[i];
			if(dev==null) continue;
			if(dev.codigo.equals(codigo))
				return i;
		}
		return -1;
	}
	protected Device getDevice(int codigo) {
		// The int becomes a plain decimal string, so 7 matches a device whose codigo is "7" but
		// not "07".
		int i = getDeviceIndex(codigo+"");
		if(i<0) return null;
		return devices[i];
	}
	@Override
    public < T > Thread call(T context, ConcurrentListener< T > cl, String[] args) 
    {
    	return concurrentCall(context, cl, args);
    }
	@Override
	public int initDevices(JSONArray devs)
	{
		// params holds the CENTRALIZADORES list, the new device array and the new thread array;
		// counter[0] is the next free slot in both arrays.
		class InitDevices implements IfaceJSONIter {
			@Override
			public int perform(JSONObject jdev, Object[] params, int[] counter) {
				String nro = "";
				String codigo = "";
				String centralizador = "0";
				String centralizadores = (String) params[0];
				Device[] tempDevices = (Device[]) params[1];
				Thread[] tempThreads = (Thread[]) params[2];
				if(jdev.containsKey("codigo")) codigo = jdev.get("codigo").toString();

				// An inactive entry stops its running device and returns before being stored, so
				// that device is left out of the new table.
				if(jdev.containsKey("ativo") && jdev.get("ativo").toString().equals("0")) {
					if(getDeviceIndex(codigo)>=0) {
						stopDevice(Integer.parseInt(codigo));
					}
					return 0;
				}
				if(jdev.containsKey("nro")) nro = jdev.get("nro").toString();
				// With CENTRALIZADORES "3, 5" and nro "5", the pieces "3" and " 5" are trimmed and
				// the second matches, so centralizador becomes "1"; an empty list keeps "0".
				if(centralizadores.length()>0) {
					String[] nros = centralizadores.split(",");
					for(String r : nros) {
						if(nro.equals(r.trim())) {
							centralizador = "1";
							break;
						}
					}
				}
				// Global config is merged first, overwriting keys of the same name, so the
				// centralizador flag written next always wins.
				jdev.putAll(IfpontoDB.config);
				jdev.put("centralizador", centralizador);
				Device dev = Device.getNewDevice(jdev);
				// A device already in the table is reused with its state and thread, and the
				// freshly built object is discarded.
				if(getDeviceIndex(codigo)>=0) {
					dev = getDevice(Integer.parseInt(codigo));
				}
				if(dev==null) {
					sendMessage(Verbosity.WARN, "Falha configuração: "+jdev.toString());
					return 0;
				}
				// The NSR from JSON, or 1 when absent or null, is set even on a reused device.
				if( jdev.containsKey("nsr") && (jdev.get("nsr") != null) ) {
					dev.currentNSR = Integer.parseInt(jdev.get("nsr").toString());
				}
				else
					dev.currentNSR = 1;
				
				// The counter moves only for accepted devices, so the returned count can be
				// smaller than the number of entries.
				tempDevices[counter[0]] = dev;
				tempThreads[counter[0]] = dev.thread;
				counter[0]++;
				return 0;
			}
		};
		if(devs==null) return 0;
		int n = devs.size();
		Device[] tempDevices = new Device[n];
		Thread[] tempThreads = new Thread[n];
		String centralizadores = IfpontoDB.config.get("CENTRALIZADORES");
		int[] count = new int[]{0};
		Util.jsonIter(devs, new InitDevices(), new Object[]{centralizadores, tempDevices, tempThreads}, count);
		// The tables are swapped only after the whole array is processed; devices missing from the
		// new list drop out of the table without being stopped here.
		devices = tempDevices;
		threads = tempThreads;
		return count[0];
	}
	@Override
	public int startAllDevices(Observer obs, DeviceListener dl)
	{
		int c = 0;
		if(devices==null) return 0;
		for(Device dev : devices) {
			if(dev==null) continue;
			// Running devices are skipped and not counted, so c counts only loops started by this
			// call.
			if(dev.isAlive()) continue;
			startDevice(dev.getCodigo(), obs, dl, dev.currentNSR);
			c++;
		}
		return c;
	}
	@Override
	public void stopAllDevices()
	{
		if(devices==null) return;
		for(Device dev : devices) {
			if(dev==null) continue;
			stopDevice(dev.getCodigo());
		}
	}
	@Override
	public boolean startDevice(int codigo, Observer obs, DeviceListener dl, int nsr)
	{
		int i = getDeviceIndex(codigo+"");
		if(i<0) return false;
		Device dev = devices[i];
		if(dev==null) return false;
		Observer[] obss = new Observer[]{obs};
		// The engine is listed before dl, so its own callbacks (NSR tracking, status files) run
		// ahead of the caller's listener.
		DeviceListener[] lists = new DeviceListener[] {this, dl};
		// The slot is replaced by whatever thread the device loop returns.
		threads[i] = dev.startLoop(this, obss, lists, nsr); // note: listeners: first internal
		return true;
	}
	@Override
	public boolean stopDevice(int codigo)
	{
		Device dev = getDevice(codigo);
		if(dev==null) return false;
		dev.stopLoop();
		return true;
	}
	@Override
	/*
	 * @param  : codigo, device's database identifier
	 */
	public JSONArray getDeviceUsers(String codigo)
	{
		int i = getDeviceIndex(codigo);
		if(i<0) {
			sendMessage(Verbosity.ERROR, "Codigo não cadastrado: "+codigo);
			return null;
		}
		Device dev = devices[i];
		// Refuses while the device loop is running, so user reads never overlap a loop.
		if(dev.isAlive()) {
			dev.sendMessage(Verbosity.WARN, "Dispositivo em processamento.");
			return null;
		}
		// While getUsers runs, the device and its thread slot point at the calling thread; both
		// are cleared afterwards.
		threads[i] = dev.thread = Thread.currentThread();
		JSONArray users = dev.getUsers();
		dev.thread = null;
		threads[i] = null;
		return users;
	}
	@SuppressWarnings("unchecked")
	@Override
	public JSONArray getDBUsers(String nro)
	{
		return idb.getDeviceUsers(nro);
	}
	@SuppressWarnings("unchecked")
	@Override
	public JSONArray getDBEvents(String nro, int limit)
	{
		return idb.getLastEvents(nro,limit);
	}
	@SuppressWarnings("unchecked")
	@Override
	public JSONArray getDBDevices()
	{
		return idb.getDevices();
	}
	@SuppressWarnings("unchecked")
	@Override
	public JSONArray getDBPendingUsers(String codigo, int limit)
	{
		return idb.getPendingUsers(codigo, limit);
	}
	@SuppressWarnings("unchecked")
	@Override
	public int getDBNsr(String nro) {
		// nro must be numeric; an unknown device yields 1, the same default NSR that initDevices
		// uses.
		JSONArray dev = idb.getDeviceByNro(Integer.parseInt(nro));
		if( dev == null || dev.size()<1 || ! ((JSONObject) dev.get(0)).containsKey("codigo"))
		{
			sendMessage(Verbosity.WARN, "Device não encontrado no banco de dados.");
			return 1;
		}
		String codigo = ((JSONObject) dev.get(0)).get("codigo").toString();
		return idb.getNsr(codigo);
	}
	@SuppressWarnings("unchecked")
	@Override
	public void setDBNsr(String nro, int nsr) {
		JSONArray dev = idb.getDeviceByNro(Integer.parseInt(nro));
		if( dev == null || dev.size()<1 || ! ((JSONObject) dev.get(0)).containsKey("codigo"))
		{
			sendMessage(Verbosity.WARN, "Device não encontrado no banco de dados.");
			return;
		}
		String codigo = ((JSONObject) dev.get(0)).get("codigo").toString();
		idb.updateNsr(codigo, Integer.toString(nsr));
	}
	public int deleteDBEvents(String nro)
	{
		JSONArray dev = idb.getDeviceByNro(Integer.parseInt(nro));
		if( dev == null || dev.size()<1 || ! ((JSONObject) dev.get(0)).containsKey("codigo"))
		{
			sendMessage(Verbosity.WARN, "Device não encontrado no banco de dados.");
			return 0;
		}
		// deleteEvents receives the nro, not the codigo looked up above.
		return idb.deleteEvents(nro);
	}
	public void recollectAllDBNsr(int nsr)
	{
		String n = Integer.toString(nsr);
		// The same NSR string is passed for both arguments.
		idb.update_Recollect_All_Nsr(n, n);
	}
	public JSONObject statusDB()
	{
		return idb.statusDB();
	}
	@SuppressWarnings("unchecked")
	@Override
	public long getDBLastTimeStamp(String nro)
	{
		Date date = null;
		JSONArray lastEvent = null;
		JSONArray dev = idb.getDeviceByNro(Integer.parseInt(nro));
		if( dev == null || dev.size()<1 || ! ((JSONObject) dev.get(0)).containsKey("codigo"))
		{
			sendMessage(Verbosity.WARN, "Device não encontrado no banco de dados.");
			return 0;
		}
		lastEvent = idb.getLastEventByNro(nro);
		if( lastEvent == null || lastEvent.size()<1 ) {
			return 0;
		}
		try {
			// The timestamp is parsed in the default time zone and returned as epoch milliseconds;
			// no device, no event or a parse error all give 0.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String datahora = ((JSONObject) lastEvent.get(0)).get("datahora").toString();
			date = formatter.parse(datahora);
		} catch(Exception e) {
			return 0;
		}
		return date.getTime();
	}
	//
	// Device listener section
	//
	protected JSONObject makeStatus(Device dev, String msg, boolean reached)
	{
		// For codigo 12 and nro 3 this is offs/status_c12_n3_.json, overwritten on each call.
		String filename = "offs"+File.separator+"status_"+"c"+dev.codigo+"_n"+dev.nro+"_"+".json";
		JSONObject jstatus = new JSONObject();
		// Status times are in seconds; ultimo_contato is set only when the device was reached.
		long unixtime = (new Date().getTime())/1000;
		jstatus.put("unixtime", unixtime);
		jstatus.put("msg", msg);
		jstatus.put("notificacoes", jstatus.get("msg"));
		jstatus.put("ultimo_nsr", dev.currentNSR);
		if( reached )
			jstatus.put("ultimo_contato", unixtime);
		try {
			FileWriter file = new FileWriter(filename);
			file.write(jstatus.toJSONString());
			file.close();
		} catch (IOException ioe) {
			sendMessage(Verbosity.WARN, "Erro ao tentar salvar arquivo: "+filename);
		}
		return jstatus;
	}
	@Override
	public void onStart(JSONObject dev) {}
	@Override
	public void onStop(JSONObject dev) {}
	@Override
	public void onGetTime(JSONObject dev, Date date) {}
	@Override
	public void onSetTime(JSONObject dev, int timediff) {}
	@Override
	public void onSendUser(JSONObject dev, JSONObject user, JSONObject res, int pos, int total) {}
	@SuppressWarnings("unchecked")
	@Override
	public void onGetBio(JSONObject dev, JSONObject userBios, int pos, int total)
	{
		String codigo = dev.get("codigo").toString();
		if(devices==null) return;
		// Biometrics are saved before the device lookup, so they are stored even when the codigo
		// is not in the table.
		idb.updateBio(userBios,false);
		Device r = getDevice(Integer.parseInt(codigo));
		if(r==null) return;
		String msg = "Coletando biometrias...";
		JSONObject jstatus = makeStatus(r, msg, true);

		idb.updateStatus(dev.get("codigo").toString(), jstatus);
	}
	@Override
	public void onEvents(JSONObject jdev, JSONArray offs)
	{
		String codigo = jdev.get("codigo").toString();
		Device dev = getDevice(Integer.parseInt(codigo));
		if(dev==null || offs==null || offs.size()<1) return;
		//
		String filename = "off_c"+codigo+"_n"+dev.nro+"_"+(new Date().getTime())+".json";
		Verbosity v = new Verbosity(dev) {};
		if(!Util.saveJSONArray(v, offs, "offs", filename)) {
			sendMessage(Verbosity.ERROR, "Falha ao tentar salvar: "+filename);
			// A failed save returns before currentNSR moves forward.
			return;
		}
		int nsr = 0;
		if(offs!=null && offs.size()>0) {
			// The last record is taken as the newest; a missing or zero nsr leaves currentNSR
			// unchanged.
			JSONObject last = (JSONObject) offs.get(offs.size()-1);
			if( last.containsKey("nsr") )
				nsr = Integer.parseInt(last.get("nsr").toString());
			String msg = "Coletando registros...";
			makeStatus(dev, msg, true);
		}
		if( nsr > 0 && nsr != dev.currentNSR )
		{
			dev.currentNSR = nsr;
		}
	}
	@SuppressWarnings("unchecked")
	@Override
	public void onFinalize(JSONObject jdev, boolean online, JSONArray users, JSONArray res)
	{
		long ut;
		// Null users or results end the call before any file or status is written.
		if(devices==null || users==null || res==null) return;
		//
		String codigo = jdev.get("codigo").toString();
		Device dev = getDevice(Integer.parseInt(codigo));
		Verbosity v = new Verbosity(dev) {};
		//
		if( dev == null ) {
			sendMessage(Verbosity.ERROR, "Device não definido: -->"+jdev.toString()+"<--");
			return;
		}
		ut = new Date().getTime();
		String f = null;
		String msg = "";
		boolean reached = false;

		// Results take precedence; the users file is written only when there are no results and
		// the device is online, and its name has no timestamp, so it is overwritten.
		if( res.size() > 0 ) {
			f = "result_"+"c"+codigo+"_n"+dev.nro+"_"+ut+".json";
			Util.saveJSONArray(v, res, "offs", f);
		}
		else if( online && users.size()>0 ) {
			f = "user_"+"c"+codigo+"_n"+dev.nro+"_"+".json";
			Util.saveJSONArray(v, users, "offs", f);
		}

		if( online ) {
			reached = true;
			msg = "ONLINE";
		} else {
			// Offline with no msg gets a default message and counts as not reached; offline with a
			// msg counts as reached and keeps that text.
			if( ! jdev.containsKey("msg") ) {
				jdev.put("msg", "Falha comunicacao...");
			} else {
				reached = true;
			}
			msg = jdev.get("msg").toString();
		}
		makeStatus(dev, msg, reached);
	}
	public static final void main(String[] args)
	{
		Verbosity verb = new Verbosity() {};
		Util.saveJSONArray(verb, new JSONArray(), "offs", "abc.json");
	}
}
