/*
 * Fills a caller-supplied String map with settings from argument arrays or a key=value file,
 * writes such a map back to a file, and reads integers out of it. parseIniFile only overwrites
 * keys the map already holds, so defaults must be put in first, and saveIniFile writes a form it
 * can read back. The deprecated HTTP helpers build a URL and pass down to one httpPerform
 * overload, which hands the body to Util.sendPOST; httpJsonPost then turns the text reply into a
 * JSONArray.
 */
package com.pritadex.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Getopts {
  /**
   * Reads args as key, value pairs at even and odd positions; a trailing unpaired element is
   * ignored and a null key skips its pair, so {"a","1",null,"2","b"} yields only a=1.
   */
  public static void parseStringArray(HashMap<String, String> c,
                                      String[] args) {
    for(int i=0; (i+1)<args.length; i+=2) {
      if(args[i] != null) {
        c.put(args[i], args[i+1]);
      }
    }
  }
  
  public static void parseCommandLine(HashMap<String, String> c,
                                      String[] args) {
    for(int i=0; (i+1)<args.length; i+=2) {
      // Only tokens starting with "--" are keys, and the loop still advances by two, so a plain
      // token drops its following value too: {"--port","80","x","y"} gives port=80.
      if(!args[i].startsWith("--")) { continue; }
      String key = args[i].substring(2);
      c.put(key, args[i+1]);
    }
  }
  
  public static void parseIniFile(
    HashMap<String, String> c, String filename
  ) {
    try {
      BufferedReader br = new BufferedReader(new FileReader(filename));
      String line;
      while((line = br.readLine()) != null) {
        int p = line.indexOf("=");
        // p < 1 skips lines with no '=' and lines starting with '='; this also drops the "# Gerado
        // em" header written by saveIniFile, since that line holds no '='.
        if(p < 1) { continue; }
        String key = line.substring(0, p);
        String val = line.substring(p+1);
        // Unknown keys are ignored and only entries already present in the map are replaced; a
        // value keeps any further '=' characters because only the first one splits.
        if(!c.containsKey(key)) { continue; }
        c.put(key, val);
      }
      br.close();
    } catch(FileNotFoundException fnfe) {
      System.err.println("Falha ao tentar abrir: '"+filename+"'.");
    } catch(IOException ioe) {
      System.err.println("Falha ao tentar ler: '"+filename+"'.");
    }
  }
  
  public static void saveIniFile(
    HashMap<String, String> c, String filename
  ) throws IOException {
    // Writes a comment line with the current time, a blank line, then one key=value line per entry
    // in the map's iteration order, replacing any existing file.
    SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    BufferedWriter bw = new BufferedWriter(new FileWriter(filename));
    bw.write("# Gerado em ");
    bw.write(fmt.format(new Date()));
    bw.newLine();
    bw.newLine();
    Set set = c.entrySet();
    Iterator iterator = set.iterator();
    while(iterator.hasNext()) {
      Map.Entry map = (Map.Entry)iterator.next();
      bw.write(map.getKey().toString() + "="
               + map.getValue().toString());
      bw.newLine();
    }
    bw.close();
  }
  
  public static int getIntValue(
    HashMap<String, String> c, String field
  ) {
    int val=0;
    // Returns 0 both for a missing key and for text that is not a decimal int, such as "8a" or "",
    // so a result of 0 cannot be told apart from a stored 0.
    if(!c.containsKey(field)) { return 0; }
    try {
      val = Integer.parseInt(c.get(field));
    } catch(NumberFormatException nfe) {
      return 0;
    }
    return val;
  }
  
  @Deprecated
  public static String httpPerform(Verbosity log,  String ip, String port,
               String path, String query,
               String linefeed, String contentType,
               byte[] data) throws IOException {
    String proto = "http";
    // Only the exact string "443" selects https; any other port string, including " 443", stays on
    // plain http.
    if(port.equals("443")) {
      proto = "https";
    }
    return httpPerform(log, proto, ip, port, path, query, linefeed, contentType, data);
  }
  
  @Deprecated
  public static String httpPerform(Verbosity log, String proto, String ip, String port,
               String path, String query,
               String linefeed, String contentType,
               byte[] data) throws IOException {
    String url = proto+"://"+ip+":"+port+"/"+path+"?"+query;
    URL obj = new URL(url);
    return httpPerform(log, obj, linefeed, contentType, data);
  }
  
  @Deprecated
  public static String httpPerform(Verbosity log, URL url,
                                   String linefeed, String contentType,
      byte[] data) throws IOException {
    return httpPerform(log, url, linefeed, contentType, data, 0);
  }
  
  @Deprecated
  public static String httpPerform(Verbosity log, URL url,
                                   String linefeed, String contentType,
      byte[] data, int qtyLines) throws IOException {
    // The other httpPerform, httpSendFile and httpGetContent overloads all end here, passing the
    // URL, body and content type to Util.sendPOST and returning its text.
    return Util.sendPOST(log, url, data, contentType);
  }
  
  @Deprecated
  public static String httpSendFile(
        Verbosity log,
        String ip, String port,
        String path, String query, 
        String linefeed, byte[] data) throws IOException {
    return httpPerform(log,
        ip, port, path, query, linefeed,
            "multipart/form-data", data);
  }
  
  @Deprecated
  public static String httpSendFile(
        Verbosity log, URL url,
        String linefeed, byte[] data) throws IOException {
    return httpPerform(log,
        url, linefeed, "multipart/form-data", data);
  }
  
  @Deprecated
  public static String httpGetContent(
      Verbosity log, 
      String ip, String port,
      String path, String query,
      String linefeed) throws IOException {
    return httpPerform(log,
        ip,
        port,
        path, query,
        linefeed,
        "application/x-www-form-urlencoded", null);
  }
  
  @Deprecated
  public static String httpGetContent(
      Verbosity log, 
      URL url,
      String linefeed) throws IOException {
    return httpPerform(log,
        url,
        linefeed,
        "application/x-www-form-urlencoded", null);
  }
  
  @Deprecated
  public static JSONArray httpJsonPost(Verbosity log, 
      String ip, String port, String path, String query,
                                       String jsondata) throws IOException {
    String proto = "http";
    if(port.equals("443")) {
      proto = "https";
    }
    String url = proto+"://"+ip+":"+port+"/"+path+"?"+query;
    URL obj = new URL(url);
    return httpJsonPost(log, obj, jsondata);
  }
  
  @Deprecated
  public static JSONArray httpJsonPost(Verbosity log, 
                                      URL url,
                                      String jsondata) throws IOException {
    JSONArray json=null;
    byte data[]=null;
    if(jsondata != null) {
      // A null jsondata becomes a null body; otherwise the string is encoded with the platform
      // default charset.
      data = jsondata.getBytes();
    }
    String content = httpPerform(log, url, null, "application/json", data);
    if(content == null) { return null; }
    // Single quotes become spaces before parsing, and this altered text is also what the fallback
    // branch keeps.
    String resp = content.replaceAll("'", " ");
    JSONParser parser=new JSONParser();
    try {
      Object jsonobj = parser.parse(resp);
      // A single JSON object is wrapped in a one-element array so callers always get a JSONArray;
      // an array reply is returned as it is.
      if(jsonobj instanceof JSONObject) {
        json = new JSONArray();
        json.add(jsonobj);
      } else {
        json = (JSONArray)jsonobj;
      }
    } catch(NumberFormatException nfe) {
      // After a NumberFormatException the failure is logged and json stays null, so the caller
      // gets null.
      log.verboseFATAL("Falha: '"+nfe.getMessage()+"'\n"+"Response: '"+resp+"'");
    } catch(ParseException pe) {
      // A reply that is not JSON is not treated as an error: it comes back as an array holding the
      // reply string as its only element.
      json = new JSONArray();
      json.add(resp);
    }
    return json;
  }
  
  @Deprecated
  public static JSONArray httpGetJSON(Verbosity log, 
                               String ip, String port,
                               String path, String query) throws IOException {
    return httpJsonPost(log, ip, port, path, query, null);
  }
  
  @Deprecated
  public static String getHTTPResponse(HttpURLConnection con, 
      String linefeed, int qtyLines) throws IOException {
    BufferedReader in = new BufferedReader(
       new InputStreamReader(con.getInputStream()));
    String inputLine;
    StringBuffer response = new StringBuffer();
    int count=0;
    while((inputLine = in.readLine()) != null) {
      response.append(inputLine);
      // readLine strips line endings, so linefeed puts a chosen separator back; null joins the
      // lines with nothing between them.
      if(linefeed != null) {
        response.append(linefeed);
      }
      count++;
      // qtyLines of 0 or less reads to the end of the stream; a positive value stops after that
      // many lines, so 1 returns only the first line.
      if((qtyLines > 0) && (count >= qtyLines)) { break; }
    }
    in.close();
    return response.toString();
  }
}
