package com.pritadex.ifponto;

import com.pritadex.utils.FiledirIter;
import com.pritadex.utils.Getopts;
import com.pritadex.utils.IfaceFilePerform;
import com.pritadex.utils.Util;
import com.pritadex.utils.Verbosity;

import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.ws.Endpoint;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/** Controle das threads de dispositivos.
 *
 */
@Deprecated
public class Manager extends Verbosity implements Runnable, IfaceDevice  {
	/**
	 * Shared by all instances and keyed by nro, so inserting a device with an existing nro
	 * replaces the earlier entry. Access goes through the static synchronized methods below.
	 */
	private static HashMap<String,Device> devices = new HashMap<>();
	private static HashMap<String,String> config = null;

	private IfaceDevice dm = null;

	public Manager() {
		this.dm = this;
	}
	public Manager(IfaceDevice ifd, HashMap<String,String> c) {
		this.dm = ifd;
		Manager.config = c;
	}
	@Override
	public Device getNewDevice(JSONObject params) {
		return Device.getNewDevice(params);
	}
	
	/** Interface aplicacao.
	 *
	 * @param params - Parametros.
	 */
	public void initModule(String[] params) {
		// The defaults are loaded first so that the parsers fill values into that same map.
		Manager.config = IFPONTO_config.getParams();
		Getopts.parseStringArray(Manager.config, params);
		Getopts.parseIniFile(Manager.config, IFPONTO_config.filename);
		int level = Getopts.getIntValue(Manager.config,"VERBOSITY");
		// The level must be set before the first verbose call so that the DEBUG dump below is
		// filtered.
		Manager.this.setLevel(level);
		
		verboseDEBUG("config="+Manager.config);
		verbose("VERBOSITY="+level);

        try {
            JSONObject jo = new JSONObject();
            jo.putAll(Manager.config); 

            Util.loadLibrary(jo);
    
            Device.initC(jo.toString());
        }
    
		catch(UnsatisfiedLinkError ule) {
			verboseFATAL("Falha ao tentar carregar library: "+ule.getMessage());
		}
		Thread mth = new Thread(Manager.this ,"Manager");
		mth.start();
		
		Runnable uwr = new Runnable() {
			public void run() {
				// Thread para coleta de mensagens de depuracao.
				int port = Manager.getIntValue("VERBOSITY_PORT");
				// When VERBOSITY_PORT is not positive, this thread ends at once.
				if(port>0) {
					UserWebRequest.webServerRun(Manager.this, port);
				}
			}
		};
		Thread uwr_th = new Thread(uwr ,"UserWebRequest");
		uwr_th.start();

		// Iniciando a classe do ManagerWS, que deve ser acessada externamente
		// para o comando: 'performcall'
		String ws = config.get("WS");
		try{
			ManagerWS ws_object = new ManagerWS();
			Endpoint.publish(ws, ws_object);
			verboseINFO("WS: "+ws+"  -  Running...");
		} catch(Exception e ){
			verboseINFO("Falha ao tentar iniciar WS em: '"+ws+"'\n"+e.getMessage());
		}
	}
	/** Finaliza modulo corrente das funcoes de API.
	 *
	 */
	public void finalizeModule() {
		verboseINFO("finaliza");
	}
	/** Obtem um valor de configuracao por texto.
	 *
	 * @param key - Identificacao do valor.
	 * @return Texto que representa o valor.
	 */
	public static String getConfigValue(String key) {
		// A missing key or a null config throws NullPointerException; performConfig depends on
		// READERS being present.
		return Manager.config.get(key).toString();
	}
	/** Obtem um valor de configuracao.
	 *
	 * @param key - Identificacao do valor.
	 * @return Valor inteiro correspondente.
	 */
	public static int getIntValue(String key) {
		return Getopts.getIntValue(Manager.config,key);
	}
	// Implementacao de comandos de interface.
	/** Interface JAVAFNC: Obtem horario e data do dispositivo.
	 *
	 *  Orientacoes para Implementacao de novas interfaces:
	 *
	 *	(1) - nome do metodo deve iniciar com 'Iface_';
	 *  (2) - recebe argumentos em formato JSON codificado em texto JSON;
	 *  (3) - retorno em formato JSON codificado em texto JSON;
	 *
     *  @param dev - Ponteiro para objeto de dispositivo.
	 *	@param json - Argumentos em formato JSON.
	 *	@param result - Retorno do comando.
	 */
	public static int Iface_getTime(Device dev, Object json, String[] result) {
		Date dt = dev.getTime();
		if(dt==null)
			return IFPONTO_config.valueOf("ERRO_COMUNICACAO").codigo;

		result[0] = dt.toString();
		return 0;
	}
	/** Interface JAVAFNC: Ajusta horario e data do dispositivo.
     *  @param dev - Ponteiro para objeto de dispositivo.
     *  @param arg - Argumentos na forma de um inteiro indicando o tempo de diferenca (em segundos) em relacao ao tempo corrente.
	 */
	public static int Iface_setTime(Device dev, Object arg, String[] result) {

		int diff = 0;
		// A non-String argument or "-" means a zero-second difference.
		if(arg!=null && (arg instanceof String) && ! arg.equals("-")) {
			diff = Integer.parseInt((String)arg);
		}
		boolean r = dev.setTime(diff);
		if(r) return 0;
		return IFPONTO_config.valueOf("ERRO_COMUNICACAO").codigo;
	}
	/** Interface JAVAFNC: Obtem informacoes de dispositivo.
     *  @param dev - Ponteiro para objeto de dispositivo.
	 */
	public static int Iface_getInfo(Device dev, Object json, String[] result) {
		JSONObject jconf;
		// A non-object argument is replaced by an empty object. The device merges its info into
		// the caller's object.
		if(json == null || !(json instanceof JSONObject)) {
			jconf = new JSONObject();
		} else {
			jconf = (JSONObject)json;
		}

		dev.getInfo(jconf);
		result[0] = jconf.toString();

		return 0;
	}
	/** Interface JAVAFNC: Recebe eventos de dispositivo (marcacoes).
     *  @param dev - Ponteiro para objeto de dispositivo.
	 */
	public static int Iface_getEvents(Device dev, Object json, String args[]) {
		JSONArray offs = new JSONArray();

		int nsr = dev.getEvents(offs);
		if(nsr<0) {
			return IFPONTO_config.valueOf("ERRO_COLETA_EVENTOS").codigo;
		}
		args[0] = offs.toString();
		return 0;
	}
	/** Interface JAVAFNC: Envia usuarios ao dispositivo.
     *  @param dev - Ponteiro para objeto de dispositivo.
	 */
	public static int Iface_sendUsers(Device dev, Object json, String[] result) {

		if(json == null || !(json instanceof JSONArray))
			return IFPONTO_config.valueOf("JSON_INVALIDO").codigo;

		JSONArray jusers = (JSONArray)json;

		JSONArray res = new JSONArray();
		int n = dev.sendUsers(jusers,res);

		if(n<0)
			return IFPONTO_config.valueOf("ERRO_INSERT_USER").codigo;

		result[0] = res.toString();

		return 0;
	}
	/** Interface JAVAFNC: Obter Usuarios do dispositivo.
     *  @param dev - Ponteiro para objeto de dispositivo.
	 */
	public static int Iface_getUsers(Device dev, Object json, String[] result) {
		JSONArray users = dev.getUsers();
		if(users == null)
			return IFPONTO_config.valueOf("ERRO_GET_USERS").codigo;

		result[0] = users.toString();

		return 0;
	}

	/** Interface JAVAFNC:	Adiciona cadastro biometrico.
     *  @param dev - Ponteiro para objeto de dispositivo.
	 */
	public static int Iface_sendBio(Device dev, Object json, String[] result) {

		if(json == null || !(json instanceof JSONArray))
			return IFPONTO_config.valueOf("JSON_INVALIDO").codigo;

		JSONArray jusers = (JSONArray)json;

		JSONArray res = new JSONArray();
		int n = dev.sendBio(jusers,res);

		if(n<0)
			return IFPONTO_config.valueOf("ERRO_INSERT_BIO").codigo;

		result[0] = res.toString();

		return 0;
	}
	/** Interface JAVAFNC: Obter cadastro biometrico existente no dispositivo.
     *  @param dev - Ponteiro para objeto de dispositivo.
	 */
	public static int Iface_getBio(Device dev, Object json, String[] result) {

		if(json == null || !(json instanceof JSONArray))
			return IFPONTO_config.valueOf("JSON_INVALIDO").codigo;

		JSONArray jusers = (JSONArray)json;

		int n = dev.getBio(jusers);

		if(n<0)
			return IFPONTO_config.valueOf("ERRO_GET_BIO").codigo;

		result[0] = jusers.toString();

		return 0;
	}

	/** Interface JAVAFNC:	Obtem lista de cadastro biometricos.
     *  @param dev - Ponteiro para objeto de dispositivo.
	 */
	public static int Iface_getBioList(Device dev, Object json, String[] result) {
		JSONArray jlist = dev.getBioList();
		if(jlist==null) {
			return IFPONTO_config.valueOf("ERRO_GET_BIO").codigo;
		}
		result[0] = jlist.toString();
		return 0;
	}

	/** Interface JAVAFNC: Verifica se dispositivo está online.
     *  @param dev - Ponteiro para objeto de dispositivo.
	 */
	public static int Iface_online(Device dev, Object json, String[] result) {
		// The device's end-of-iteration delay is returned as the status code, not 0.
		return dev.getEndIterDelay();
	}

	/** Interface JAVAFNC: Obter lista de dispositivos ativos.
     *  @param dev - Ponteiro para objeto de dispositivo.
	 */
	public static synchronized int Iface_getAllDevices(Device dev, Object json, String[] result) {
		JSONArray arr = new JSONArray();
		for(Map.Entry<String,Device> e : devices.entrySet()) {
			Device d = e.getValue();
			arr.add(d.config);
		}
		result[0] = arr.toString();
		return 0;
	}

	public static synchronized Device getDevice(String nro) {
		return devices.get(nro);
	}
	public static synchronized void insertDevice(Device dev) {
		devices.put(dev.getNro(),dev);
	}

	/** Interface JAVAFNC: Reabilita a thread de coleta de informacao com o dispositivo.
     *  @param dev - Ponteiro para objeto de dispositivo.
	 */
	public static synchronized int Iface_resume(Device dev, Object json, String[] result) {
		// Removing the flag lets run() restart the device thread on its next pass.
		dev.config.remove("suspended");
		dev.verboseINFO("resume...");
		return 0;
	}
	/** Interface JAVAFNC: Suspende a thread de coleta de informacao com o dispositivo.
     *  @param dev - Ponteiro para objeto de dispositivo.
	 */
	public static synchronized int Iface_suspend(Device dev, Object json, String[] result) { 
		// While this flag is set, run() does not restart the thread, and device-access commands in
		// performCall are allowed.
		dev.config.put("suspended",1);
		dev.verboseINFO("suspend...");
		return 0;
	}
	/**  Interface JAVAFNC: Obtem modelos compativeis ao ifponto4j
     *  @param dev - Ponteiro para objeto de dispositivo.
	 */
	public static int Iface_getModels(Device dev, Object json, String[] result) {
		JSONParser parser = new JSONParser();
		JSONArray jmodels = new JSONArray();
		String smodels = "";
        try {
            smodels = Device.getModelsC(dev.config.toString());
            jmodels = (JSONArray) parser.parse(smodels);
        }
        catch (ParseException pe) {
            System.err.println(IFPONTO_config.valueOf("JSON_INVALIDO").msg);
            System.err.println("'"+smodels+"'");
        }
        catch(java.lang.UnsatisfiedLinkError ule) {
            System.err.println("Implementacoes C e Mono/.Net indisponiveis.");
		}
		// Entry 0 of each class_models row is skipped. Java-side models are added even when the
		// native list failed to load or parse.
		for(String[] m : Device.class_models) {
			for(int i=1; i < m.length; i++) {
				jmodels.add(m[i]);
			}
		}
		result[0] = jmodels.toString();
		return 0;
	}
	/**  Interface JAVAFNC: Obtem lista metodos implementados no manager.
     *  @param dev - Ponteiro para objeto de dispositivo.
	 */
	public static int Iface_getMethods(Device dev, Object json, String[] result) {
		Method[] meths = Manager.class.getMethods();
		JSONArray jmethods = new JSONArray();
		for(Method m : meths) {
			String nm = m.getName();
			if(nm.startsWith("Iface_")) {
				// 6 is the length of "Iface_", so only the command name is listed.
				jmethods.add(nm.substring(6));
			}
		}
		result[0] = jmethods.toString();
		return 0;
	}
	/** Executa um comando identificado, com argumentos JSON.
	 *
	 * @param dev - Ponteiro para objeto de dispositivo.
	 * @param cmd - Identificacao do comando.
	 * @param sjson - Argumentos via texto JSON.
	 * @param result - Retorna resultado como texto JSON.
	 * @return Retorna um codigo inteiro correspondente. Usar getMsg() para obter mensagens correspondentes.
	 */
	public static int performCall(Device dev, String cmd, String sjson, String result[]) {
		JSONParser parser = new JSONParser();
		Object json = sjson;
		int r=0;
		try {
			// Commands named exactly like a public abstract Device method (for example "getTime")
			// talk to the hardware, so they are refused unless the device is flagged "suspended".
			// Then they wait up to 60 one-second polls for the device thread to exit; if it is
			// still running, EM_PROCESSAMENTO is returned.
			if(checkAbstract(cmd)) {
				if(!dev.config.containsKey("suspended")) {
					return(IFPONTO_config.valueOf("RELOGIO_NAO_SUSPENSO").codigo);
				}
				int to = 60;
				while(to > 0 && isAlive(dev.config)) {
					Thread.sleep(1000);
					to--;
				}
				if(to<=0) {
					return(IFPONTO_config.valueOf("EM_PROCESSAMENTO").codigo);
				}
			}
			// Only text starting with '[' or '{' is parsed as JSON. Anything else, including text
			// with leading spaces, reaches the command as the raw String (setTime relies on this
			// for its seconds value).
			if(sjson!=null && (sjson.startsWith("[") || sjson.startsWith("{"))) {
				json = parser.parse(sjson);
			}

			// The method must be public and static, be named "Iface_" plus the command, and take
			// exactly (Device, Object, String[]). Any other signature gives COMANDO_INVALIDO.
			Method meth = Manager.class.getMethod("Iface_"+cmd,Device.class,Object.class, String[].class);
			r = (Integer)meth.invoke(null,dev,json, result);
		}
		catch(InterruptedException ie) {
			result[0] = ie.getMessage();
			return(IFPONTO_config.valueOf("ERRO_INTERNO").codigo);
		}
	    catch(InvocationTargetException iae) {
	    	result[0] = "Falha ao tentar executar: " + cmd + " - Cause: "+iae.getCause();
			return(IFPONTO_config.valueOf("ERRO_INTERNO").codigo);
		}
		catch(IllegalAccessException iae) {
			result[0] = iae.getMessage();
			return(IFPONTO_config.valueOf("ERRO_INTERNO").codigo);
		}
	    catch(NoSuchMethodException nsme) {
			result[0] = nsme.getMessage();
	    	return(IFPONTO_config.valueOf("COMANDO_INVALIDO").codigo);
		}
	    catch (org.json.simple.parser.ParseException pe) {
	    	result[0]=pe.getMessage();
	    	return(IFPONTO_config.valueOf("JSON_INVALIDO").codigo);
		}
		catch(ClassCastException cce) {
			result[0] = cce.getMessage();
			return(IFPONTO_config.valueOf("ERRO_INTERNO").codigo);
		}
		return(r);
	}
	/** Executa um comando identificado, com argumentos JSON.
	 *
	 * @param nro - Identificacao (numero) de dispositivo.
	 * @param cmd - Identificacao do comando.
	 * @param json - Argumentos via texto JSON.
	 * @param result - Retorna resultado como texto JSON.
	 * @return Retorna um codigo inteiro correspondente. Usar getMsg() para obter mensagens correspondentes.
	 */
	public static int performCall(String nro, String cmd, String json, String[] result) {
        // Number "0" gets a throwaway NativeDevice of model "generic" that is never registered.
        // Any other number must already be in the devices map.
        JSONObject cdummy = new JSONObject();
        String[] fields = new String[] { "nro","0","modelo","generic","verbosity","5"};
        Device dev;

        if(nro.equals("0")) {
            for(int i=0; i+1 < fields.length; i+=2) {
                cdummy.put(fields[i],fields[i+1]);
            }
            
            dev = new NativeDevice(cdummy);
        }
        else {
           dev = getDevice(nro);
        }
		if(dev==null)
			return (IFPONTO_config.valueOf("NAO_ENCONTRADO").codigo);

		return(performCall(dev,cmd,json, result));
	}

	/** Executa or insere dispositivos de acordo com os arquivos de leitura configuracao 'config_xxx.json'.
	 *
	 * @param filename - Nome do arquivo.
	 * @param readers - Resultado insere o arquivo JSON em caso de leitor correto.
	 */
	public static int performConfig(String filename,JSONArray readers) throws IOException {
		JSONParser parser = new JSONParser();
		JSONObject reader;
		String nro = "";

		try {
			FileReader fr = new FileReader(filename);
			reader = (JSONObject)parser.parse(fr);
			fr.close();
			// Se nao tiver nro, presume que um exemplo.
			if(!reader.containsKey("nro"))
				return 0;
			nro = reader.get("nro").toString();
		}
		catch(ParseException pe) {
			Verbosity.println(filename+" - Erro em "+pe.getPosition());
			return 0;
		}

		String conf_readers = Manager.getConfigValue("READERS");
		// Espera que a configuracao READERS tenha uma lista de leitores a serem utilizados.
		if(conf_readers.length() > 0) {
			String tmp[] = conf_readers.split(",");
			for(String r : tmp) {
				if(nro.equals(r.trim())) {
					readers.add(reader);
					return 0;
				}
			}
			// Remover tarefas sem leitores.
			int n = BatchRequest.clean(nro);
			if(n>0) {
				Verbosity.println("Ignora leitor: "+nro+" - descarrega fila: "+n);
			}
		}
		else
			readers.add(reader);

		return 0;
	}

	/** Informa se a thread associada ao seu parametro nro existe (ativa).
	 *
	 * @param conf - Objeto JSON de configuracao iFponto4j.
	 * @return true - Se thread estiver ativa ou false caso nao esteja.
	 */
	public static boolean isAlive(JSONObject conf) {
		int th_qty = Thread.activeCount();

		// activeCount is only an estimate. The 10 extra slots leave room for threads started in
		// between, since enumerate silently drops threads that do not fit.
		Thread[] ths = new Thread[th_qty+10];

		int q = Thread.enumerate(ths);

		Object nro = conf.get("nro");
		// With no nro the thread is treated as alive. run() then never starts it, and performCall
		// waits the full timeout.
		if(nro == null) {
			Verbosity.println("JSON invalido: campo 'nro' nao encontrado.");
			return(true);
		}

		for(int i=0; i < q; i++) {
			if(ths[i].getName().equals(nro.toString())) {
				return(true);
			}
		}
		return(false);
	}
	/** Thread iFponto4j: Ocupa-se em inserir e remover dispositivos criando suas respectivas threads.
	 *
	 */
	public void run() {

		JSONParser parser = new JSONParser();
		JSONArray readers = null;

		String path_log = config.get("PATH_LOG");

		while(true) {
			try {
				FiledirIter fdi = new FiledirIter(path_log);

				readers = new JSONArray();

				IfaceFilePerform fp = new IfaceFilePerform() {
					public int filePerform(String filename, Object user_data) throws IOException {
						JSONArray readers = (JSONArray)user_data;
						String[] prefix = new String[] { "list_","bio_","prebio_" };
						// A name matches only when the text is found after position 0. A file
						// matching several prefixes is queued once per match: "prebio_3.json"
						// contains both "bio_" and "prebio_", so BatchRequest.put runs twice.
						if(filename.indexOf("config_")>0) {
							performConfig(filename,readers);
						}
						for(String p : prefix) {
							if(filename.indexOf(p)>0) {
								BatchRequest.put(Manager.this,filename);
							}
						}
						return 0;
					}
				};

				fdi.perform(fp,"",".json", readers);

				// Seleciona os arquivos de tarefas.
				BatchRequest.clean();
				
				Device dev=null;
				
				Iterator<JSONObject> iterator = readers.iterator();
				while(iterator.hasNext()) {
					JSONObject r = iterator.next();

					// A thread is started only for a reader with no live thread named by its nro
					// and no "suspended" flag on a registered device. A reader whose thread has
					// ended is therefore restarted on the next pass.
					if(!isAlive(r)) {
						Device d = getDevice(r.get("nro").toString());
						if ( d == null || !d.config.containsKey("suspended") ) {
							// Anexar configuracoes de config.ini.
							for(Map.Entry<String,String> entry: config.entrySet()) {
								r.put(entry.getKey(),entry.getValue());
							}
							if(!r.containsKey("verbosity"))
								r.put("verbosity",Manager.this.getLevel());

							// Serialising and re-parsing gives the device its own copy of the JSON
							// objects, separate from the reader list.
							JSONObject clone = (JSONObject)parser.parse(r.toString());

							verboseDEBUG(clone.toString());

							dev = this.dm.getNewDevice(clone);
							if(dev != null) {
								insertDevice(dev);
								verboseDEBUG("Start: "+dev.getNro());
								// The thread name must be the nro, because isAlive finds device
								// threads by name.
								Thread th = new Thread(dev,dev.getNro());
								th.start();
							}
						}
					}
					dev = null;
				}
				// The configuration directory is rescanned, and readers rebuilt from scratch,
				// every 10 seconds.
				Thread.sleep(10000);
			}
			catch(InterruptedException ie) {
				verboseFATAL("thread fail: "+ie.getMessage());
				break;
			}
			catch(ParseException pe) {
				verboseFATAL(pe.getMessage());
				// Skips the 10 s sleep, so a parse failure causes an immediate rescan.
				continue;
			}
		} 
	}
	/** Exibe lista de metodos para interface JNI, tipo: JAVAFNC.
	 *
	 *  Orientacoes para Implementacao de novas interfaces:
	 *
	 *	(1) - nome do metodo deve iniciar com 'Iface_';
	 *	(2) - deve ser um metodo publico;
	 *  (3) - recebe argumentos em formato JSON codificado em texto JSON;
	 *  (4) - retorno em formato JSON codificado em texto JSON;
	 */
	private static int showIfaceMethods() {
		Method[] meths = Manager.class.getMethods();
		int i=0;
		for(Method m : meths) {
			String nm = m.getName();
			if(nm.startsWith("Iface_")) {
				System.err.println("\t"+nm.substring(6));
			}
			// The count covers every public method, not only the listed ones.
			i++;
		}
		return(i);
	}

	/** Obtem a lista de metodos abstratos da classe Device.
	 *
	 *	@return Lista de metodos abstratos da classe Device.
	 */
	public static String[] getAbstractMethods() {
		Method[] meths = Device.class.getMethods();
		// Sized for all public methods and filled from the start. The first null marks the end,
		// which checkAbstract relies on. Non-public abstract methods are never included.
		String[] ret = new String[meths.length];
		int mod,i=0;
		/*
		 * Uso de reflexao para identificar todos os metodos abstratos.
		 */
		for(Method m : meths) {
			mod = m.getModifiers();
			if( (mod & Modifier.ABSTRACT) != 0) {
				ret[i++] = m.getName();
			}
		}
		return(ret);
	}
	/** Verifica se o comando que acessa diretamente o dispositivo.
	 *
	 * @param cmd - Comando recebido.
	 * @return true, se comando exigir acesso ao dispositivo, ou false, caso contrario.
	 */
	public static boolean checkAbstract(String cmd) {
		String[] ms = getAbstractMethods();
		for(String m : ms) {
			if(m==null)
				break;
			if(cmd.equals(m)) {
				return(true);
			}
		}
		return(false);
	}

	public static final void main(String args[]) {

		String[] dev_default = new String[] {
			"suspended","1",
			"codigo","1",
			"nro","1",
			"modelo","dummy",
			"ip","172.30.253.97",
			"porta","3000"
		};

		String[] pre = new String[] {
			"verbosity","0",
			"library", "ifdevice4j",
			"dotnet_namespace", "ifponto",
			"dotnet_class", "NativeDevice",
			"tempo_aguardando_giro", "3"
		};

		Manager mn = new Manager();
		if(args.length==1 && args[0].equals("test")) {
			mn.initModule(pre);
			try {
				while(true) {
					Thread.sleep(1000);
				}
			} catch(InterruptedException ie) {
                System.exit(11);
                System.exit(0);
			}
		}
		if(args.length< 2) {
			System.err.println("pritaDex - Device Unit Teste");
			System.err.println("\nUso:");
			System.err.println("\tshell$ java com.pritadex.ifponto.Manager <CMD> <Arquivo JSON> <Param 1> <Val 1> ... <Param N> <Val N>");
			System.err.println("\nOnde <CMD>:");
			showIfaceMethods();

			System.err.println("\nOnde <Param>");
			for(int i=0; (i+1) < pre.length;i+=2) {
				System.err.printf("%25s  -  default: '%s'\n",pre[i],pre[i+1]);
			}
			for(int i=0; (i+1) < dev_default.length;i+=2) {
				System.err.printf("%25s  -  default: '%s'\n",dev_default[i],dev_default[i+1]);
			}
			System.err.println("\nExemplos:");
			System.err.println("\tshell$ java com.pritadex.ifponto.Manager getInfo - modelo idclass nro 2");
			System.err.println("\tshell$ java com.pritadex.ifponto.Manager sendUsers list_1_zzz.json modelo idclass nro 3");
			System.err.println("OU\n\tshell$ java com.pritadex.ifponto.Manager test\n");
			System.exit(1);
		}
		else if(args.length % 2 != 0) {
			System.err.println("\nParametros devem vir em pares <chave> <valor>.\n");
			System.exit(2);
		}

		JSONObject jconf = new JSONObject();
		for(int i=0; (i+1) < pre.length;i+=2) {
			jconf.put(pre[i],pre[i+1]);
		}
		for(int i=0; (i+1) < dev_default.length;i+=2) {
			jconf.put(dev_default[i],dev_default[i+1]);
		}
		// Arguments from index 2 are key/value pairs. Later puts win, so the order is pre
		// defaults, then device defaults, then the command line.
		for(int i=2; (i+1) < args.length;i+=2) {
			jconf.put(args[i],args[i+1]);
		}

		try {
            Util.loadLibrary(jconf);
		
		    Device.initC(jconf.toString());
        }
		catch(java.lang.UnsatisfiedLinkError ule) {
			System.err.println("Ignora initC");
		}
		Device dev = mn.getNewDevice(jconf);
		if(dev==null) {
			System.exit(3);
		}
		String cmd = args[0];

		String file = args[1];
		String json = file;
		if(!file.equals("-")) {
			json = Util.getContent(file);

			// When the file cannot be read, the argument itself is used as the JSON text.
			if(json==null) json = file;
		}

		String[] res = new String[1];
		int r = performCall(dev,cmd, json, res);
		String msg = res[0];
		if(msg==null)
			msg = IFPONTO_config.getMsg(r);
		System.out.println(msg);
		// The process exit code is the command's result code.
		System.exit(r);
	}
}
