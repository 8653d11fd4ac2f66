package com.pritadex.ifponto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pritadex.utils.IfaceJSONIter;
import com.pritadex.utils.Observer;
import com.pritadex.utils.Producer;
import com.pritadex.utils.Util;
import com.pritadex.utils.Verbosity;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Implements Runnable only for the deprecated run loop; startLoop starts its own anonymous
 * Runnable instead.
 */
public abstract class Device extends DeviceProducer implements Runnable
{
	//***************************************************************************************************
	//***************************************************************************************************
	//
	//	Define os modelos de equipamentos suportados
	//
	//***************************************************************************************************
	//***************************************************************************************************
	/**
	 *		mapeamento de equipamentos e respectivamente sua classe correspondente.
	 *		obs: A classe deve possuir o nome EXATAMENTE igual a string referenciada.
	 */
	public static final String[][] class_models = {
		// IDClass
		{"IDClass"       ,"idclass","idclass671"},
		//IDFlex
		{"IDAccess"      ,"idaccess","idflex","idblock","idface"},
		//IDProveu
		{"Proveu"        ,"proveu"},
		//Henry - old
		{"Hexa2"         ,"Hexa","HexaAdv","PontoE", "Henry671"},
		//Henry - praxis
		{"HexaAdv"       ,"HenryAdv"},
		//Vetronic
		{"Vetronic"      ,"vetronic"},
		//ZK
		{"ZK"            ,"zkpush","zkspeedface"},
		{"ZKRE"          ,"ZKre"},
		{"ZKUF200"       ,"ZKUF200"},
		{"ZMM220"        ,"MDFace","ZKTeco"},
		//Dahua
		{"Dahua"         ,"DahuaFace"},
		//Simulacao
		{"DummyDevice"   ,"test","ponto","acesso"},
		//TunnelDevice
		{"TunnelDevice"  ,"Dimep","printpoint2","printpoint3","smart","miniprint","TopdataREP","InnerREPPlus","TopdataOld","topdata","InnerREP"},
		// Preenchido por updateTunnelDevice()
		{null}
	};

	/**
	 * Set by startLoop or by main before any call that reaches the database; getEventsLoop and the
	 * getNsr, deleteDBEvents, recollectAllNsr and setNsr commands dereference it.
	 */
	public Engine engine = null;
	/**
	 *		lista de modelos sem AFD
	 */
	public static final String[] models_without_afd = {"ZK","ZKRE","zkspeedface","IDAccess","IDFace","ZKFace","DahuaFace"};
	/**
	 *		lista de equipamentos obsoletos
	 */
	public static final String[] models_old = {"PrimmeAcesso"};

	/**
	 * Overwritten by updateTunnelDevice from the dev_port argument; a missing or zero value falls
	 * back to 7000.
	 */
	public static int    dev_port   = 7000;
	/**
	 * Both paths are static, so a constructor whose config has PATH_LOG or PATH_OFF changes them
	 * for every device in the process.
	 */
	public static String path_log   = "log";
	public static String path_off   = "off";

	public String  SN              = "";
	public boolean isNsrModified   = false;
	/**
	 * Run flag of the loop thread: set true when the thread starts, cleared by stopLoop or
	 * setAlive(false), and forced false in the thread's finally block.
	 */
	private boolean       alive    = false;
	/**
	 * Kept so isAlive can report the thread's state and startLoop can return the running thread
	 * instead of starting a second one.
	 */
	protected Thread      thread   = null;
	/**
	 * When true, perform collects biometrics from the device before sending users and skips
	 * sendBio; only the exact config value "1" sets it.
	 */
	public boolean centralizador   = false;
	protected JSONArray   jbiousers= null;
	/**
	 * Shared, mutable map: the constructor adds SYNCTIME, perform removes "msg", and the
	 * deprecated status writers add unixtime, ultimo_contato and notificacoes before dumping it
	 * whole.
	 */
	public JSONObject     config   = null;
	/**
	 * Seconds; every pause in perform and the loops multiplies it by 1000 for Thread.sleep.
	 */
	public int   internal_delay    = 2;   // delay interno (segundos).
	/**
	 * Set from the NSR file by loadNSR, raised by getEventsLoop after each notified batch, and
	 * overwritten directly by getEventsI.
	 */
	public int   currentNSR        = 0;   // ultimo NSR coletado
	/**
	 * Refreshed from the engine for this nro before each getEvents call in getEventsLoop.
	 */
	public long  lastTimeStamp     = 0;   // Timestamp/ ultimo registro
	public long  nativeptr         = 0;   // ponteiro nativo
	/**
	 * Hours added to system time by setTime_in and passed to setTime, e.g. -3 compares the device
	 * against system time minus 10800 seconds.
	 */
	public int   timediff          = 0;   // diferenca (em horas) aplicada ao horario do sistema
	
	/**
	 * These defaults stay in place when config is null or lacks "nro". getCodigo parses codigo, so
	 * a non-numeric value makes it throw NumberFormatException.
	 */
	public String              nome       = "0";
	public String              nro        = "0";
	public String              codigo     = "0";
	public String              port       = "";
	public String              ip         = "";
	public String              modelo     = "test";
	public int                 index      = 0;


	//***************************************************************************************************
	//***************************************************************************************************
	//
	//	methods
	//
	//***************************************************************************************************
	//***************************************************************************************************
	public static Device getNewDevice(JSONObject params)
	{
		// A missing "modelo" key makes get return null, and toString then throws
		// NullPointerException before any lookup.
		String modelo = params.get("modelo").toString();

		Device dev = null;
		// Falls back to NativeDevice when no alias matches. Only alias columns (index 1 onward)
		// are compared, ignoring case, and the break leaves only the inner loop, so a later row
		// listing the same alias wins.
		String klass = "NativeDevice";
		for (String[] m : class_models) {
			// Skips the placeholder row that stays null until updateTunnelDevice fills it.
			if (m[0] == null)
				continue;
			for (int i = 1; i < m.length; i++) {
				if (modelo.equalsIgnoreCase(m[i])) {
					klass = m[0];
					break;
				}
			}
		}

		try {
			// The chosen name is resolved inside this package, and the class must have a public
			// constructor taking a single JSONObject.
			Class cls = Class.forName("com.pritadex.ifponto."+ klass);
			Class[] dev_args_def = new Class[1];
			dev_args_def[0] = JSONObject.class;

			Constructor dev_constructor = cls.getConstructor(dev_args_def);
			Object[] dev_args = new Object[1];
			dev_args[0] = params;

			// Any reflection failure below is only printed, leaving dev null; callers must check
			// for null, as main does before exiting with code 3.
			dev = (Device) dev_constructor.newInstance(dev_args);
		}
		catch (ClassNotFoundException ex) {
			System.err.println(ex.toString());
		}
		catch (InstantiationException ie) {
			System.err.println(ie.toString());
		}
		catch (IllegalAccessException iae) {
			System.err.println(iae.toString());
		}
		catch (NoSuchMethodException nsme) {
			System.err.println(nsme.toString());
		}
		catch (InvocationTargetException ite) {
			System.err.println(ite.toString());
		}
		// Configuracao nativa invalida
		catch (UnsatisfiedLinkError ule) {
			// UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch; a
			// device whose native library is absent also yields null.
			System.err.println(ule.getMessage());
		}

		return dev;
	}
	//***************************************************************************************************
	//	Constructor
	//***************************************************************************************************
	public Device(JSONObject conf)
	{
		// config is stored before the guards, so a config without "nro" is still kept, while every
		// other field keeps its default and no NSR is loaded.
		config = conf;
		if (config == null)
			return ;
		if (!config.containsKey("nro"))
			return;
		
		if (config.containsKey("codigo"))
			codigo = config.get("codigo").toString();
		else
			codigo = "0";

		// The two static batch performers used by sendBatchRequest are created by the first device
		// built with an "nro".
		if (list == null)
			initListPerform();

		nro    = config.get("nro").toString();
		setId(nro);

		// SuperSet basico
		if (config.containsKey("SN"))
			SN = config.get("SN").toString().trim();
		if (config.containsKey("nome"))
			nome = config.get("nome").toString().trim();
		if (config.containsKey("modelo"))
			modelo = config.get("modelo").toString().trim();
		if (config.containsKey("ip"))
			ip   = config.get("ip").toString().trim();
		if (config.containsKey("porta"))
			port = config.get("porta").toString().trim();

		if (config.containsKey("PATH_LOG"))
			path_log = config.get("PATH_LOG").toString().trim();
		if (config.containsKey("PATH_OFF"))
			path_off = config.get("PATH_OFF").toString().trim();

		// Guarantees SYNCTIME exists, since performIn calls toString on it without a check; a
		// stored 0 becomes "0" and disables clock sync.
		if (!config.containsKey("SYNCTIME"))
			config.put("SYNCTIME", 0);

		// load timediff and so on.
		try {
			loadNSR();
			if (config.containsKey("timediff"))
				timediff    = Integer.parseInt(config.get("timediff").toString());
			if (config.containsKey("centralizador"))
				if (config.get("centralizador").toString().equals("1"))
					centralizador = true;
			if (config.containsKey("verbosity")) {
				setLevel(Integer.parseInt(config.get("verbosity").toString()));
				verbose("verbosity: "+ getLevel());
			}
			if (config.containsKey("internal_delay"))
				internal_delay  = Integer.parseInt(config.get("internal_delay").toString());
		}
		catch (NumberFormatException e) {
		}
		catch (IOException nfe) {
			verboseWARN("Falha ao tentar obter ultimo currentNSR.");
		}
	}
	//-------------------------------------------------------------------------------------
	// Auxiliary methods
	//-------------------------------------------------------------------------------------
	/**
	 *		Fetch the templates of the given vendor. Specification of the vendor id is mandatory. This way
	 *		template emulation can be done.
	 *	@param jtemps 	array to be parsed (user attr)
	 *	@returns        array of templates
	 */
	protected byte[][] getTemplates(JSONArray jtemps, String vendor)
	{
		// Filter run once per template entry. Entries that are skipped or fail to decode are not
		// stored; accepted ones are written in order into the shared array at counter[0].
		IfaceJSONIter iter = new IfaceJSONIter() {
			public int perform(JSONObject jtemp, Object[] pars, int[] counter) {
				Verbosity log    = (Verbosity) pars[0];
				byte[][]  temps  = (byte[][])pars[1];
				String    vendor = (String)pars[2];
				String encode    = "hex"; // hex, b64
				byte[] temp      = null;

				// The single required key is "template"; an entry without it is skipped.
				for (String f : new String[] {"template"}) {
					if (!jtemp.containsKey(f))
						return 0;
				}

				// An entry carrying a vendor must match the requested one exactly and with case.
				// Entries without a vendor count as global and are accepted only for the default
				// vendor set below or the second name tested here (ignoring case).
				if (jtemp.containsKey("vendor")) {
					if (!jtemp.get("vendor").toString().equals(vendor))
						// Encontra outros vendors em seguida.
						return 0;
				}
				else if (!vendor.equals("suprema") && !vendor.equalsIgnoreCase("Henry"))
					// SO aceitam templates sem vendor.
					// (Templates globais)
					return 0;

				// An explicit "encode" field wins; otherwise hex is assumed, except base64 for the
				// second vendor named above. "raw" takes the string's bytes in the platform
				// charset.
				if (jtemp.containsKey("encode"))
					encode = jtemp.get("encode").toString();
				else
					if (vendor.equalsIgnoreCase("Henry"))
						encode= "b64";
				if (encode.equals("hex"))
					temp = Util.hex2byte(jtemp.get("template").toString());
				else if (encode.equals("b64"))
					temp = Util.base642byte(jtemp.get("template").toString());
				else if (encode.equals("raw")) // RAW: nao uma especificacao.
					temp = jtemp.get("template").toString().getBytes();
				else {
					log.verboseERROR("Template encode '"+ encode +"' nao implementado.");
					return 0;
				}
				// A decoder returning null is treated as corrupt input: it is logged and the entry
				// is left out.
				if (temp == null) {
					log.verboseERROR("Template encode '"+ encode +"' corrompido.");
					return 0;
				}
				// aux has one slot per input entry and at most one template is stored per entry,
				// so counter[0] never passes its length.
				temps[counter[0]] = temp;
				counter[0] ++;
				return 0;
			}
		 };
		// An empty input array returns null rather than an empty array, and so does one where no
		// entry is accepted; callers must handle null.
		int qty = jtemps.size();
		if (qty < 1)
			return null;
		// A null vendor selects the default name, so templates without a vendor field are
		// accepted.
		if (vendor == null)
			vendor = "suprema";	// Para compatibilizacao com leitores antigos.

		int[] count   = {0};
		byte[][] aux  = new byte[qty][];
		// The device itself goes in as pars[0], where the callback casts it to Verbosity for error
		// logging.
		Util.jsonIter(jtemps, iter, new Object[] {this, aux, vendor}, count);

		// Copies only the filled slots: with 5 entries of which 3 are accepted, aux has 5 slots
		// and the result has length 3.
		if (count[0] < 1)
			return null;
		byte[][] temps = new byte[count[0]][];
		for(int i = 0; i < count[0]; i++)
			temps[i] = aux[i];
		return temps;
	}

	/**
	 * Parsed on every call, so a non-numeric codigo throws NumberFormatException here.
	 */
	public int  getCodigo()    { return Integer.parseInt(codigo);   }
	public String getNro()     { return nro;   }
	public int  getNsr()       { return currentNSR;   }

	/**
	 * Contract as perform uses it: getTime returns null when the device can't be reached;
	 * getEvents fills offs and returns the new NSR, 0 for none, or a negative value on failure;
	 * getBio returns fewer than 1 on failure and fills the array passed in; sendUsers and sendBio
	 * append results to res.
	 */
	public abstract void getInfo(JSONObject jconf);
	public abstract Date getTime();
	public abstract boolean setTime(int diff);
	public abstract int sendUsers(JSONArray users, JSONArray res);
	public abstract JSONArray getUsers();
	public abstract int sendBio(JSONArray users, JSONArray res);
	public abstract int getBio(JSONArray users);
	//
	// optional call
	// 
	public JSONArray getBioList(){return null;}
	public abstract int getEvents(JSONArray offs);

	/**
	 *		Delay (segundos) ao final de cada iteracao.
	 */
	protected int getEndIterDelay() { return 30; }

	//------------------------------------------------------------------------------------------------
	//
	//  Native methods calls.
	//
	//------------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------
	// Global methods & objects methods
	//-------------------------------------------------------------------------------------
	public static native long initC(String conf);
	/**
	 * Returns JSON array text of the natively supported models; getModels parses it and appends
	 * its entries.
	 */
	public static native String getModelsC(String args);
	//-------------------------------------------------------------------------------------
	// Instance methods
	//-------------------------------------------------------------------------------------
	public native long deviceNewC(String params);
	public native void deviceFreeC(long devptr);
	public native long getTimeC(long devptr, long ctx);
	public native void setTimeC(long devptr, int diff);
	public native String getInfoC(long devptr, long ctx);
	public native String getEventsC(long devptr, int startNSR);
	public native String sendUsersC(long devptr, String users);
	public native String getUsersC(long devptr);
	public native String sendBioC(long devptr, String users);
	public native String getBioC(long devptr, String cods);
	//-------------------------------------------------------------------------------------
	// Other
	//-------------------------------------------------------------------------------------
	/**
	 *	dev_sleep in C
	 */
	protected native int getEndIterDelayC(long devptr);

	/**
	 * Fills the first null row of class_models with "TunnelDevice" followed by the models reported
	 * by a tunnel service on the local host at dev_port. It returns true once a row is filled. The
	 * array reference is final but its rows are not, so later getNewDevice lookups see the new
	 * aliases. After the fill no null row remains, so later calls only reread dev_port and return
	 * false.
	 */
	private static boolean updateTunnelDevice(String args[])
	{
		dev_port = Util.getIntFromArgs(args, "dev_port");
		if (dev_port == 0)
			dev_port = 7000;

		for(int i = 0; i < class_models.length; i++) {
			if (class_models[i][0] != null)
				continue;

			// When the query gives null the loop goes on; no later row is null, so the method
			// returns false and the placeholder stays empty.
			String models[] = TunnelDevice.getModels(new Producer(null, null){}, "127.0.0.1", dev_port);
			if (models != null) {
				class_models[i]    = new String[models.length+1];
				int k = 0;
				class_models[i][k++] = "TunnelDevice";
				for(int j = 0; j < models.length; j++)
					class_models[i][k++] = models[j];
				return true;
			}
		}
		return false;
	}

	/**
	 * Lists the Java-backed models first, as one {className: [aliases]} object per row, then
	 * appends the native entries.
	 */
	public static JSONArray getModels(String[] args)
	{
		JSONArray jmodels = new JSONArray();
		try {
			// Called before anything is added, so a missing native library throws
			// UnsatisfiedLinkError here and the method returns an empty array. A parse failure
			// later still returns the Java rows.
			String nojava_models = getModelsC(null);
			updateTunnelDevice(args);

			for (String[] m : class_models) {
				JSONObject klass  = new JSONObject();
				JSONArray  models = new JSONArray();

				// The placeholder row has length 1, so no alias is added and the check below
				// leaves it out entirely.
				for (int i = 1; i < m.length; i++)
					models.add(m[i]);
				if (m[0] != null) {
					klass.put(m[0], models);
					jmodels.add(klass);
				}
			}

			// The native text is parsed only after the Java rows are built, so the order of the
			// output is Java classes, then native models.
			JSONParser parser = new JSONParser();
			JSONArray cmodels = (JSONArray)parser.parse(nojava_models);

			for (int i = 0; i < cmodels.size(); i++) {
				jmodels.add(cmodels.get(i));
			}
		}
		catch (ParseException e) {
			Verbosity.println(e.getMessage());
		}
		catch(UnsatisfiedLinkError ule) {
			Verbosity.println(ule.getMessage());
		}
		return jmodels;
	}

	/**
	 * Decodes a base64 image, halves it until both sides are below 1000 pixels, and returns it as
	 * base64 JPEG. For example, 2400x1800 becomes 1200x900, still too wide, then 600x450 and
	 * stops.
	 */
	public static String resizePhotoTemplate(String template)
	{
		byte photo[] = Util.base642byte(template);

		// androidContext being null selects the desktop AWT path; otherwise the Android Bitmap API
		// is used.
		if (androidContext == null) { //Java
			BufferedImage buf = Util.byte2bufferedImage(photo);

			if (buf == null)
				return null;
			int height = buf.getHeight();
			int width  = buf.getWidth();
			// The desktop path returns null when the bytes don't decode to an image; otherwise it
			// scales with factor 50.0 until both sides are below 1000.
			while(height >= 1000 || width >= 1000) {
				buf = Util.resizeImage(buf, "jpg", 50.0);
				height = buf.getHeight();
				width  = buf.getWidth();
			}
			photo = Util.bufferedImage2byte(buf, "jpg");
		}
		else {
			// Each pass builds a new bitmap at half width and height, with filtering on; integer
			// truncation means a 1999-pixel side becomes 999.
			BitmapFactory.Options options = new BitmapFactory.Options();
			Bitmap bitmap     = BitmapFactory.decodeByteArray(photo, 0, photo.length, options);
			int    height     = bitmap.getHeight();
			int    width      = bitmap.getWidth();
			while(height >= 1000 || width >= 1000) {
				bitmap = Bitmap.createScaledBitmap(bitmap, (int)(width*0.5), (int)(height*0.5), true);
				height = bitmap.getHeight();
				width  = bitmap.getWidth();
			}
			// converting bitmap to oupputStream
			ByteArrayOutputStream blob = new ByteArrayOutputStream();
			// Android output is re-encoded as JPEG at quality 80, whatever format came in.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, blob);
			photo = blob.toByteArray();
		}
		template = Util.byte2base64(photo);
		return template;
	}

	/**
	 *		Considera timediff.
	 */
	protected boolean setTime_in(long unixtime) {
		// Compares the device clock, in Unix seconds, with system time shifted by timediff, and
		// resets the device only when they differ by more than 50 seconds.
		Date now = new Date();

		// For example, with timediff -1 and system time 10:00:00, ref is 09:00:00. A device at
		// 09:00:40 is left alone (40 s); one at 09:01:00 is reset (60 s). now is moved to ref only
		// for the log line.
		long ref = now.getTime()/1000 + timediff * 3600;
		now.setTime(ref * 1000);

		// Se tiver mais de 50s de diferenca.
		if (Math.abs(ref - unixtime) > 50) {
			if (!setTime(timediff))
				return false;
			notifySetTime(config, timediff);
			verboseINFO("Ajustada => "+ now);
		}
		return true;
	}
	//-------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------
	// RESULTADOS & Notificacoes
	//-------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------
	/**
	 *		Fill the result structure with the primary key involved
	 *	@param users 	array de usuarios
	 *	@param res    	array de resposta para preencher.
	 */
	protected static void fillResult(JSONArray users, JSONArray res)
	{
		// NOTA: preencher o result com argumentos do JUSER
		//       pesquisa pelas possiveis chaves de relacionamento (IFPONTO_config.IDs, em ordem).
		IfaceJSONIter fill = new IfaceJSONIter() {
			// Runs once per user for one result entry reg. It finds reg's ID value under the first
			// key from IFPONTO_config.IDs that reg holds, then looks for the user with the same
			// value. Returning 1 ends the search, both when reg has no ID and when a match is
			// found.
			public int perform(JSONObject user, Object[] params, int[] qty) {
				JSONObject reg = (JSONObject)params[0];
				String id      = null;
				String key     = null;
				String msg     = null;

				for (String k : IFPONTO_config.IDs) {
					if (reg.containsKey(k)) {
						key = k;
						id    = reg.get(key).toString();
						break;
					}
				}
				if (id==null)
					return 1;

				// Winner value.
				for (String k : new String[] {"cod","codigo","nome",key}) {
					// A user lacking any of cod, codigo, nome or the chosen ID key is skipped.
					if (!user.containsKey(k))
						return 0;
				}

				// The check uses Object.equals against the string form of reg's value, so the
				// user's value must be a String with the same text to match.
				if (!user.get(key).equals(id))
					return 0; // Return OK, but continue interation

				// reg must carry a numeric cod_error; its text comes from IFPONTO_config.getMsg.
				// The status reads like "ID: 42 - Nome: Ana - <message>".
				msg = "ID: " + id +" - Nome: "+ user.get("nome") +
						" - "+ IFPONTO_config.getMsg(Integer.parseInt(reg.get("cod_error").toString()));
				reg.put("cod", user.get("cod"));
				reg.put("codigo", user.get("codigo"));
				reg.put("status", msg);
				qty[0]++;
				return 1; // Found it
			}
		 };
		// Outer pass: for every result entry in res, searches all users with the callback above;
		// qty counts the matches across all entries.
		IfaceJSONIter iter = new IfaceJSONIter() {
			public int perform(JSONObject result, Object[] pars, int[] qty) {
				JSONArray users = (JSONArray)pars[0];
				Object[]  params= {result};
				Util.jsonIter(users, fill, params, qty);
				return 0;
			}
		 };

		int[] qty    = {0};
		Object[] pars = {users};
		Util.jsonIter(res, iter, pars, qty);
	}
	public static String getID(JSONObject juser)
	{
		// Returns the name of the first ID key present, in IFPONTO_config.IDs order, not its
		// value; null input or no known key gives null.
		if (juser == null)
			return null;
		for (String key : IFPONTO_config.IDs) {
			if (juser.containsKey(key))
				return key;
		}
		return null;
	}
	protected String makeResultMsg(JSONObject juser, String action, int ret)
	{
		// The message has the form "<key>: <value> <action> - <text for ret>". The value is left
		// empty when the key is present but null; a user with no ID key logs an error and yields
		// null.
		String id  = "";
		String key = getID(juser);

		if (key == null) {
			verboseERROR("Nenhum ID encontrado: "+ juser.toString());
			return null;
		}
		if (juser.get(key) != null)
			id = juser.get(key).toString();
		String msg = key +": "+ id +" "+ action +" - "+ IFPONTO_config.getMsg(ret);
		return msg;
	}
	protected void addResult(JSONObject user, JSONArray res, String msg, int err)
	{
		// Position and total are 0 when the caller isn't reporting progress within a batch.
		addResult(user, res, msg, err, 0, 0);
	}
	/**
	 *		Add one or more results to the result structure
	 *	@param user 	Usuario para o qual o resultado sera adicionado.
	 *	@param res  	array de resposta para preencher.
	 *	@param msg   	texto para ser adicionado ao campo "status"
	 *	@param err  	codigo de erro
	 *	@param pos  	posicao do usuario no lote (notificacao)
	 *	@param total	total de usuarios do lote (notificacao)
	 */
	protected void addResult(JSONObject user, JSONArray res, String msg, int err, int pos, int total)
	{
		JSONObject reg = new JSONObject();

		// Winner value.
		for (String key : new String[] {"cod","codigo"}) {
			// A user missing cod or codigo adds no result and sends no notification.
			if (!user.containsKey(key))
				return;
		}

		reg.put("cod", user.get("cod"));
		reg.put("codigo", user.get("codigo"));
		reg.put("status", msg);
		reg.put("cod_error", err);
		res.add(reg);

		// Listeners get the user, the new result entry and its place in the batch.
		notifySendUser(config, user, reg, pos, total);
	}

	/**
	 *		Coleta as biometrias dos usuarios e notifica cada uma.
	 */
	private void getBiosLoop(JSONArray users)
	{
		// Each user is wrapped in its own one-element array so getBio handles one user at a time.
		// Failure (fewer than 1) returns -1 to the iterator; on success the filled entry is sent
		// to listeners.
		IfaceJSONIter callback = new IfaceJSONIter() {
			public int perform(JSONObject preuser, Object[] pars, int[] qty) {
				JSONArray jbiouser = new JSONArray();
				jbiouser.add(preuser);
				int r = getBio(jbiouser);
				if (r < 1)
					return -1;

				// Read back from index 0 after the call, so any replacement getBio makes in that
				// array is what gets notified.
				JSONObject jbio = (JSONObject)jbiouser.get(0);
				notifyGetBio(config, jbio, 0, 0);
				qty[0]++;
				return 0;
			}
		 };
		Object[] params = {};
		int[]    qty    = {0};
		Util.jsonIter(users, callback, params, qty);
	}
	/**
	 *		Coleta de eventos (ate QTD_OFF_FILES registros por chamada).
	 */
	private int getEventsLoop(int startNSR) throws InterruptedException, NumberFormatException
	{
		// Collects events in batches until a batch is empty or the running total reaches qtd_offs.
		// startNSR is not read; the starting point is currentNSR.
		int n        = 0;
		int last_nsr = 0;
		int total    = 0;
		int qtd_offs = 100;

		// Default batch limit is 100; a non-numeric QTD_OFF_FILES throws NumberFormatException,
		// which performIn reports by naming that field.
		if (config.containsKey("QTD_OFF_FILES"))
			qtd_offs = Integer.parseInt(config.get("QTD_OFF_FILES").toString());
		do {
			notifyEvents(config, null);
			// Each batch is preceded by an empty-events notification and a pause of internal_delay
			// seconds.
			Thread.sleep(internal_delay*1000); // aguardar...
			JSONArray offs = new JSONArray();
			// engine must be set before this runs, or the call throws NullPointerException.
			lastTimeStamp = engine.getDBLastTimeStamp(nro);
			verboseINFO("Recupera NSR: "+ currentNSR);
			verboseINFO("Recupera Ultimo TimesTamp: "+ lastTimeStamp);
			// A negative return is a failure and is passed straight up, making performIn report
			// offline.
			int nsr = getEvents(offs);
			if (nsr < 0)
				return nsr;
			n = offs.size();
			total += n;
			// With 40-event batches and limit 100, totals run 40, 80, 120, so the loop stops after
			// the third batch. When getEvents returns 0 nothing is notified, but the loop goes on
			// while events keep arriving.
			if (nsr > 0) {
				// Redundancia
				if (n > 0 && last_nsr >= nsr) {
					// Treated as a repeat: the device returned events without moving past
					// last_nsr. The loop waits 30 seconds and stops this pass.
					Thread.sleep(30000);
					return n;
				}
				// NSR 1 is returned without notifying the batch.
				if (nsr < 2)
					return n;
				// last_nsr takes the value from before this batch, so the next repeat check
				// compares against the NSR two batches back.
				last_nsr = currentNSR;
				notifyEvents(config, offs);
				currentNSR = nsr;
			}
		} while (n > 0 && total < qtd_offs);
		return n;
	}
	protected boolean perform(int startNSR, JSONArray users, JSONArray res)
	{
		// Listeners always get the finalize notice with the outcome, and any "msg" left in config
		// is cleared for the next cycle.
		boolean online = performIn(startNSR, users, res);

		notifyFinalize(config, online, users, res);
		if (config.containsKey("msg"))
			config.remove("msg");
		return online;
	}
	private boolean performIn(int startNSR, JSONArray users, JSONArray res)
	{
		Date dt    = null;
		try {
			// A null time means the device can't be reached: getInfo still runs on config, and the
			// cycle reports offline.
			dt = getTime();
			if (dt == null) {
				getInfo(config);
				return false;
			}
			notifyGetTime(config, dt);
			Thread.sleep(1*1000);

			// A SYNCTIME starting with "0" (such as "0" or "00") disables sync; any other value
			// compares the device clock through setTime_in.
			String synctime = config.get("SYNCTIME").toString();
			if (!synctime.startsWith("0"))
				if (!setTime_in(dt.getTime()/1000))
					return false;

			Thread.sleep(internal_delay*1000);
			getInfo(config);
			if (getEventsLoop(startNSR) < 0)
				return false;

			Thread.sleep(internal_delay*1000);
			// With no pending users the cycle ends here as online, after events only.
			if (users == null || users.size() < 1)
				return true;

			// Se for centralizador, coleta biometria.
			if (centralizador) {
				// In centralizador mode biometrics are collected from the device first, and
				// sendBio is not called afterwards.
				verboseDEBUG("Inicia coleta de biometrias (centralizador)");
				getBiosLoop(users);
			}
			// sendUsers' return value is ignored; the cycle reports online once events were
			// collected.
			sendUsers(users, res);
			Thread.sleep(internal_delay*1000);
			if (!centralizador)
				sendBio(users, res);
			return true;
		}
		catch(InterruptedException ie) {
			verboseFATAL("Thread Fail.");
			return false;
		}
		catch(UnsatisfiedLinkError ule) {
			verboseFATAL("Device não implementado: "+ modelo);
			return false;
		}
		catch(NumberFormatException nfe) {
			verboseFATAL("Verificar o campo \"QTD_OFF_FILES\". Deve ser numérico.");
			return false;
		}
	}

	/**
	 *		Obsoleto.
	 */
	@Deprecated
	protected void updateOffs(JSONArray offs, int nsr) throws IOException
	{
		// The NSR is accepted and saved only when strictly between 1 and 2000000; otherwise the
		// stored value is kept and only reported.
		if (nsr > 1 && nsr < 2000000) {
			this.currentNSR = nsr; //padrao
			saveNSR();
		}
		config.put("ultimo_nsr", getNsr());
		config.put("notificacoes", "nsr: "+ getNsr() +" - ONLINE");
		if (!config.containsKey("msg"))
			config.put("msg", "nsr: "+ getNsr() +" - ONLINE");

		verboseINFO("NSR: "+getNsr() +" ("+ nsr +")");
		updateStatus();
		config.remove("msg");

		// Salva arquivo de offline.
		if (offs.size() < 1)
			return;

		Date now       = new Date();
		String filename= path_off + File.separator + "off_"+ nro +"_"+ now.getTime() + ".json";
		File   final_file = new File(filename);
		File   temp_file  = new File(filename+".tmp");

		// Conversao sincronizada (Dois passos).
		// Primeiro passo: salvar arquivo TEMPORARIO
		FileWriter  file = new FileWriter(temp_file);
		// Written to a .tmp name first and then renamed, so a reader of path_off never sees a
		// half-written off_<nro>_<millis>.json; a failed rename leaves the .tmp file and logs an
		// error.
		file.write(offs.toJSONString());
		file.close();
		// Last step: converter nome.
		if (!temp_file.renameTo(final_file))
			verboseERROR("Falha ao tentar renomear arquivo temporario: "+ filename);
	}
	//
	// Notifications methods
	//
	@Deprecated
	protected void updateStatus(String msg)
	{
		// Sets the message and writes the status file; a write failure is only logged.
		try {
			config.put("msg", msg);
			updateStatus();
		}
		catch(IOException ioe) {
			verboseERROR("Falha ao tentar atualizar status.");
		}
	}
	/**
	 *		Obsoleto.
	 */
	@Deprecated
	protected void updateStatus() throws IOException
	{
		// Dumps all of config into path_log/status_<nro>.json, replacing the file each time.
		long unixtime  = (new Date().getTime()-0)/1000;
		config.put("unixtime", unixtime);
		config.put("ultimo_contato", unixtime);
		// Without a message set by the caller, the status records a communication failure.
		if (!config.containsKey("msg"))
			config.put("msg", "Falha comunicacao...");
		config.put("notificacoes", config.get("msg"));

		String  filename = path_log + File.separator + "status_"+ nro +".json";
		FileWriter file = new FileWriter(filename);
		file.write(config.toJSONString());
		file.close();
	}

	/**
	 *		Save send request result (in off directory).
	 *
	 *		!!!!!!!!!!!!!!Obsoleto!!!!!!!!!!!!!!!
	 */
	@Deprecated
	protected void saveResults(JSONArray res) throws IOException
	{
		// Nothing is written for a null or empty result; otherwise one file per call, named by nro
		// and current milliseconds.
		if (res == null || res.size() < 1)
			return;

		Date now        = new Date();
		String fileresult = path_off + File.separator + "result_"+ nro +"_"+ now.getTime() + ".json";
		FileWriter file = new FileWriter(fileresult);
		file.write(res.toJSONString());
		file.close();
	}
	/**
	 * Static performers that sendBatchRequest pairs with the "list_" and "bio_" request prefixes;
	 * they stay null until a device with "nro" is constructed.
	 */
	private static IfaceListPerform list = null;
	private static IfaceListPerform bio  = null;
	@Deprecated
	private static void initListPerform()
	{
		// Each wrapper sends a batch's array to the device and returns the driver's count.
		list = new IfaceListPerform(){
			public int perform(Device dev, JSONArray list, JSONArray res, Object[] params) {
				return dev.sendUsers(list, res);
			}
		};
		bio  = new IfaceListPerform(){
			public int perform(Device dev, JSONArray list, JSONArray res, Object[] params) {
				return dev.sendBio(list, res);
			}
		};
	}
	@Deprecated
	public int processPrebio() {
		//
		//	Verify if assign user is need...
		//
		IfaceJSONIter clean = new IfaceJSONIter() {
			// Keeps only users whose "templates" array is present and non-empty, adding them to
			// the array passed in pars[0].
			public int perform(JSONObject jbiouser, Object[] pars, int[] qty) {
				if (!jbiouser.containsKey("templates"))
					return 0;
				JSONArray templates = (JSONArray)jbiouser.get("templates");

				if (templates.size() < 1)
					return 0;
				jbiousers = (JSONArray)pars[0];
				jbiousers.add(jbiouser);
				return 0;
			}
		 };
		IfaceJSONIter callback = new IfaceJSONIter() {
			// For one pre-registration user, fetches biometrics and filters the result through the
			// callback above; getBio below 1 returns -1 to the iterator.
			public int perform(JSONObject preuser, Object[] pars, int[] qty) {
				JSONArray jbiouser = new JSONArray();
				jbiouser.add(preuser);
				int r = getBio(jbiouser);
				if (r < 1)
					return -1;

				jbiousers = (JSONArray)pars[0];
				Object[] params = {jbiousers};
				Util.jsonIter(jbiouser, clean, params, null);
				qty[0]++;
				return 0;
			}
		 };
		BatchRequest br = null;
		// Processes "prebio_" requests for any nro (empty filter) until none is returned, and
		// marks each DONE whether or not any biometric was saved.
		while ((br = BatchRequest.getByNro("", "prebio_")) != null) {
			this.updateStatus("Processando: "+ br.filename);
			verboseINFO(br.filename +" processando...");
			JSONArray jbiousers = new JSONArray();
			Object[] params = {jbiousers};
			int[]    qty    = {0};
			Util.jsonIter(br.json, callback, params, qty);

			long now = new Date().getTime();
			// Exactly one folder gets the file: the offline folder when the request belongs to
			// this device, the log folder otherwise. Nothing is written when no user had
			// templates.
			String[] prefix = {this.path_log, this.path_off};
			for (String p : prefix) {
				// Nao enviar bio_x_file para a pasta log
				// Nao enviar bio_x_file para a pasta off - ja que é lida de la.
				if (br.nro.equals(nro) && p.equals(this.path_log))
					continue;
				// A request for another device skips the offline folder, so its result lands only
				// in the log folder.
				if (!br.nro.equals(nro) && p.equals(this.path_off))
					continue;
				//
				// Caminhos partilhadaos normais (com ponto via WebAPPs)
				//
				String filename = p +File.separator+ "bio_" + br.nro + "_"+ now +".json";
				if (jbiousers.size() > 0)
					Util.saveJSONArray(this, jbiousers, filename);
			}

			br.state = BatchRequest.State.DONE;
		}
		return 0;
	}
	@Deprecated
	private int sendBatchRequest() throws IOException, NoSuchMethodException, IllegalAccessException
	{
		BatchRequest br = null;
		int n = 0;
		// "list_" requests are sent through sendUsers first, then "bio_" requests through sendBio.
		Object[][] params = {{"list_", list},{"bio_", bio}};

		for (Object[] par : params) {
			String type         = (String) par[0];
			IfaceListPerform meth = (IfaceListPerform) par[1];
			// n is reset for each prefix, so the returned count covers only the "bio_" requests.
			n = 0;

			while ((br = BatchRequest.getByNro(nro, type)) != null) {
				verboseINFO(br.filename +" processando...");
				JSONArray result= new JSONArray();
				int r = meth.perform(this, br.json, result, new Object[] {br} );

				// Results are saved before the state is set; a positive count from the performer
				// marks the request DONE, anything else FAIL.
				saveResults(result);
				if (r > 0)
					br.state = BatchRequest.State.DONE;
				else
					br.state = BatchRequest.State.FAIL;
				n++;
			}
		}
		return n;
	}
	/**
	 *		Unified offline operation
	 */
	@Deprecated
	private int sendOnlineRequest() throws IOException
	{
		// Handles single online requests for this device until none remain; each is counted
		// whatever its outcome.
		int n = 0;
		UserWebRequest uwr;

		n = 0;
		while ((uwr = UserWebRequest.onlineRequestGetByNro(nro)) != null) {
			JSONArray result = new JSONArray();
			JSONArray jusers = uwr.getUsers();

			// Null users mark the request FAIL and an empty list marks it DONE, both without
			// contacting the device.
			if (jusers == null) {
				uwr.setState(UserWebRequest.State.FAIL);
			}
			else if (jusers.size() < 1) {
				uwr.setState(UserWebRequest.State.DONE);
			}
			else {
				sendUsers(jusers, result);
				saveResults(result);
				// DONE only when every result has cod_error "0"; the first other code, or no
				// results at all, gives FAIL. Each result must carry cod_error or toString throws
				// NullPointerException.
				if (result.size() >= 1) {
					UserWebRequest.State state = UserWebRequest.State.DONE;
					Iterator<JSONObject> iter = result.iterator();
					while (iter.hasNext()) {
						JSONObject res = iter.next();
						String cod_error = res.get("cod_error").toString();
						if (!cod_error.equals("0")) {
							state = UserWebRequest.State.FAIL;
							break;
						}
						state = UserWebRequest.State.DONE;
					}
					uwr.setState(state);
				}
				else {
					uwr.setState(UserWebRequest.State.FAIL);
				}
			}
			n++;
		}
		return n;
	}
	@Deprecated
	public void labeledVerboseDEBUG(String matter,String label) {
		// Output looks like "label:: matter".
		verboseDEBUG(String.format("%s:: %s", label, matter));
	}
	/**
	 *		Offline operation (basico, somente salva arquivo).
	 */
	@Deprecated
	private int getEventsLoop() throws IOException, InterruptedException
	{
		// Deprecated loop driven by the NSR file: each pass reloads it, fetches events, and
		// through updateOffs saves the NSR and an offline file, repeating while events arrive.
		int n        = 0;
		int last_nsr = 0;
		do {
			Thread.sleep(internal_delay*1000); // aguardar...
			JSONArray offs = new JSONArray();
			loadNSR();
			verboseINFO("Recupera NSR: "+ getNsr());
			int nsr = getEvents(offs);
			if (nsr < 0)
				return nsr;
			// Runs even when the batch is empty, so the status file is refreshed on every pass.
			updateOffs(offs, nsr);
			n = offs.size();
			if (nsr > 0) {
				// Redundancia
				if (n > 0 && last_nsr == getNsr()) {
					verboseWARN("Possível registro corrompido.");
					Thread.sleep(30000);
					return n;
				}
			}
			// A later pass that returns events while the saved NSR is still this value is treated
			// as a repeat: a warning, a 30-second wait, and the loop ends.
			last_nsr = getNsr();
		} while (n > 0); // 0: ja recuperou. Caso contrario: continue loop.
		return n;
	}
	/**
	 * The NSR file is conf/<nro>.nsr relative to the working directory.
	 */
	@Deprecated
	private String getNSRFilename() { return "conf" + File.separator + this.nro + ".nsr"; }
	@Deprecated
	protected void loadNSR() throws IOException
	{
		// Reads only the first line: an empty file leaves currentNSR unchanged, non-numeric text
		// sets 1 and logs an error, and a missing file sets 1 silently. Other I/O errors reach the
		// caller.
		String line = "";
		try {
			FileReader fr = new FileReader(getNSRFilename());
			BufferedReader br = new BufferedReader(fr);
			line = br.readLine();
			if (line != null)
				this.currentNSR = Integer.parseInt(line);
			br.close();
			fr.close();
		}
		catch (NumberFormatException nfe) {
			this.currentNSR = 1;
			verboseERROR("Falha ao tentar ler NSR: "+ line);
		}
		catch (FileNotFoundException fnfe) {
			this.currentNSR = 1;
		}
	}
	@Deprecated
	protected void saveNSR() throws IOException
	{
		FileOutputStream fos = new FileOutputStream(getNSRFilename());
		DataOutputStream bw = new DataOutputStream(fos);
		// Writes the decimal value and a newline, replacing the file; e.g. 1523 becomes "1523\n".
		bw.writeBytes(String.valueOf(this.currentNSR)+"\n");
		bw.close();
		fos.close();
	}
	@Deprecated
	public String getUsersFilename() { return "conf"+ File.separator +"users_"+ this.nro +".jdat"; }

	@Override
	@Deprecated
	public void run() {
		Date dt    = null;
		try {
			dt = getTime();
			// When the first clock read fails, the status is written, this device's batch queue is
			// emptied, and the thread ends without looping.
			if (dt == null) {
				getInfo(this.config);
				updateStatus();
				int n = BatchRequest.clean(this.nro);
				if (n > 0)
					verboseWARN("Falha comunicacao. (run) - descarrega fila: "+ n);
				return ;
			}
			// An interrupt during this pause is logged, but execution goes on because dt was
			// already read.
			Thread.sleep(1*1000);
		}
		catch(IOException ioe) {
			verboseERROR("Falha ao tentar gravar status.");
			return;
		}
		catch(UnsatisfiedLinkError ule) {
			verboseFATAL("Device não implementado: "+ modelo);
			return;
		}
		catch(InterruptedException ie) {
			verboseFATAL("Thread Fail.");
		}

		verboseINFO("Data/hora: "+ dt.toString());
		// Unlike performIn, this path reads SYNCTIME from the global Manager configuration, not
		// from this device's config.
		String synctime = Manager.getConfigValue("SYNCTIME");
		if (synctime.startsWith("0"))
			verboseINFO("Sincronizacao de horario desabilitada.");
		else {
			if (!setTime_in(dt.getTime()/1000)) {
				verboseINFO("Falha setTime.");
				return;
			}
		}

		// Runs until the config gains "suspended", the events loop fails, an interrupt or
		// reflection error occurs, or getEndIterDelay returns a negative value. I/O errors are
		// logged and the loop continues.
		while(true) {
			try {
				// Modo loop (se suspenso, nao havera nova solicitacao final)
				if (config.containsKey("suspended"))
					break;

				// Delay inicial de operacao
				Thread.sleep(this.internal_delay*1000);
				getInfo(this.config);
				// Uses the deprecated file-based events loop, not the engine-based one.
				if (this.getEventsLoop() < 0)
					break;

				// Delay estende operacao, pois ja existe
				Thread.sleep(this.internal_delay*1000);

				//-------------------------------------------------
				// Processa integracao PRE-COADASTRO-BIO
				//-------------------------------------------------
				// Se for centralizador, processa biometria (coleta).
				if (this.centralizador)
					this.processPrebio();

				//-------------------------------------------------
				// Demais operacoes (ADD/DEL/UPDATE) USUARIOS.
				//-------------------------------------------------
				// Efetua solicitacao em lote (view setup web).
				this.sendBatchRequest();
				// Efetua solicitacao de unica (online).
				this.sendOnlineRequest();

				// Default 30 seconds between iterations; subclasses may override it, and a
				// negative value ends the loop.
				int delay = this.getEndIterDelay();
				if (delay < 0)
					break;
				delay *= 1000;
				Thread.sleep(delay);
			}
			catch(InterruptedException ie) {
				verboseFATAL("Thread Fail.");
				break;
			}
			catch(IOException ioe) {
				verboseERROR("Erro ao tentar ler/salvar arquivos.");
				verboseFATAL(ioe.getMessage());
			} catch (NoSuchMethodException nsme) {
				verboseERROR("NoSuchMethodException: "+ nsme.getMessage());
				break;
			} catch (IllegalAccessException iae) {
				verboseERROR("IllegalAccessException: "+ iae.getMessage());
				break;
			}
		}
	}
	//***************************************************************************************************
	//***************************************************************************************************
	//
	//	threading methods
	//
	//***************************************************************************************************
	//***************************************************************************************************
	/**
	 *		Start device method... (thread)
	 *	@param startNSR
	 */
	public Thread startLoop(Engine siin, Observer[] obss, DeviceListener[] dls, int startNSR) {
		// engine is replaced even when the loop is already running and the method returns early
		// below.
		engine = siin;
		Runnable rn = new Runnable() { // anonymous class
			public void run() {
				alive = true;
				notifyLoop(config, alive);

				// At most 30 pending users per cycle unless QTD_SEND_USERS says otherwise.
				int qtd_users = 30;
				if (config.containsKey("QTD_SEND_USERS"))
					qtd_users = Integer.parseInt(config.get("QTD_SEND_USERS").toString());

				try {
					while(alive) {
						// Each cycle asks the engine for users still pending for this device's
						// codigo, then runs one full perform cycle.
						JSONArray users = siin.getDBPendingUsers(codigo, qtd_users);
						JSONArray res = new JSONArray();
						Device.this.perform(startNSR, users, res);
						// stopLoop only clears the flag, so the thread notices it after the
						// current perform and this 10-second pause.
						Thread.sleep(10 * 1000);
					}
				}
				catch (InterruptedException ie) {
					sendMessage(FATAL, "Thread exception...");
				}
				catch (NumberFormatException nfe) {
					sendMessage(FATAL, "Codigo equipamento invalido: "+ codigo);
				}
				finally {
					// Cleared in finally so the flag is false however the loop ended, before the
					// final loop notification.
					alive = false;
				}
				notifyLoop(config, alive);
			}
		};
		// A second call while the thread runs returns it unchanged and adds no observers or
		// listeners a second time.
		if (isAlive())
			return thread;
		// Observers and listeners are added before the thread starts, so they receive its first
		// loop notification.
		if (obss != null)
			for (Observer obs : obss)
				addObserver(obs);
		if (dls != null) {
			for(int i = 0; i < dls.length; i++)
				addListener(dls[i]);
		}
		// The thread is named after nro.
		thread = new Thread(rn, nro);
		thread.start();
		return thread;
	}
	public void stopLoop() {
		alive = false;
	}
	public void  setAlive(boolean live) { alive = live; }
	/**
	 * Reports whether the thread is running, which can differ from getAlive: after stopLoop the
	 * flag is false while the thread may still be finishing its cycle.
	 */
	public boolean isAlive() { 
		if (thread == null) return false;
		return thread.isAlive();
	}
	public boolean getAlive() { return alive; }
	
	public String toString() {
		return this.ip +":"+ this.port +" - "+ this.modelo;
	}
	//***************************************************************************************************
	//***************************************************************************************************
	//
	//	Additionals PUBLIC support methods
	//
	//***************************************************************************************************
	//***************************************************************************************************
	/**
	 *		Nominal => Codigo de leitura
	 *	@param nominal codigo nominal (impresso no cartao do cliente)
	 *	@return código de leitura equivalente
	 */
	public static long convertRFID_nominal2code(String nominal)
	{
		// Splits the decimal number into its last five digits and the rest. For example,
		// "12345678" gives suffix 45678 and prefix 123, and code = 45678 + 65536 * 123 = 8106606.
		long code = 0;
		try {
			long in = Long.parseLong(nominal);
			int len = nominal.length();

			// Numbers of up to five digits are returned unchanged; non-numeric input returns 0.
			if (len <= 5)
				return (in);
			long suffix  = Long.parseLong(nominal.substring(len-5));
			long prefix  = Long.parseLong(nominal.substring(0, len-5));
			code = suffix + 0x10000 * prefix;
		}
		catch (NumberFormatException nfe) {
			return 0;
		}
		return code;
	}
	/**
	 *		Código de leitura => nominal
	 *	@param code codigo de leitura longo
	 *	@return código nominal (impresso no cartao do cliente)
	 */
	public static String convertRFID_code2nominal(long code)
	{
		// Reads bits 16 to 23 as the prefix and the low 16 bits as the suffix: 8106606 gives 123
		// and 45678, hence "12345678". Only an 8-bit prefix and a suffix below 65536 come back
		// intact.
		long prefix = (code & 0xFF0000) >> 16;
		long suffix = (code & 0xFFFF);

		// The suffix is always padded to five digits and the prefix is always printed, so code 45
		// becomes "000045".
		return prefix + String.format("%05d", suffix);
	}
	//***************************************************************************************************
	//	SERVICE CALL 1 pra 1
	//***************************************************************************************************

	//
	//	OBS: Nunca deve existir dois metodos I com o mesmo nome.
	//

	public static final String getBioI(Device dev, JSONObject jconf, String in, JSONArray jin)
	{
		if (jin == null)
			return "arquivo json invalido...";
		// getBio fills the input array, so the array itself is returned as the result.
		dev.getBio(jin);
		return jin.toString();
	}
	public static final String sendBioI(Device dev, JSONObject jconf, String in, JSONArray jin)
	{
		if (jin == null)
			return "arquivo json invalido...";
		JSONArray jres = new JSONArray();
		dev.sendBio(jin, jres);
		return jres.toString();
	}
	public static final String sendUsersI(Device dev, JSONObject jconf, String in, JSONArray jin)
	{
		if (jin == null)
			return "arquivo json invalido...";
		JSONArray jres = new JSONArray();
		dev.sendUsers(jin, jres);
		return jres.toString();
	}
	public static final String getUsersI(Device dev, JSONObject jconf, String in, JSONArray jin)
	{
		JSONArray jusers = dev.getUsers();
		if (jusers == null)
			return "Falha comunicação...";
		return jusers.toString();
	}
	public static final String getEventsI(Device dev, JSONObject jconf, String in, JSONArray jin)
	{
		// An argument starting with "-" keeps the current NSR; other text is parsed, and a
		// non-numeric value throws, which performCall reports as InvocationTargetException.
		if (!in.startsWith("-"))
			dev.currentNSR = Integer.parseInt(in);
		JSONArray offs = new JSONArray();
		dev.getEvents(offs);
		return offs.toString();
	}
	public static final String getInfoI(Device dev, JSONObject jconf, String in, JSONArray jin)
	{
		dev.getInfo(jconf);
		return jconf.toString();
	}
	public static final String getNsrI(Device dev, JSONObject jconf, String in, JSONArray jin)
	{
		// Reads the NSR stored in the database for this nro, not the in-memory currentNSR.
		String nsr = Integer.toString(dev.engine.getDBNsr(dev.nro));
		return nsr;
	}
	public static final String deleteDBEventsI(Device dev, JSONObject jconf, String in, JSONArray jin)
	{
		String del = Integer.toString(dev.engine.deleteDBEvents(dev.nro));
		return del;
	}
	public static final String recollectAllNsrI(Device dev, JSONObject jconf, String in, JSONArray jin)
	{
		int nsr = 0;
		// Invalid or non-positive input only prints the stack trace and does nothing else.
		try { nsr = Integer.parseInt(in); } catch (NumberFormatException ne) { ne.printStackTrace();}
		if (nsr > 0)
			dev.engine.recollectAllDBNsr(nsr);
		return "";
	}
	public static final String statusDBI(Device dev, JSONObject jconf, String in, JSONArray jin)
	{
		SIIN.statusDB(null);
		return "";
	}
	public static final String setNsrI(Device dev, JSONObject jconf, String in, JSONArray jin)
	{
		int nsr = 0;
		// As above, the NSR is stored in the database only when the argument parses to a positive
		// number.
		try { nsr = Integer.parseInt(in); } catch (NumberFormatException ne) { ne.printStackTrace();}
		if (nsr > 0)
			dev.engine.setDBNsr(dev.nro, nsr);
		return "";
	}
	public static final String setTimeI(Device dev, JSONObject jconf, String in, JSONArray jin)
	{
		int diff = 0;
		// A non-numeric argument is ignored silently, and the clock is still set with diff 0.
		try { diff = Integer.parseInt(in); } catch (NumberFormatException ne) { }
		dev.setTime(diff);
		return "";
	}
	public static final String getTimeI(Device dev, JSONObject jconf, String in, JSONArray jin)
	{
		// A null time is reported as a communication failure instead of throwing.
		Date dt = dev.getTime();
		if (dt == null)
			return "Falha comunicação...";
		return dt.toString();
	}
	//***************************************************************************************************
	//***************************************************************************************************
	//
	//	SERVICE CALL N pra 1
	//
	//***************************************************************************************************
	//***************************************************************************************************
	public static final String performCall(Device dev, String cmd, JSONObject jconf, String in)
	{
		// Runs a command by name: "getTime" invokes getTimeI, and so on. Errors come back as text
		// whose first line names the exception type.
		String res  = "";
		JSONParser parser = new JSONParser();
		JSONArray jin = null;
		String m = "";
		try {
			// Input starting with "[" or "{" is parsed as JSON; any other text, such as "-" or a
			// number, reaches the method as in with jin null.
			if (   in != null
				&& (in.startsWith("[") || in.startsWith("{"))) {
				// An object ("{...}") parses but fails this cast, giving ClassCastException, which
				// is reported as text.
				jin = (JSONArray)parser.parse(in);
			}

			m = cmd +"I";
			Method meth = Device.class.getMethod(m, Device.class, JSONObject.class, String.class, JSONArray.class);
			// Exceptions thrown inside the called method arrive wrapped in
			// InvocationTargetException, and its cause is reported.
			res = (String) meth.invoke(null, dev, jconf, in, jin);
		}
		catch (InvocationTargetException e) {
			res = "InvocationTargetException\n";
			res += "Falha ao tentar executar: "+ m +" - "+ e.getCause();
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			res = "IllegalAccessException\n";
			res += "Falha ao tentar executar: "+ m +" - "+ e.getMessage();
		}
		catch (NoSuchMethodException e) {
			res = "NoSuchMethodException\n";
			res += "Falha ao tentar executar: "+ m +" - "+ e.getMessage();
		}
		catch (ParseException e) {
			res = "ParserException\n";
			res += "Falha ao tentar executar: "+ m +" - "+ e.getMessage();
		}
		catch (ClassCastException e) {
			res = "ClassCastException\n";
			res += "Falha ao tentar executar: "+ m +" - "+ e.getMessage();
		}
		return res;
	}
	//***************************************************************************************************
	//***************************************************************************************************
	//
	//	test method
	//
	//***************************************************************************************************
	//***************************************************************************************************
	public static final void main(String[] args) throws InterruptedException {
		// Config is built in layers: pre, then device defaults, then the command-line pairs, each
		// overriding keys set earlier. The default modelo "dummy" matches no alias, so it resolves
		// to NativeDevice.
		String dev_default[] = {
			"suspended","1",
			"nro","1",
			"modelo","dummy",
			"ip","172.30.253.97",
			"porta","3000"
		};
		String pre[] = {
			"verbosity", "0",
			"library", "ifdevice4j",
			"tempo_aguardando_giro", "3"
		};
		final String[] methods = {
			"getModels -",
			"getNsr -",
			"setNsr <nsr>",
			"getTime -",
			"setTime <diff>",
			"getInfo -",
			"getEvents <nsr>",
			"sendUsers <users.json>",
			"getUsers -",
			"sendBio <users.json>",
			"getBio <users.json>",
			"recollectAllNsr <nsr>",
			"deleteDBEvents <nro>",
			"statusDB -"
		};
		if (args.length < 2) {
			System.err.println("pritaDex - Device Unit Teste");
			System.err.println("Versao: "+ Version.getFormatedText());

			System.err.println("\nUso:");
			System.err.println("\tshell$ java com.pritadex.ifponto.Device <CMD> <Arquivo JSON> <Param 1> <Val 1> ... <Param N> <Val N>");

			System.err.println("\nOnde <CMD>:");
			for (String m: methods)
				System.err.println("\t"+ m);
			System.err.println("\nOnde <Param>");
			for (int i = 0; i+1 < pre.length; i+=2)
				System.err.printf("%25s  -  default: '%s'\n", pre[i], pre[i+1]);
			for (int i = 0; i+1 < dev_default.length; i+=2)
				System.err.printf("%25s  -  default: '%s'\n", dev_default[i], dev_default[i+1]);

			System.err.println("\nExemplos:");
			System.err.println("\tshell$ java com.pritadex.ifponto.Device getInfo - modelo idclass nro 2");
			System.err.println("\tshell$ java com.pritadex.ifponto.Device sendUsers list_1_zzz.json modelo idclass nro 3");
			System.err.println("");
			System.exit(1);
		}
		else if (args.length % 2 != 0) {
			// Command, file and pairs always add up to an even count, so an odd count means an
			// unpaired key; exit code 2.
			System.err.println("\nParametros devem vir em pares <chave> <valor>.\n");
			System.exit(2);
		}
		JSONObject jconf = new JSONObject();
		for (int i = 0; i+1 < pre.length; i+=2)
			jconf.put(pre[i],  pre[i+1]);
		for (int i = 0; i+1 < dev_default.length; i+=2)
			jconf.put(dev_default[i],  dev_default[i+1]);

		// Wide param list.
		for (int i = 2; i+1 < args.length; i+=2)
			jconf.put(args[i],  args[i+1]);

		// Load C library
		try {
			// Ignora erro: prosseguir com processamento em JAVA.
			Util.loadLibrary(jconf);
			// A missing native library is tolerated: after a message and a 2-second pause,
			// Java-only devices still run.
			initC(jconf.toString()); // JNI
		}
		catch(UnsatisfiedLinkError ule) {
			System.err.println("Ignora integração em C");
			Thread.sleep(2 * 1000);
		}

		String cmd  = args[0];
		String file = args[1];
		String json = file;

		// Obter relacao modelo x device (TESTE)
		//
		if (cmd.equals("getModels")) {
			// Answered without creating a device or touching the database.
			System.out.println(getModels(args).toJSONString());
			System.exit(0);
		}

		// new Device
		//
		Device dev  = getNewDevice(jconf);
		// Exit code 3 means the device class couldn't be built.
		if (dev == null)
			System.exit(3);
		// Popula SIINServer e dependentes
		//
		String args_server[] = {
			"tunnel_host", SIINServer.tunnelHost,
			"tunnel_port", Integer.toString(SIINServer.tunnelPort)
		};
		// The server instance is requested before the database object is built from
		// SIINServer.server, and the engine is attached to the device only after the database is
		// opened.
		SIINServer.getInstance(null, args);
		IfpontoDB idb     = new IfpontoDB(args, SIINServer.server);
		idb.init(args, SIINServer.server);
		idb.open(null, SIINServer.server);

		dev.engine        = Engine.getInstance(args_server, idb, SIINServer.server);

		// obtem Json do arquivo de argumento
		//
		if (!file.equals("-"))
			json = Util.getContent(file);
		// When reading the named file gives null, the argument itself is used as the input, so
		// JSON text can be passed directly in place of a file name.
		if (json == null)
			json = file;
		//
		String msg  = performCall(dev, cmd, jconf, json);
		// The command's text result, or its error text, goes to standard output.
		System.out.println(msg);

		Thread.sleep(2 * 1000);
	}
}
