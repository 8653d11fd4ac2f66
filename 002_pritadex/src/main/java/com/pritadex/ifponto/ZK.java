/*
 * Acts as the server side of a push-style time clock: `response` answers the device's `/iclock/`
 * HTTP requests, hands it queued commands and stores the table rows it uploads. The public
 * operations queue a command with `addCmd`, call `waitData`, then drain what `response` stored in
 * `info` or the user, event and biodata queues. The HTTP side and the calling side share
 * `cmdQueue`, `confirmList`, `session`, `info` and those queues. Update and delete calls only
 * enqueue; the device picks each command up on a later `getrequest`. Timestamps are converted to
 * and from the device's packed seconds count.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.HttpServer;
import com.pritadex.utils.IfaceJSONIter;
import com.pritadex.utils.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ZK extends PushDevice<IfpontoDBAcesso> {
	protected static String ForeignOrigin = "98";
	/**
	 * Transaction rows uploaded through querydata, each a flat key/value array; filled by
	 * `response` and drained by `getEvents`.
	 */
	protected Queue<String[]> eventsQueue = null; 
	/**
	 * User rows with keys already renamed by `fromTo`; drained by `getUsers`.
	 */
	protected Queue<String[]> usersQueue = null; 
	/**
	 * Biodata rows kept until the next `getBio` drains them.
	 */
	protected Queue<String[]> bioQueue = null; 
	/**
	 * Device options as flat key/value pairs, set on first registry or by a querydata body
	 * containing FirmVer; `getInfo` copies them out.
	 */
	protected String [] info = null;
	
	/**
	 * Parses in the default time zone; text that does not parse gives 0, which decodes to
	 * 2000-01-01 00:00:00.
	 */
	public static int encodeZKTime(String text) {
    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	try {
			Date dt = format.parse(text);
			return encodeZKTime(dt);
		} catch (ParseException pe) {
 		}    	
		return 0;
	}

	public static int encodeZKTime(Date date){
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(date);
    	return encodeZKTime(cal);
	}
	
    /**
     * Example: 2024-03-15 08:30:45 gives days 24*372+2*31+14 = 9004, so 9004*86400 + 30645 =
     * 777976245. Each year adds 32140800, so years from 2067 overflow int and years before 2000 go
     * negative.
     */
    public static int encodeZKTime(Calendar calendar) { 
		int year  = calendar.get(Calendar.YEAR);
		int mon   = calendar.get(Calendar.MONTH)+1;
		int day   = calendar.get(Calendar.DAY_OF_MONTH);
		int hour  = calendar.get(Calendar.HOUR_OF_DAY);
		int min   = calendar.get(Calendar.MINUTE);
		int sec   = calendar.get(Calendar.SECOND);
		
		// ZK time counts seconds since 2000 using fixed 31-day months
		int total =  (( ((year-2000)*12*31) + ((mon-1)*31) + (day-1) ) * (24*60*60))
				+ ((hour*60) + min) * 60 + sec;
		
		return total;
    } 

    /**
     * Reverses `encodeZKTime` by peeling off seconds, minutes, hours, 31-day days and 12-month
     * years. Example: 777976245 gives 45 s, 30 min, 8 h, day 15, month 2 (March), year 2024.
     */
    public static Date decodeZKTime(int zktime) { 
		int sec  = zktime % 60;
		zktime  /= 60;
		int min = zktime % 60;
		zktime  /= 60;
 		int hour = zktime % 24;
		zktime  /= 24;
		int day =  (zktime % 31) + 1;
		zktime  /= 31;
		int mon = zktime % 12;
		zktime  /= 12;
		int year = zktime + 2000;
		
    	Calendar dt = Calendar.getInstance();
		// `mon` is already zero-based as `Calendar.set` expects. Milliseconds keep the current
		// time's value, because `set` does not touch that field.
		dt.set(year, mon, day, hour, min, sec);
		return dt.getTime();
    } 

	/**
	 * Returns device-key/local-key pairs for "user" only. For any other name the single-element
	 * array gives `fromTo`'s pair loop nothing to match, so no keys are renamed.
	 */
	protected static String [] getFromTo(String tablename) 
	{
		String[] result = {""};
		if(tablename.equals("user"))
			result = new String[]{ 
					"name","nome",
					"pin"	,"codigo",
					"cardno","cracha"    };
		return result;
	}
	
	/**
	 * Renames keys in place at even positions and leaves values alone, using the first matching
	 * pair. For example, {"pin","12","cardno","9"} becomes {"codigo","12","cracha","9"}.
	 */
	protected static void fromTo(String[][] table, String tablename)
	{
		String [] fromTo = getFromTo(tablename);
		for(String [] line: table)
		{
			for(int k = 0; k + 1 < line.length; k+= 2)
				{
					for(int j = 0; j + 1 < fromTo.length; j+=2)
					{
						if(line[k].equals(fromTo[j])){
							line[k] = fromTo[j+1];
							break;
						}
					}
				}
		}
	}

    protected byte[] response(	String headers[],
				String httpmethod, 
				String httpurl, 
				String [] GET, 
				String data
			) 
	{
		// A token cookie longer than five characters sets the session to `System.identityHashCode`
		// of that String object.
		String[] cookies = HttpServer.getCookies(headers);
		String RegistryCode = "OK";
		int sess = -1;
		String token = Util.getValueFromArgs(cookies, "token");
		if( token != null && token.length() > 5 ) {
			sess = System.identityHashCode(token);
			session = sess;
		}	
		
		if(httpurl.equals("/iclock/querydata"))
		{
			if(data.contains("FirmVer"))
			{
				info = HttpServer.splitParameters(data, ",", "=");
			}

    		// Rows are tab-separated and each field is key=value; `tablename` in the query string
    		// says which queue receives them.
    		String [][] table = HttpServer.splitTable( data, "\t", "=");
			
			String tablename = Util.getValueFromArgs(GET, "tablename");
			fromTo(table,tablename);
			// Bodies under four characters add no rows, but the pack counters and `last` are still
			// updated below.
			if(data.length() >= 4){
				if(tablename.equals("user")){
					for(String [] e: table)
						usersQueue.add(e);
				}		
				else if(tablename.equals("transaction")){
					for(String [] e: table)
					{
						// Adding stops once the queue holds more than 100 rows, so it never
						// exceeds 101; the rest of this upload is dropped.
						if(eventsQueue.size() > 100) break;
						eventsQueue.add(e);
					}
				}
				else if(tablename.equals("biodata")){
					for(String [] e: table)
						if(e != null)		
							bioQueue.add(e);
				}
			}

			packcnt = Util.getIntFromArgs(GET,"packcnt");
			packidx = Util.getIntFromArgs(GET,"packidx");
			last = new Date().getTime();
		}
		else if(httpurl.equals("/iclock/registry")) {
			// The first registration stores the options and issues this object's identity hash as
			// the registry code; later ones just confirm.
			if(session == 0) {	
				info = HttpServer.splitParameters(data, ",", "=");
				sess = System.identityHashCode(this);
				RegistryCode = "RegistryCode="+sess;
				session = sess;
			} else { 
				sess = session;
				RegistryCode = "registry=OK\r\n";
			}
		}
		else if(httpurl.equals("/iclock/getrequest"))
		{
			// One queued command per poll; with none queued the body stays "OK".
			if(!cmdQueue.isEmpty()){
				RegistryCode = cmdQueue.remove();
			}
		}
		else if(httpurl.equals("/iclock/push"))
		{ 
			sess = session;
			RegistryCode = "registry=OK\r\n";
			RegistryCode += "ServerVersion="+Version.getText()+"\r\n";
			RegistryCode += "ServerName=pritaDex\r\n";
			RegistryCode += "Realtime=0\r\n";
			RegistryCode += "SessionID="+sess+"\r\n";
			RegistryCode += "PushProtoVer=3.1.2\r\n";
			RegistryCode += "PushOptionsFlags=0\r\n";
		}
		else if(httpurl.equals("/iclock/ping"))
		{ 
			// keep-alive, nothing to do
		}
		else if(httpurl.equals("/iclock/devicecmd"))
		{ 
			String [] fields = HttpServer.splitParameters(data, "&", "=");
			int id = Util.getIntFromArgs(fields, "ID");
			Integer e = null;
			// The device reports a command's result by ID. The matching element is removed by
			// value, since `e` is passed as an object and not as an index.
			for(Integer i: confirmList){
				if( i.intValue() == id) { e = i; break; }
			}
			if( e != null) confirmList.remove(e);	
			
			last = new Date().getTime();
		}

		// A positive stored session wins over a token-derived one; with no session and no token
		// `sess` stays -1 and the body is null.
		if(session > 0) sess = session;
		if( sess < 0 ) return makeResponse(null);
		return makeResponse(RegistryCode);
	}

	@Override
	public boolean checkDevice(String ip, String[] dataIn) {
		return checkDevice(ip, dataIn, "SN");
	}

	@Override
	public byte[] handler(String[] headers, String type, String path, String[] GET, JSONObject jdata) {
		return null;
	}
	
	@Override
	public byte[] handler(String[] headers, String type, String path, String[] GET, String data) {
		byte[] out = null;
		// For a POST whose last header is not Content-Length, the body is taken from that last
		// header entry.
		if( type.equals("POST") && !headers[headers.length-1].startsWith("Content-Length"))
			data = headers[ headers.length-1];
		
		out = response(headers,type,path,GET, data);
		return out;
	}	
		
	public ZK(JSONObject c)
    {
        super(c);
		eventsQueue = new LinkedList<String[]>();
		usersQueue = new LinkedList<String[]>();
		bioQueue = new LinkedList<String[]>();
	}		
	
	/**
	 * Wraps the query as "C:<id>:..." and adds "DATA " unless it starts with ACCOUNT or GET. For
	 * example, id 7 with "DELETE user Pin=5" becomes "C:7:DATA DELETE user Pin=5". The id stays in
	 * `confirmList` until devicecmd reports it.
	 */
	protected int addCmd(String query) {
		int id = cmdid++;
		String cmd = ( query.startsWith("ACCOUNT") ||  query.startsWith("GET"))?
					 ("C:"+id+":"+query) : ("C:"+id+":DATA "+query );
		
		cmdQueue.add(cmd);
		confirmList.add(id);
		return id;
	}
	
	@Override
	public Date getTime() {
		HttpServer.addDevice(this);
		// The options request refreshes `info`; the value returned below is the server's current
		// time, not the device's.
		addCmd("GET OPTIONS ~SerialNumber,FirmVer,~DeviceName,LockCount,ReaderCount,"
				+ "AuxInCount,AuxOutCount,"
				+ "MachineType,~IsOnlyRFMachine,"
				+ "~MaxUserCount,~MaxAttLogCount,~MaxFingerCount,~MaxUserFingerCount,"
				+ "MThreshold,"
				+ "NetMask,"
				+ "GATEIPAddress,"
				+ "~ZKFPVersion,SimpleEventType,VerifyStyles,EventTypes,ComPwd"
				);
		waitData();
		if(session == 0)
			return null;
		return new Date();
	}

	@Override
	public boolean setTime(int diff) {
		// Sends no command; it only reports whether a session exists.
		if(session == 0)
			return false;
		return true;
	}

	@Override
	public void getInfo(JSONObject target) {
		HttpServer.addDevice(this);
		addCmd("GET OPTIONS ~SerialNumber,FirmVer,~DeviceName,LockCount,ReaderCount,"
				+ "AuxInCount,AuxOutCount,"
				+ "MachineType,~IsOnlyRFMachine,"
				+ "~MaxUserCount,~MaxAttLogCount,~MaxFingerCount,~MaxUserFingerCount,"
				+ "MThreshold,"
				+ "NetMask,"
				+ "GATEIPAddress,"
				+ "~ZKFPVersion,SimpleEventType,VerifyStyles,EventTypes,ComPwd"
				);
		waitData();

		if(session == 0 || info == null)
			return;

		// Copies each option pair into `target`, key at even index and value after it.
		for(int k = 0; k + 1 < info.length; k += 2) {	
			target.put(info[k], info[k+1]);
		}

		return;
	}
	
	@Override
	public JSONArray getUsers() {
		HttpServer.addDevice(this);
		// The answer comes back through querydata with tablename=user.
		addCmd("QUERY tablename=user,fielddesc=*,filter=*");
		waitData();
		
		JSONArray arr = new JSONArray();
		while(!usersQueue.isEmpty())
		{
			String [] line = usersQueue.remove();
			JSONObject e = new JSONObject();
			arr.add(e);

			for(int k = 0; k + 1 < line.length; k += 2) {	
				e.put(line[k], line[k+1]);
			}

		}
		
		return arr;
	}
	
	@Override
	public int getEvents(JSONArray offs) {
		int nsr = 0;
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		HttpServer.addDevice(this);
		// Passes `getNsr()-1` as MaxIndex; the rows arrive as transaction uploads into
		// `eventsQueue`.
		addCmd("ACCOUNT transaction MaxIndex="+(getNsr()-1));
		waitData();
		if( session <= 0) 
			return -1;

		// Keys paired with null are dropped from the output record.
		String [] fromTo = new String[]{	"pin","codigo"	,"index","nsr",
											"cardno",null,"maskflag",null,"inoutstate",null,
											"verified",null,"temperature", null, 
											"eventtype",null, "doorid",null};
		
		while(!eventsQueue.isEmpty())
		{
			JSONObject reg = new JSONObject();
				
			String [] e = eventsQueue.remove();

			for(int k = 0; k + 1 < e.length; k += 2) {	
				String key = e[k];
				String val = e[k+1];
				
				if(e[k].equals("eventtype")){
					key = "auth";
					int type = Integer.parseInt(val);
					// Example: type 5 or 210 maps to "L"; type 20 or 254 maps to "B".
					if((type >= 0 && type <= 19) || (type >= 200 && type <=253) ){
						val = "L";
					}
					else  val = "B";
				}
				else if(e[k].equals("time_second")){
					int ts = Integer.parseInt(e[k+1]);
					Date dt = decodeZKTime(ts);
					key = "datahora";
					val = fmt.format(dt);
				}
				else if(e[k].equals("index")){
					key = "nsr";
					nsr = Integer.parseInt(val);
				}
				else {
					for(int j = 0; j + 1 < fromTo.length; j+=2)	{
						if(key.equals(fromTo[j])){
							if(fromTo[j+1] == null){ key = null;  break; }
							key = fromTo[j+1];
							break;
						}
					}
				}
				// A pin of "0" stops reading the row at that field; the record is dropped only if
				// nothing was stored before it.
				if(key != null && key.equals("codigo") && val.equals("0")) break;
				if(key != null) reg.put(key, val);
    		}
			if(!reg.isEmpty()) offs.add(reg);
		}
		// Returns the index of the last row that carried one, 0 if none did, and -1 above when
		// there is no session.
		return nsr;
	}
	
	/**
	 * Queues no device command of its own; it consumes biodata rows uploaded after earlier
	 * `getUserBio` queries. Each user with a codigo gets every template whose pin matches and
	 * whose tmp has at least two characters, appended to a new or existing "templates" array.
	 */
	@Override
	public int getBio(JSONArray jusers) {
		super.getBio(jusers);
		IfaceJSONIter iter = new IfaceJSONIter() {
			@Override
			public int perform(JSONObject juser, Object[] pars, int [] counter) {
				if(!juser.containsKey("codigo"))
					return 0;

    			String [][] tmps = (String[][])pars[0];				

				String codigo = juser.get("codigo").toString();
				JSONArray templates = null;
				if(juser.containsKey("templates")){
					templates = (JSONArray) juser.get("templates");
				}
				else {
					templates = new JSONArray();
					juser.put("templates", templates);
				}

				for(String [] e: tmps) {	
					String pin = Util.getValueFromArgs(e, "pin");
					
					if(pin.equals(codigo)){
						String tmp = Util.getValueFromArgs(e, "tmp");
						if(tmp.length() >= 2) {
							JSONObject obj = new JSONObject();
							templates.add(obj);
							obj.put("vendor","zk_unified");
							obj.put("encode","b64");
							obj.put("template",tmp);
						}
					}
				}

				return 0;
			}
		};
		
		int i = 0;
		int qty = bioQueue.size();
		// Snapshots the queue into an array so the iterator can scan every row once per user.
		String [][] temps = new String[qty][];
		while(!bioQueue.isEmpty()) {
			temps[i++] = bioQueue.remove(); 
		}

		Util.jsonIter(jusers, iter, new Object[]{temps},null);
		return 0;
	}
	
	@Override
	public Object openContext() {
		HttpServer.addDevice(this);
		// The server thread is returned as the context object.
		Thread mainThread = HttpServer.initServer(this.config);
        return mainThread;
    }
 
    @Override
    public void closeContext(Object ctx) {
		// Ignores `ctx` and only waits via `waitData`.
		waitData();
	}
	
	@Override
	public int updateUser(Object ctx, JSONObject user) {
		String cracha = "";
		
		// device field, user key, default value
		String [][] reg = {	{"Pin"		,"codigo",null},
							{"Password"	,"senha"  ,""}, 
							{"Group"	,null     ,"1"},
							{"StartTime",null     ,"0"},
							{"EndTime"	,null     ,"0"},
							{"Name"		,"nome"	  ,null},
							{"Privilege",null	  ,"0"},
							};
		
		if(user.containsKey("cracha")) {
			cracha = user.get("cracha").toString();
			int len = cracha.length();
			// Keeps only the last five characters, so "0012345678" becomes "45678".
			if(len > 5) cracha = cracha.substring(len-5);
		}

		String cmd = "UPDATE user CardNo="+cracha;
		
		for(int i = 0; i < reg.length; i++) {
			String val = reg[i][2];

			if(reg[i][1] != null && user.containsKey(reg[i][1]))
				val = user.get(reg[i][1]).toString();
			
			// A required field (Pin from codigo, Name from nome) without a value aborts before
			// anything is queued.
			if(val == null)	return IFPONTO_config.FALTA_PARAMETRO.codigo;	
			cmd = cmd + "\t"+ reg[i][0] + "="+val;
		}

		addCmd(cmd);
		if(!user.containsKey("codigo"))
			return 0;	
		String pin = user.get("codigo").toString();
		// Links the pin to fixed timezone, door and device ids 1.
		addCmd("UPDATE userauthorize Pin="+pin+"\tAuthorizeTimezoneId=1\tAuthorizeDoorId=1\tDevID=1");
		return 0;
	}
	
	@Override
	public int deleteUser(Object ctx, JSONObject user) {
		if(!user.containsKey("codigo"))
			return IFPONTO_config.FALTA_PARAMETRO.codigo;	
		String codigo = user.get("codigo").toString();
		addCmd("DELETE user Pin="+codigo);	
		return 0;
	}
	
	/**
	 * Queues one command per usable template: zk_unified gives a biodata update, jpg is resized
	 * and sent as a biophoto, and other vendors are skipped. The counter counts queued commands;
	 * zero yields BIO_NAO_ENCONTRADA.
	 */
	@Override
	public int sendUserBio(Object ctx, JSONObject juser)  {
		IfaceJSONIter iter = new IfaceJSONIter() {
			@Override
			public int perform(JSONObject jtemp, Object[] pars, int [] counter) {
				String cmd = "";
				String pin = (String)pars[0];
				String[] keys = new String[]{"vendor","template"};
				for(String k: keys)
					if(!jtemp.containsKey(k))
						return 0;
					
				String vendor = jtemp.get("vendor").toString();
				String template = jtemp.get("template").toString();
				if(template.equals(""))
					return 0;

				if(vendor.equals("zk_unified")) {
					cmd = "UPDATE biodata Pin="+pin;
					cmd = cmd + "\tNo=0";
					cmd = cmd + "\tIndex=0";
					cmd = cmd + "\tValid=1";
					cmd = cmd + "\tDuress=0";
					cmd = cmd + "\tType=9";
					cmd = cmd + "\tMajorVer=58";
					cmd = cmd + "\tMinorVer=12";
					cmd = cmd + "\tFormat=0";
					cmd = cmd + "\tTmp="+template;
				}
				else if(vendor.equals("jpg")) {
					template = Device.resizePhotoTemplate(template);
					cmd = "UPDATE biophoto PIN="+pin;
					cmd = cmd + "\tType=9";
					cmd = cmd + "\tSize="+template.length();
					cmd = cmd + "\tContent="+template;
					cmd = cmd + "\tFormat=0";
				}
				else {
					return 0;
				}
				
				addCmd(cmd);	
				counter[0] = counter[0] + 1;
				return 0;
			}
		};

		if(!juser.containsKey("codigo"))
			return IFPONTO_config.FALTA_PARAMETRO.codigo;	

		if( !juser.containsKey("templates") || !(juser.get("templates") instanceof JSONArray)) {
			return IFPONTO_config.valueOf("BIO_NAO_ENCONTRADA").codigo;  
		} else {
			String codigo = juser.get("codigo").toString();
			int [] count = new int[]{0};
			Util.jsonIter((JSONArray)juser.get("templates"), iter, 
					new Object[]{codigo},count);
			if(count[0] <= 0)
				return IFPONTO_config.valueOf("BIO_NAO_ENCONTRADA").codigo;  	
		}

		return 0;
	}
	
	@Override
	public int deleteUserBio(Object ctx, JSONObject user){
		if(!user.containsKey("codigo"))
			return IFPONTO_config.FALTA_PARAMETRO.codigo;	
		String codigo = user.get("codigo").toString();
		addCmd("DELETE biodata Pin="+codigo);	
		return 0;
	}

	@Override
	public int getUserBio(Object ctx, JSONObject user) {
		if(!user.containsKey("codigo"))
			return IFPONTO_config.FALTA_PARAMETRO.codigo;	
		String codigo = user.get("codigo").toString();
		// Only queues the query; the rows land in `bioQueue` for a later `getBio`.
		addCmd("QUERY tablename=biodata,fielddesc=*,filter=Pin="+codigo);	
		return 0;
	}
}
