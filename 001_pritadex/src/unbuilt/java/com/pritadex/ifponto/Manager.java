/*
 * Runs a set of time-clock readers and routes commands to them. A background loop scans the log
 * directory every ten seconds. It passes config_ JSON files through the READERS filter and starts
 * a thread named after each reader's nro when no such thread is alive, building the device from
 * its model name by reflection. Commands arrive through the web service or the command-line main
 * as performCall, which resolves the device and invokes the matching static Iface_<command> method
 * by reflection. Each Iface_ method returns an int code and writes its text into response[0]. The
 * device map and config are static, so every instance and helper shares them.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.FiledirIter;
import com.pritadex.utils.Getopts;
import com.pritadex.utils.IfaceFilePerform;
import com.pritadex.utils.Util;
import com.pritadex.utils.Verbosity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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

public class Manager extends Verbosity implements Runnable, IfaceDevice
{
    /**
     * Registered readers keyed by nro; touched only by the synchronized getDevice, insertDevice
     * and Iface_getAllDevices.
     */
    private static HashMap<String,Device> devices = new HashMap<String,Device>();
    private static String OS = System.getProperty("os.name").toLowerCase();
    /**
     * Static and shared, so it must be set by initModule or the two-argument constructor before
     * getConfigValue or getIntValue are called.
     */
    private static HashMap<String,String> config = null;

    /**
     * Each row maps a Java class name at index 0 to the model names at index 1 onward that it
     * serves; getNewDevice matches modelo against them and Iface_getModels lists them.
     */
    private static String[][] class_models = new String[][]{
        new String[]{"Severino","severino"},
        new String[]{"Hexa","hexa"},
        new String[]{"HenryAdv","henryadv"},
        new String[]{"Vetronic","vetronic"},
        new String[]{"IDClass","idclass"},
        new String[]{"IDAccess","idaccess"},
        new String[]{"Proveu","proveu"}
    };

    /**
     * Factory that run uses to build devices; it is this by default, and the two-argument
     * constructor lets another IfaceDevice supply them.
     */
    private IfaceDevice dm = null;

    public Manager(){ dm = this;}
    public Manager( IfaceDevice _dm, HashMap<String,String> _config )
    {
        dm = _dm;
        config = _config;
    }

    /**
     * Picks the class whose model names match modelo ignoring case, falling back to NativeDevice,
     * and calls its (JSONObject) constructor by reflection; modelo "IDCLASS" yields
     * com.pritadex.ifponto.IDClass. jobj must contain modelo. Any load, constructor or native link
     * failure is printed and null is returned.
     */
    public Device getNewDevice( JSONObject jobj )
    {
        String modelo = jobj.get("modelo").toString();
        String new_class ;
        Device device;

        new_class = "NativeDevice";
        device    = null;

        for (String[] s : class_models) {
            for( int i=1 ; i < s.length ;i++ ){
                if( modelo.equalsIgnoreCase(s[i]) ){
                    new_class = s[0];
                    // The break leaves only the inner loop, so the outer loop keeps scanning and a
                    // later matching row would win.
                    break;
                }
            }
        }
        try{
            device = (Device) (Class.forName("com.pritadex.ifponto."+new_class).getConstructor(
                JSONObject.class
            ).newInstance(jobj));
        } catch( ClassNotFoundException e ){ System.err.println(e.toString());
        } catch( InstantiationException e ){ System.err.println(e.toString());
        } catch( IllegalAccessException e ){ System.err.println(e.toString());
        } catch( NoSuchMethodException e ){ System.err.println(e.toString());
        } catch( InvocationTargetException e ){ System.err.println(e.toString());
        } catch( java.lang.UnsatisfiedLinkError e ){ System.err.println(e.getMessage());
        }
        return device;
    }

    /**
     * Order matters: config defaults, then args, then conf/ifponto.ini, then verbosity, the native
     * library, the scan thread, the verbosity web server thread and finally the SOAP endpoint.
     */
    public void initModule(String[] args)
    {
        // Replaces the static config with fresh defaults before args and the ini file are parsed
        // into it.
        config = IFPONTO_config.getParams();
        Getopts.parseStringArray(  config, args );
        
        Getopts.parseIniFile(      config, "conf/ifponto.ini" );
        int verbosity = Getopts.getIntValue( config, "VERBOSITY" );
        setLevel( verbosity );
        verboseDEBUG("config="+ config);
        verbose("VERBOSITY="+verbosity);
        
        try{
            JSONObject json_object = new JSONObject();
            json_object.putAll(config);
            // A link failure here is logged as fatal, but startup continues without the native
            // side.
            Util.loadLibrary( json_object );
            Device.initC( json_object.toString() );
        } catch( UnsatisfiedLinkError e ){
            verboseFATAL("Falha ao tentar carregar library: "+e.getMessage());
        }
        // Starts run, the ten-second scan loop, on its own thread named Manager.
        new Thread(this, "Manager").start();

        // Inicia o servidor web de verbosidade, se houver porta configurada.
        Runnable start_web_server = new Runnable() {
            @Override
            public void run() {
                int porta_exibidor = getIntValue("VERBOSITY_PORT");
                if (  porta_exibidor > 0 )
                    UserWebRequest.webServerRun( Manager.this, porta_exibidor );
            }
        };
        new Thread(start_web_server, "UserWebRequest").start();

        // Iniciando a classe do ManagerWS, que deve ser acessada externamente
        // para o comando: 'performcall'
        String ws = config.get("WS");
        // Any exception from publishing is only logged, so the reader loop keeps running without
        // the web service.
        try{
            ManagerWS ws_object = new ManagerWS();
            Endpoint.publish(ws, ws_object);
            verboseINFO("WS: "+ws+"  -  Running...");
        } catch(Exception e ){
           verboseINFO("Falha ao tentar iniciar WS em: '"+ws+"'\n"+e.getMessage());
        }
    }

    public void finalizeModule() { verboseINFO("finaliza"); }

    /**
     * Throws NullPointerException when config is unset or the key is absent.
     */
    public static String getConfigValue( String key )
    {
        return config.get(key).toString();
    }

    public static int getIntValue( String key )
    {
        return Getopts.getIntValue( config, key );
    }

    // **********************************************
    // *************** R E Q U E S T S **************
    // **********************************************

    public static int Iface_getTime( Device device, Object request, String[] response )
    {
        // retornando Date() null, quer dizer que esta inacessivel
        Date big_date = device.getTime();
        if( big_date == null ){ return IFPONTO_config.ERRO_COMUNICACAO;}
        // The Date is rendered with toString, which uses the JVM default time zone.
        response[0] = big_date.toString();
        return 0;
    }

    public static int Iface_setTime( Device device, Object request, String[] response )
    {
        // The request is ignored and the offset sent is always zero.
        if( device.setTime( 0 ) == true ){ return 0;}
        return IFPONTO_config.ERRO_COMUNICACAO;
    }

    public static int Iface_getInfo( Device device, Object request, String[] response )
    {
        JSONObject jobj = null;
        // A JSONObject request is handed to the device to be filled in, so caller keys come back
        // in the response; any other request starts from an empty object.
        if( request != null && request instanceof JSONObject ) jobj = (JSONObject) request;
        else jobj = new JSONObject();

        device.getInfo( jobj );
        response[0] = jobj.toString();
        return 0;
    }

    @SuppressWarnings("unchecked")
    public static int Iface_getEvents( Device device, Object request, String[] response )
    {
        JSONArray result = new JSONArray();
        // A negative result from the device means collection failed.
        if( device.getEvents( result ) < 0)
            return IFPONTO_config.ERRO_COLETA_EVENTOS;
        response[0] = result.toString();
        return 0;
    }

    @SuppressWarnings("unchecked")
    public static int Iface_sendUsers( Device device, Object request, String[] response )
    {
        // Only an array is accepted; performCall turns request text starting with [ into one.
        if( request == null || (!(request instanceof JSONArray)) )
            return IFPONTO_config.JSON_INVALIDO;

        JSONArray json_request = (JSONArray) request;
        JSONArray json_result  = new JSONArray();

        int total = device.sendUsers( json_request, json_result );
        if( total < 0 )
            return IFPONTO_config.ERRO_INSERT_USER;

        response[0] = json_result.toString();
        return 0;
    }

    @SuppressWarnings("unchecked")
    public static int Iface_getUsers( Device device, Object request, String[] response )
    {
        // A null list from the device is the only failure signal here.
        JSONArray json_request = device.getUsers();
        if( json_request == null )
            return IFPONTO_config.ERRO_GET_USERS;

        response[0] = json_request.toString();
        return 0;
    }

    @SuppressWarnings("unchecked")
    public static int Iface_sendBio( Device device, Object request, String[] response )
    {
        if( request == null || (!(request instanceof JSONArray)) )
            return IFPONTO_config.JSON_INVALIDO;

        JSONArray json_request = (JSONArray) request;
        JSONArray json_result  = new JSONArray();

        int total = device.sendBio( json_request, json_result );
        if( total < 0 )
            return IFPONTO_config.ERRO_INSERT_BIO;

        response[0] = json_result.toString();
        return 0;
    }

    @SuppressWarnings("unchecked")
    public static int Iface_getBio( Device device, Object request, String[] response )
    {
        // The request array doubles as the output: the device may add to it in place, and that
        // same array is serialized as the response.
        if( request == null || (!(request instanceof JSONArray)) )
            return IFPONTO_config.JSON_INVALIDO;

        JSONArray json_request = (JSONArray) request;

        int total = device.getBio( json_request );
        if( total < 0 )
            return IFPONTO_config.ERRO_GET_BIO;

        response[0] = json_request.toString();
        return 0;
    }

    @SuppressWarnings("unchecked")
    public static int Iface_online( Device device, Object request, String[] response )
    {
        // Passes the device's end-of-iteration delay back as the return code and writes no
        // response, so callers see that number in the code slot.
        return device.getEndIterDelay();
    }

    @SuppressWarnings("unchecked")
    public static synchronized int Iface_getAllDevices( Device device, Object request, String[] response )
    {
        JSONObject jobj;
        JSONArray jarr = new JSONArray();

        // Ignores its arguments and lists the config object of every registered reader; the device
        // parameter is reused as the loop variable.
        for (Map.Entry<String, Device> entry : devices.entrySet())
        {              
            jobj = new JSONObject();
            jarr.add((device = entry.getValue()).config);
        }
        response[0] = jarr.toString();
        return 0;
    }

    @SuppressWarnings("unchecked")
    public static synchronized int Iface_resume( Device device, Object request, String[] response )
    {
        // With suspended gone, run restarts this reader's thread on a later scan once the old
        // thread has ended.
        device.config.remove("suspended");
        device.verboseINFO("resume...");
        return 0;
    }

    @SuppressWarnings("unchecked")
    public static synchronized int Iface_suspend( Device device, Object request, String[] response )
    {
        // Marks the reader suspended, so run stops restarting it and performCall accepts
        // device-abstract commands for it after its thread ends.
        device.config.put("suspended",1);
        device.verboseINFO("suspend...");
        return 0;
    }

    @SuppressWarnings("unchecked")
    public static int Iface_getModels( Device device, Object request, String[] response )
    {
        JSONParser parser = new JSONParser();
        String s_models = "";
        JSONArray json_models = new JSONArray();

        try{
            // The native model list arrives as JSON text; if parsing fails or the library is
            // missing, the list stays empty and only the Java model names are appended.
            s_models = Device.getModelsC( device.config.toString() );
            json_models = (JSONArray) parser.parse( s_models );
        } catch ( org.json.simple.parser.ParseException e ){
            System.err.println( IFPONTO_config.getMsg( IFPONTO_config.JSON_INVALIDO ) );
            System.err.println( "'"+s_models+"'" );
        } catch( java.lang.UnsatisfiedLinkError e ){
            System.err.println( "Implementacoes C e Mono/.Net indisponiveis." );
        }
        for (String[] s : class_models) {
            for( int i=1 ; i < s.length ;i++ ){ json_models.add(s[i]);}
        }
        response[0] = json_models.toString();
        return 0;
    }

    public static int Iface_getMethods( Device device, Object request, String[] response )
    {
        // Lists each public Iface_ method name minus its six-character prefix, which is exactly
        // the set of commands performCall accepts, in no fixed order.
        Method mtds[] = (Manager.class).getMethods();
        JSONArray json_methods = new JSONArray();
        int i = 0;
        for( Method m : mtds ){
            String s = m.getName();
            if( s.startsWith("Iface_") )
                json_methods.add( s.substring(6) );
        }
        response[0] = json_methods.toString();
        return 0;
    }

    @SuppressWarnings("unchecked")
    public static int performCall(
        Device device,
        String command,
        String json_object,
        String[] response )
    {
        JSONParser parser = new JSONParser();
        // Request text not starting with [ or { is passed to the Iface_ method unchanged as a
        // String, or as null.
        Object obj  = json_object;
        Method mtd;

        try{
            // Os metodos abstratos do Device (getInfo, setTime, getTime,
            // getEvents, etc...) so podem ser atendidos com o leitor em suspenso:
            if( checkAbstract(command) )
            {
                if( device.config.containsKey("suspended") )
                {
                    // Polls once a second. A thread that never ends drives i from 60 to 0 and the
                    // call fails; a thread ending at the fifth check leaves i at 55 and the call
                    // proceeds.
                    int i;
                    // aguarda até 60s para a thread do leitor terminar.
                    for( i=60 ; i>0 && isAlive( device.config ) ; i-- )
                        Thread.sleep( 1000 );
                    // Se passou o tempo, retorna erro.
                    if( i<=0) return IFPONTO_config.EM_PROCESSAMENTO;
                }else return IFPONTO_config.RELOGIO_NAO_SUSPENSO;
            }

            // Se for um json valido, cria o objeto precisamente.
            if( json_object != null
                    && ( json_object.startsWith("[") || json_object.startsWith("{") ) )
                obj = parser.parse( json_object );

            // Lookup is case sensitive and needs exactly the parameters (Device, Object,
            // String[]), so an unknown command raises NoSuchMethodException.
            mtd = (Manager.class).getMethod( "Iface_" + command,
                Device.class, Object.class, String[].class );

            // A null receiver works because every Iface_ method is static; the Integer cast relies
            // on each one returning int.
            return ((Integer) mtd.invoke(null, device, obj, response)).intValue();

        } catch( java.lang.InterruptedException e ){
            // catch disparado pelo Thread.sleep durante a pausa
            response[0] = e.getMessage();
            return IFPONTO_config.ERRO_INTERNO;
        } catch( java.lang.reflect.InvocationTargetException e ){
            // An exception thrown inside the command is reported only by command name, without its
            // cause.
            response[0] = "Erro ao tentar executar: "+command;
            return IFPONTO_config.ERRO_INTERNO;
        } catch( java.lang.IllegalAccessException e ){
            response[0] = e.getMessage();
            return IFPONTO_config.ERRO_INTERNO;
        } catch( java.lang.NoSuchMethodException e ){
            response[0] = e.getMessage();
            return IFPONTO_config.COMANDO_INVALIDO;
        } catch( org.json.simple.parser.ParseException e ){
            response[0] = e.getMessage();
            return IFPONTO_config.JSON_INVALIDO;
        } catch( java.lang.ClassCastException e){
            response[0] = e.getMessage();
            return IFPONTO_config.ERRO_INTERNO;
        }
    }

    /**
     * Resolves a reader by nro and delegates to the Device overload. An nro of 0 builds a
     * throwaway NativeDevice from the params pairs; any other nro must already be registered, else
     * NAO_ENCONTRADO is returned.
     */
    public static int performCall(
        String nro,
        String command,
        String json_object,
        String[] response )
    {
        Device device;
        JSONObject jobj = new JSONObject();
        String[] params =
        {
            "nro"     , "0" ,
            "modelo"  , "generic",
            "verbosity", "5"
        };
        int cnt;

        if( nro.equals("0") == true ){
            // nro=0 usa um device nativo generico.
            for( cnt=0 ; cnt+1 < params.length; cnt+=2 )
                jobj.put( params[ cnt ], params[ cnt+1 ] );
            device = new NativeDevice( jobj );
        }else
            device = getDevice(nro);

        if( device == null )
            return IFPONTO_config.NAO_ENCONTRADO;

        return performCall( device, command, json_object, response );
    }

    /**
     * Synchronized with insertDevice because run adds readers while web and batch calls look them
     * up.
     */
    public static synchronized Device getDevice( String nro )
    {
        return devices.get( nro );
    }

    /**
     * Keyed by getNro(), so a device with an nro already present replaces the earlier entry.
     */
    public static synchronized void insertDevice( Device device )
    {
        devices.put( device.getNro(), device );
    }

    /**
     * Appends one reader config to jarr when it has an nro and READERS is empty or lists it among
     * comma-separated values. READERS "2,5" keeps nro 5 and logs nro 7 as ignored; tokens are
     * compared as-is, untrimmed. Parse errors are logged with their position, and the result is
     * always 0.
     */
    public static int performConfig( String file, JSONArray jarr ) throws IOException
    {
        FileReader filereader;
        JSONParser parser = new JSONParser();
        String read_log = "";
        JSONObject jobj;

        try{
            filereader = new FileReader( file );
            jobj  = (JSONObject) parser.parse( filereader );
            filereader.close();
            if( jobj.containsKey( "nro") == false )
                return 0;

            String nro = jobj.get("nro").toString();
            String readers = getConfigValue("READERS");
            if( readers.length() > 0 ){
                String[] token = readers.split(",");
                for( String read : token ){
                    if( nro.equals( read ) ){
                        jarr.add(jobj);
                        return 0;
                    }
                }
                println("Ignora leitor: "+nro);
            }else jarr.add(jobj);

        } catch ( org.json.simple.parser.ParseException pe ){
            println(file+" - Erro em " + pe.getPosition());
        }
        return 0;
    }

    public static boolean isAlive( JSONObject j )
    {
        // Sized at activeCount()+10 to leave room for threads started between the count and the
        // enumeration; enumerate covers the caller's thread group and its subgroups and drops any
        // that do not fit.
        Thread[] tarray = new Thread[ Thread.activeCount() + 10 ];
        int active_threads = Thread.enumerate( tarray );
        Object nro = j.get("nro");
        if( nro == null )
        {
            println("JSON invalido: campo 'nro' nao encontrado.");
            // Reporting alive makes run skip a config without nro instead of trying to start it.
            return true;
        }
        //  procura a thread do leitor, cujo nome eh o 'nro'
        for( int i=0 ; i < active_threads ; i++ )
            if( tarray[ i ].getName().equals( nro.toString() ) ) return true;
        return false;
    }

    /**
     * Loops until interrupted: scan log through FiledirIter, hand command files to BatchRequest,
     * then start each configured reader whose thread is gone unless it is registered and
     * suspended, then sleep ten seconds. Parse errors are logged and the loop goes on.
     */
    public void run()
    {
        FiledirIter filedir;
        final Manager _manager = this;
        JSONParser parser = new JSONParser();
        JSONObject jobj = null;
        while(true)
        {
            try{
                filedir = new FiledirIter( "log" );
                final JSONArray jarr = new JSONArray();
                filedir.perform(new IfaceFilePerform(){
                    public int filePerform( String file, Object obj ) throws IOException
                    {
                        JSONArray jarr = (JSONArray) obj;
                        String[] comandos = new String[]{
                            "list_","bio_","prebio_"
                        };

                        // indexOf must be greater than zero, so a marker at the very start of the
                        // path is not matched; a name holding both config_ and a command marker is
                        // handled both ways.
                        if( file.indexOf("config_") > 0 )
                            // Processando arquivo de configuracao
                            performConfig( file, jarr );

                        // Processando arquivo de comandos (ou respostas)
                        for( String comando : comandos ){
                            // A file is put once per marker it contains; a prebio_ name also
                            // contains bio_, so it is put twice.
                            if( file.indexOf( comando ) > 0 ){
                                BatchRequest.put( _manager, file );
                            }
                        }
                        return 0;
                    }
                },"",".json",jarr);
                BatchRequest.clean();

                Iterator it = jarr.iterator();
                while( it.hasNext() ){
                    if( isAlive( jobj = (JSONObject) it.next() ) == false ){
                        Device device = getDevice( jobj.get("nro").toString() );
                        if( device == null
                                || ( device != null ) && ( device.config.containsKey("suspended") == false ) ){

                            // Global config overwrites same-named keys in the reader's JSON, and
                            // verbosity is set to the manager's current level.
                            for (Map.Entry<String, String> entry : config.entrySet()) {
                                jobj.put( entry.getKey(), entry.getValue() );
                            }
                            jobj.put("verbosity", getLevel());
                            // Round-trips through text so the device gets a freshly parsed object,
                            // not the one held in jarr; numbers come back as Long, so verbosity 3
                            // is stored as 3L.
                            jobj = (JSONObject) parser.parse( jobj.toString() );
                            verboseDEBUG( jobj.toString() );
                            if(( device = dm.getNewDevice( jobj )) != null ){
                                insertDevice( device );
                                verboseDEBUG("Start: "+device.getNro());
                                // Naming the thread by nro is what lets isAlive find it and skip
                                // this reader on the next scan.
                                new Thread( device, device.getNro() ).start();
                            }
                        }
                    }
                    jobj = null;
                }
                Thread.sleep( 10000 );
            } catch( java.lang.InterruptedException e ){
                verboseFATAL("thread fail: "+e.getMessage());
                break;
            } catch( org.json.simple.parser.ParseException e ){
                verboseFATAL( e.getMessage() );
            }
        }
    }

    /**
     * Reads a text file in the platform default charset, ending every line with \n. It logs and
     * returns null when the file cannot be opened or read.
     */
    private static String getContent( String file )
    {
        String content = null;
        InputStream fis;
        BufferedReader br;
        StringBuilder sb = new StringBuilder();
        String line;
        try
        {
            fis = new FileInputStream(file);
            br = new BufferedReader(new InputStreamReader(fis));
            line = br.readLine();
            while( line != null )
            {
                sb.append(line).append("\n");
                line = br.readLine();
            }
            br.close();
            fis.close();
            content = sb.toString();
        }catch (FileNotFoundException e){
            System.err.println("Arquivo nao encontrado: '"+file+"'");
        }catch (IOException e){
            System.err.println("Falha ao tentar ler: '"+file+"'");
        }
        return content;
    }

    /**
     * Prints each Iface_ command for the usage text; the count returned covers all public methods
     * of Manager, not only the Iface_ ones.
     */
    private static int showIfaceMethods()
    {
        // Pegando a base de todos os methodos existentes...
        // para montar o help de utilizacao.
        Method mtds[] = (Manager.class).getMethods();
        int i = 0;
        for( Method m : mtds ){
            String s = m.getName();
            if( s.startsWith("Iface_") )
                System.err.println("\t" + s.substring(6) );
            i++;
        }
        return i;
    }

    /**
     * Packs the names of Device's public abstract methods at the front of an array sized for all
     * its public methods; the unused tail stays null.
     */
    public static String[] getAbstractMethods()
    {
        int i=0;
        Method[] mtds = (Device.class).getMethods();
        String[] methods = new String[ mtds.length ];

        for( Method m : mtds )
        {
            if( ( m.getModifiers() & Modifier.ABSTRACT ) != 0 )
                methods[ i++ ] = m.getName();
        }
        return methods;
    }

    /**
     * Rebuilds the list by reflection on every call and stops at the first null slot; matching is
     * exact and case sensitive.
     */
    public static boolean checkAbstract( String searched )
    {
        for( String s : getAbstractMethods() )
        {
            if( s == null ) break;
            if( searched.equals( s ) )
                return true;
        }
        return false;
    }

    /**
     * Command-line harness. The single argument test runs initModule and idles. Otherwise argv is
     * a command, a JSON file or - for none, then key/value pairs. Fewer than two arguments prints
     * usage and exits 1, an odd count exits 2, no device exits 3, an unreadable file exits 10, and
     * anything else exits with the performCall code.
     */
    public static final void main( String[] argv )
    {
        String[] default_params =
        {
            // dados pre-definidos, para interface TCP/IP.
            "suspended"   , "1",
            "nro"         , "1",
            "modelo"      , "dummy",
            "ip"          , "172.30.253.97",
            "porta"       , "3000",
        };
        String[] default_configs =
        {
            "verbosity"   , "0",
            "library"     , "ifdevice4j",
            "dotnet_namespace" , "ifponto",
            "dotnet_class"     , "NativeDevice",

            "tempo_aguardando_giro", "3",
        };

        Manager manager = new Manager();
        if( argv.length == 1 && argv[0].equals("test") ) {
            manager.initModule(default_configs);
            try {
                for( ; ; ) Thread.sleep( 1000 );
            } catch (InterruptedException ie) {
                System.exit(11);
            }
            System.exit(0);
        }

        if( argv.length < 2 )
        {
            System.err.println("DevSuite - Device Unit Teste");
            System.err.println( "\nUso:" );
            System.err.println( "\tshell$ java com.pritadex.ifponto.Manager <CMD> <Arquivo JSON> <Param 1> <Val 1> ... <Param N> <Val N>" );
            System.err.println( "\nOnde <CMD>:" );
            int i = showIfaceMethods();
            System.err.println( "\nOnde <Param>" );
            for( i=0 ; i+1 < default_configs.length ; i+=2 )
                System.err.printf( "%25s  -  default: '%s'\n",
                default_configs[ i ], default_configs[ i+1 ] );
            for( i=0 ; i+1 < default_params.length ; i+=2 )
                System.err.printf( "%25s  -  default: '%s'\n",
                default_params[ i ], default_params[ i+1 ] );
            System.err.println( "\nExemplos:" );
            System.err.println( "\tshell$ java com.pritadex.ifponto.Manager getInfo - modelo idclass nro 2" );
            System.err.println( "\tshell$ java com.pritadex.ifponto.Manager sendUsers list_1_zzz.json modelo idclass nro 3\n" );
            System.err.println( "OU\n\tshell$ java com.pritadex.ifponto.Manager test\n" );
            System.exit(1);
        }
        else if( argv.length % 2 != 0 )
        {
            System.err.println( "\nParametros devem vir em pares <chave> <valor>.\n" );
            System.exit(2);
        }

        int cnt;
        JSONObject jobj = new JSONObject();

        // Later puts win: command-line pairs override default_params, which override
        // default_configs, so "nro 3" replaces nro 1.
        for( cnt=0 ; cnt+1 < default_configs.length ; cnt+=2 )
            jobj.put( default_configs[ cnt ], default_configs[ cnt+1 ] );
        for( cnt=0 ; cnt+1 < default_params.length ; cnt+=2 )
            jobj.put( default_params[ cnt ], default_params[ cnt+1 ] );

        for( cnt=2 ; cnt+1 < argv.length ; cnt+=2 )
            jobj.put( argv[cnt], argv[cnt+1] );

        try{
            // A missing native library is tolerated here, since getNewDevice may still build a
            // pure Java model.
            Util.loadLibrary( jobj );
            Device.initC( jobj.toString() );
        } catch( java.lang.UnsatisfiedLinkError e ){
            System.err.println("Ignora initC");
        }

        Device device = manager.getNewDevice( jobj );
        if( device == null ) System.exit(3);

        String cmd = argv[0];
        String sobj = argv[1];
        // A dash means no request file; performCall then gets the literal "-" as a plain String
        // request.
        if( sobj.equals("-")==false )
            if(( sobj = getContent( argv[1] )) == null )
                System.exit(10);

        String[] result = new String[1];

        cnt = performCall( device, cmd, sobj, result );

        sobj = result[0];
        // The code doubles as the exit status, so 0 means success.
        if( sobj == null) sobj = IFPONTO_config.getMsg( cnt );

        System.out.println( sobj );
        System.exit(cnt);
    }
}
