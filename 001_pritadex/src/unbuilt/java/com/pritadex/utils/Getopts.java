package com.pritadex.utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Rotinas para parse de opções passadas por comando ou por arquivo
 * de configurações no estilo de Debian INI. Possui ainda utilitários
 * para comunicação HTTP.
 *
 */
public class Getopts {

	/**
	 * Parse de sequência de parâmetros em uma hash.
	 *
	 * @param opts Hash onde os parâmetros serão armazenados.
	 * @param args Sequência de parâmetros.
	 */
	public static void parseStringArray(HashMap<String, String> opts, String args[]) {
		// Consumes arguments in pairs, so a trailing odd argument is ignored: {"a","1","b"} stores
		// only a=1. A repeated key keeps its last value.
		for(int i=0;(i+1)<args.length;i+=2) {
			opts.put(args[i], args[i+1]);
		}
	}

	/**
	 * Parse de comandos '--key value' passados por linha de comando.
	 * 
	 * @param opts Hash onde os parâmetros serão armazenados.
	 * @param args Sequência de parâmetros.
	 */
	public static void parseCommandLine(HashMap<String, String> opts, String [] args) {
		// Pairs are fixed at even positions, so a stray token is not skipped over. For example, "x
		// --p 1" gives the pairs (x, --p) and a lone 1, and nothing is stored.
		for(int i=0;(i+1)<args.length;i+=2) {
			if(args[i].startsWith("--")) {
				opts.put(args[i].substring(2), args[i+1]);
			}
		}
	}

	/**
	 * Parse de arquivo INI.
	 *
	 * @param opts Hash onde os parâmetros serão armazenados.
	 * @param config Nome do arquivo de configuração.
	 */
	public static void parseIniFile(HashMap<String, String> opts, String config) {

		try {

			BufferedReader opt = new BufferedReader(new FileReader(config));
			String tmp = "";

			while((tmp = opt.readLine())!=null) {

				// Only keys already present in opts are updated, so opts must be seeded with every
				// accepted key beforehand. Nothing is trimmed: "port = 80" gives the key "port "
				// and is skipped. Lines with no "=" or starting with "=" are skipped, and the
				// value is everything after the first "=".
				int val = tmp.indexOf("=");
				if(val<1) continue;
				String key = tmp.substring(0, val);
				String vaal = tmp.substring(val+1);
				
				if(!opts.containsKey(key)) continue;
				opts.put(key,vaal);
				
			}

			opt.close();

		} catch (FileNotFoundException e) {
			System.err.println("Falha ao tentar abrir: '"+config+"'.");
		} catch (IOException e) {
			System.err.println("Falha ao tentar ler: '"+config+"'.");
		}
		
	}

	/**
	 * Obtém um valor inteiro através de um chave de uma hash.
	 *
	 * @param opts Hash com valores e chaves.
	 * @param key Chave.
	 */
	public static int getIntValue(HashMap<String,String> opts,String key) {
		
		// A missing key and a non-numeric value both give 0, which cannot be told apart from a
		// stored 0.
		if(!opts.containsKey(key)) return 0;

		int out=0;
		try {
			out=Integer.parseInt(opts.get(key));
		} catch(NumberFormatException e) {
			out=0;
		}

		return out;
	}

	/**
	 * Executa uma chamada HTTP POST/GET seguida de um delimitador de linha.
	 *
	 * @param host
	 * @param port
	 * @param path
	 * @param params
	 * @param delim
	 * @param type
	 * @param data
	 * @return
	 */	
	public static String httpPerform(Verbosity message,String host, String port,
									String path, String params, String delim, 
			                        String type, byte[] data) throws IOException {
		
		try {
			IgnoreSSL();
		} catch (Exception e) {
			message.verboseFATAL(e.getMessage());
			return null;
		}
		
		// Port "443" selects https; any other port, including 8443, uses http.
		String protficol = "http";
		if(port.equals("443")) protficol = "https";
		
		return httpPerform(message,protficol,host,port,path,params,delim,type,data);
		
	}
	
	/**
	 * Executa uma chamada HTTP POST/GET seguida de um delimitador de linha.
	 *
	 * @param protocol
	 * @param host
	 * @param port
	 * @param path
	 * @param params
	 * @param delim
	 * @param type
	 * @param data
	 * 
	 * @return
	 */	
	public static String httpPerform(Verbosity message, String protocol, String host,
									String port, String path, String params, 
									String delim, String type, byte[] data) throws IOException {
		
		// The path gets a leading "/" and "?" is always appended, so empty params leave the URL
		// ending in "?".
		String url = protocol+"://"+host+":"+port+"/"+path+"?"+params;	
		return httpPerform(message, new URL(url), delim, type, data);		
		
	}
	
	/**
	 * Executa uma chamada HTTP POST/GET seguida de um delimitador de linha.
	 *
	 * @param url
	 * @param delim
	 * @param type
	 * @param data
	 *
	 * @return
	 */
	public static String httpPerform(Verbosity message, URL url,
			                        String delim,String type, byte[] data) throws IOException {
		
		try {
			IgnoreSSL();
		} catch (Exception e) {
			message.verboseFATAL(e.getMessage());
			return null;
		}
		
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();

		// Times are in ms: 5 s to connect, 60 s to read.
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(60000);
		connection.setRequestProperty("User-Agent","pritaDex SIIN");
		connection.setRequestProperty("Content-Type",type);
		
		// A null body means GET; any array, even an empty one, means POST with Content-Length.
		// Content-Type is sent for GET as well.
		if (data == null) {

			connection.setRequestMethod("GET");

		}
		else {

			connection.setRequestMethod("POST");

			connection.setRequestProperty("Content-Length","" + data.length);
			connection.setDoOutput(true);

			DataOutputStream wr = new DataOutputStream( connection.getOutputStream ());
			wr.write(data);
			wr.flush();
			wr.close();

		}

		// Only exactly 200 counts as success, so 201 or 204 also give null. getResponseCode may
		// throw an IOException, which propagates to the caller.
		int resp = connection.getResponseCode();
		String out = resp == 200 ? getHTTPResponse(connection, delim) : null;
		if(resp!=200) {
			message.verboseERROR("Falha ao tentar acessar: "+url+" ("+resp+")");
			out=null;
		}
		
		connection.disconnect();
		return out;
	}
	
	
	public static String httpSendFile(Verbosity message, String host, String port,
			String path, String params, String delim, byte[] data) throws IOException {
		
		return httpPerform(message, host, port, path, params, delim,"multipart/form-data",data);
	}
	
	public static String httpSendFile(Verbosity message,URL url,
            String delim,byte[] data) throws IOException
	{
	return httpPerform(message, url, delim,"multipart/form-data",data);
	}

	public static String httpGetContent(Verbosity message, String host, String port,
			String path, String params, String delim) throws IOException {
	
		return httpPerform(message,host,port,path,params,delim,
				"application/x-www-form-urlencoded",null);
	}

    public static String httpGetContent(Verbosity message,URL url,
            String delim) throws IOException
    {
    return httpPerform(message, url, delim,
            "application/x-www-form-urlencoded",null);
	}
    
    /**
     * Solicita uma Web URL por aplication/json, sempre há saída
     * 
     * @param message
     * @param host
     * @param port
     * @param path
     * @param params
     * @param json - uma string JSON
     * 
     * @return
     * @throws IOException
     */
	public static JSONArray httpJsonPost(Verbosity message, String host, 
			String port, String path, String params,String json) throws IOException {
		
		String protficol="http";
		if(port.equals("443")) protficol="https";
		
		String strURL=protficol+"://"+host+":"+port+"/"+path+"?"+params;

		return httpJsonPost(message, new URL(strURL), json);

	}

	/**
	 * 
	 * @param message
	 * @param url
	 * @param json
	 * 
	 * @return
	 * @throws IOException
	 * 
	 * 
	 * @see httpJsonPost(Verbosity,String,String,String,String,String)
	 */
	public static JSONArray httpJsonPost(Verbosity message, URL url,String json) throws IOException {
			
		JSONArray retarray=null;
		
		byte[] data=null;
    	// getBytes uses the platform default charset.
    	if(json!=null) data=json.getBytes();
		
		String jsonresponse=httpPerform(message, url, null,"application/json",data);
		
		if(jsonresponse==null) return null;
		
		// Every single quote becomes a space before parsing, which also changes quotes inside
		// string values.
		jsonresponse=jsonresponse.replaceAll("'", " ");
		
		JSONParser parser=new JSONParser();
	
		try {
			
			Object jsonraw=parser.parse(jsonresponse);
				
			if(jsonraw instanceof JSONObject){
				retarray=new JSONArray();
				retarray.add(jsonraw);
			}
				
			else
				retarray=(JSONArray) jsonraw;
			
		} catch(NumberFormatException e) {
			
			// After logging, retarray is still null, so null is returned.
			message.verboseFATAL("Falha: '"+e.getMessage()+"'\n"
							    +"Response: '"+jsonresponse+"'");
		}
		   catch (ParseException e){
	    	
		    // Text that is not JSON comes back as a one-element array holding the raw response
		    // string.
		    retarray=new JSONArray();
		    retarray.add(jsonresponse);
	    }
		
		return retarray;
				
	} 
	
	public static JSONArray httpGetJSON(Verbosity message, String host, 
			   String port, String path, String params) throws IOException {
		
		return httpJsonPost(message, host, port, path, params, null);
		
	}
	
	/**
	 * Obtém o resultado de uma requisição HTTP POST/GET.
	 *
	 * @param connection Conexão de entrada.
	 * @param delim Delimitador de linha. Colocado ao final de
	 * cada linha.
	 * @return Retorno do servidor.
	 */
	static public String getHTTPResponse(HttpURLConnection connection,
			String  delim) throws IOException {

		BufferedReader rd  = new BufferedReader(
				new InputStreamReader(connection.getInputStream()));

		StringBuffer response = new StringBuffer();
		String temp = "";

		// readLine drops line terminators. delim is appended after every line, including the last,
		// and a null delim joins the lines with nothing between them.
		while((temp = rd.readLine())!=null) {
			response.append(temp);
			if(delim!=null)
				response.append(delim);
		}

		rd.close();

		return response.toString();
	}
	
	/**
	 * Installs the default SSLContext's socket factory as the default for every HttpsURLConnection
	 * in the JVM. If the default context cannot be created, this throws, and both callers log
	 * FATAL and return null.
	 */
	public static void IgnoreSSL() throws Exception{
		// Use the platform's default certificate chain validation
        SSLContext sc = SSLContext.getDefault();
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        
	}
	
}
