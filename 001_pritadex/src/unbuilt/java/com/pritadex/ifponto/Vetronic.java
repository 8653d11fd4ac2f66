/*
 * Drives a reader device over TCP through native calls inherited from NativeDevice. Each instance
 * first connects out to its configured ip and porta, syncs the device clock and collects pending
 * events. An instance that gets past that step while no server socket exists becomes the listening
 * server. The server matches each incoming remote IP to a config_*.json file in the log directory
 * through filePerform and starts one VetronicClient thread per IP. Those threads are named after
 * the IP, which is how isIpAlive tells whether a reader is already being served.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.FiledirIter;
import com.pritadex.utils.IfaceFilePerform;
import com.pritadex.utils.Verbosity;

import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Vetronic extends NativeDevice implements IfaceFilePerform {
	/**
	 * Filled only by the server loop and emptied entry by entry through disconnectClient.
	 */
	private static HashMap<String, VetronicClient> clients = null; // cada conexao (ip) equivale a um leitor
	private static ServerSocket ssock = null;
	/**
	 * Listening port, overridable by the vetronic_port config key.
	 */
	private static int port = 2050;

	/**
	 * The port is read from config only while no server socket exists, so later instances,
	 * including each VetronicClient, leave it unchanged; a non-numeric value keeps the current
	 * port and logs a warning.
	 */
	public Vetronic(JSONObject config) {
		super(config);
		this.setId(getNro());
	    
	    if (ssock != null)
	        	return;

		try {
	    	if (this.config.containsKey("vetronic_port"))
	    		Vetronic.port = Integer.parseInt(this.config.get("vetronic_port").toString());
	    } catch (NumberFormatException e) {
	    	verboseWARN("Falha ao tentar configurar server port.");
	    }
	}
	
	@Override
	public int filePerform(String filename, Object obj) throws IOException {
		JSONParser jsonParser = new JSONParser();  
		JSONObject config;
		Object[] args  = (Object[])obj; 
	    String ip = (String)args[0];

	   
	    try {
  			FileReader fileReader = new FileReader(filename);
  	        config = (JSONObject) jsonParser.parse(fileReader);
  	        fileReader.close();
	    	if (!config.containsKey("ip"))
	    		return 0;
	    	if (!ip.equals(config.get("ip").toString()))
	    		return 0;

	    	args[1] = config;
	    	return 1;
	    } catch (ParseException e) {
	    	verboseWARN(filename + " - Erro em " + e.getPosition());
	    }
	    
	    return 0;
	}

	
	/**
	 * Merges the parsed native info reply into config, overwriting keys they share; a null parse
	 * result leaves config unchanged.
	 */
	protected void getInfo(JSONObject config, long descriptor) {
 		String datastr = getInfoC(this.nativeptr, descriptor);
	    JSONObject json = (JSONObject)string2json(datastr);
	    if (json == null)
	    	return;
	    
        for (Object o : json.keySet()) {
            config.put(o, json.get(o));
        }
	}
	
	/**
	 * Reports whether any live thread is named exactly ip, the name the server loop gives client
	 * threads. The ten spare slots let threads started between activeCount and enumerate still
	 * fit.
	 */
	public boolean isIpAlive(String ip){
    	Thread thr;
        Thread[] v = new Thread[Thread.activeCount() + 10];

   	    int qtd_threads = Thread.enumerate(v);
    
    	for (int i=0; i<qtd_threads; i++){
    		thr = v[i];
    		String str = thr.getName();
    		if (str.equals(ip))
    			return true;
    	}
    	
    	return false;
    }
	
	/**
	 * The device reports epoch seconds; since drift is 0, any positive value is logged as a date
	 * and passed back to setTime_in in seconds.
	 */
	protected void setTime(long descriptor) {
		long time, drift;
		Date date = new Date();
				
		time = getTimeC(this.nativeptr, descriptor);
		drift = 0;

		if (time > drift) {
			date.setTime(time * 1000);
			this.verboseINFO(date.toString());
			if (!setTime_in(date.getTime() / 1000)) 
				this.verboseINFO("Falha ao tentar ajustar data.");
		}
	}

	/**
	 * Refreshes config from the device, then reads qty_off. A negative value is an error and zero
	 * means nothing to collect. Only a positive count triggers the inherited getEvents(JSONArray)
	 * collection and updateStatus. Returns the count or the error code.
	 */
	protected int getEvents(long descriptor) throws IOException {
	    JSONArray events = new JSONArray();
	    int qty_off = 0;
		
		getInfo(this.config, descriptor);
		if (this.config.containsKey("qty_off"))
			qty_off = Integer.parseInt(this.config.get("qty_off").toString());
		
		if (qty_off < 0) {
			this.verboseERROR("Falha ao tentar recuperar info.");
			return qty_off;
		} else if (qty_off == 0)
			return qty_off;
		
		qty_off = getEvents(events);
		
		if (qty_off < 0) {
			this.verboseERROR("Falha ao tentar realizar coleta.");
		} else 
			updateStatus(events, 0);
	
		return qty_off;
	}
	
	/**
	 * The outbound pass stops early without ip or porta, or when a thread for that IP is already
	 * running. Any I/O or number error ends run before the server part, so only an instance whose
	 * pass succeeded can start the server.
	 */
	@Override
	public void run() {
     	Socket sock;
	    String ip;
		int port;
		long descriptor;
		
		try {
			if (!this.config.containsKey("ip"))
				return;		

			if (!this.config.containsKey("porta"))
				return;		
			
	    	ip = this.config.get("ip").toString();
			port = Integer.parseInt(this.config.get("porta").toString());

			if (isIpAlive(ip))
				return;
		
			sock = new Socket(ip, port);
	
	    	descriptor = getDescriptor(sock.getInputStream());
	    	
			//Chama a função de determinar data e hora.
			setTime(descriptor);

			getEvents(descriptor);
			
			sock.close();
		} catch (IOException e) {
			this.verboseERROR(e.getMessage());
			return;
		} catch (NumberFormatException e) {
			this.verboseERROR(e.getMessage());
			return;
		}
			
		// Inicia server
	    if (ssock != null)
	       	 return;
	       
	    // Reached only while no server exists; this instance renames itself Server and its thread
	    // Vetronic.
	    clients = new HashMap<String, VetronicClient>();
	    this.setId("Server");
	    
	    try {
  			ssock = new ServerSocket(Vetronic.port);
  			this.verboseINFO("Server Running... (port: " + Vetronic.port + ")");
  			Thread.currentThread().setName("Vetronic");
        } catch (IOException e) {
	       	 this.verboseFATAL(e.getMessage());
	       	 this.verboseFATAL("Falha ao tentar iniciar servico. port: " + Vetronic.port);
	       	 return;
		}

	    boolean running = true;

	    while (running) {
	    	try {
				sock = ssock.accept();

			    // Removes the slash that InetAddress.toString places before the numeric address,
			    // leaving the text used as map key and thread name.
			    ip = ((InetSocketAddress)sock.getRemoteSocketAddress()).getAddress().toString().replace("/","");
				Object[] args  = { ip, null };
			    new FiledirIter("log").perform(this, "config_", ".json", args);
			    
			    // Unknown readers are refused. A reader that already has a live thread is told to
			    // stop and this new connection is closed, so it is served on a later connect once
			    // the old thread ends.
			    if (args[1] == null){
	   		    	verboseWARN("Leitor IP (" + ip + ") nao localizado.");
	   		    	sock.close();
	   		    	continue;
			    }  else if (isIpAlive(ip)) {
			        verboseWARN(ip + " aguardando.");
	   		    	disconnectClient(ip);
	   		    	sock.close();
	   		    	continue;
			    } 
		   
				// Naming the thread after the IP lets isIpAlive find it.
				VetronicClient task = new VetronicClient((JSONObject)args[1], sock);
				clients.put(ip, task);
				new Thread(task, ip).start();
			} catch (IOException e) {
			    this.verboseFATAL(e.getMessage());
			    running = false;
			}
	    }
	}
	
	/**
	 * Signals the client for ip to stop and removes it through the iterator, which avoids a
	 * ConcurrentModificationException during the scan. The client's socket is left for its own
	 * loop to close. Returns false when no server has started or the ip is unknown.
	 */
	static public boolean disconnectClient(String ip) {
		VetronicClient v = null;
		
	    if (clients == null)
	        return false;

	    for (Iterator<Map.Entry<String, VetronicClient>> it = clients.entrySet().iterator(); it.hasNext(); ) {
	        Map.Entry<String, VetronicClient> entry = it.next();
	    	if (entry.getKey().equals(ip)) {
	    	    v = clients.get(ip);
	    	    v.disconnect();
	    	    it.remove();
	            println("remove " + ip);
	    	    return true;
	    	}
	    }
		
		return false;
	}

}
