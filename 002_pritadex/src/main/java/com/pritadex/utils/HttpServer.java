/*
 * Runs a small HTTP push server over raw sockets: initServer starts one accept-loop thread, and
 * each connection gets its own thread that reads header lines and an optional body, finds the
 * matching PushDevice, and writes back whatever bytes that device's handler returns. Registered
 * devices live in a shared static list guarded by the synchronized add, remove, lookup and
 * active-check methods. Parsing helpers split request lines, query strings, cookies and form data
 * into flat arrays where even indexes hold keys and odd indexes their values.
 */
package com.pritadex.utils;

import com.pritadex.ifponto.IfpontoDBAcesso;
import com.pritadex.ifponto.PushDevice;
import com.pritadex.ifponto.Version;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class HttpServer {
  /**
   * Ends after the Content-Type line without the blank line that closes an HTTP header block, so
   * whoever sends it must add any further headers and the final CRLF.
   */
  public static final String HTTP_HEADER =
    "HTTP/1.1 200 OK\r\nServer: Examplesrv/"+
    Version.getText()+
    "\r\nContent-Type: text/plain;charset=UTF-8\r\n";
  
  /**
   * A complete response: Content-Length 11 matches the 11 characters of the body "registry=NO".
   */
  public static final String HTTP_HEADER_ERROR = 
    "HTTP/1.1 406 NOT Registred\r\n" +
    "Server: Examplesrv/"+Version.getText() + "\r\n" +
    "Content-Type: text/plain;charset=UTF-8\r\n" +
    "Content-Length: 11\r\n\r\n"+
    "registry=NO";
  
  public static final int SERVER_PORT = 8088;
  /**
   * Holds the accept-loop thread while it runs; initServer uses it to avoid starting a second
   * loop, and the loop resets it to null when it stops.
   */
  protected static Thread main_th=null;
  /**
   * Starts at 8088 and may be replaced by the HTTP_PORT config value in initServer.
   */
  public static int server_port = SERVER_PORT;
  /**
   * Searched front to back by getDevice, so an earlier device wins when several could match a
   * request.
   */
  public static ArrayList<PushDevice<IfpontoDBAcesso>> devices=new ArrayList<>();
  /**
   * Counts running connection threads; each peer thread adds one on start and subtracts one when
   * done.
   */
  static int th_qty=0;
  
  protected static Runnable loop = new Runnable () {
    public void run () {
      ServerSocket ss=null;
      try {
        ss = new ServerSocket(server_port);
        System.out.println("Inicia Push Server em: "+server_port);
        // Each accepted socket goes to httpClient, which serves it on its own thread so accept is
        // called again at once.
        while(true) {
          Socket cli = ss.accept();
          httpClient(cli);
        }
      } catch(IOException e) {
        System.err.println("Falha ao tentar iniciar Push Server em: "+server_port);
      }
      // Reached only after an IOException from binding or accepting; clearing main_th lets a later
      // initServer call start a new loop.
      main_th=null;
    }
  };
  
  /**
   * Remove device da lista de conexões por push.
   * @param dev a ser removido.
   */
  public static synchronized void removeDevice(PushDevice<IfpontoDBAcesso> dev) {
    // The queues are emptied before removal, so pending commands and confirmations of the dropped
    // device are discarded.
    dev.cmdQueue.clear();
    dev.confirmList.clear();
    devices.remove(dev);    
  }
  
  /**
   * Adiciona dispositivo na lista de conexões por push.
   * @param dev a ser adicionado.
   */
  public static synchronized void addDevice(PushDevice<IfpontoDBAcesso> dev) {
    // A null or empty SN only logs a warning; the device is still added.
    if(dev.SN == null || dev.SN.equals("")) {
      dev.sendMessage(Verbosity.WARN, "SN indefinido.");
    }
    int cnt;
    // Removes every other device with the same SN: after a removal the iterator is no longer
    // valid, so it breaks and rescans until a pass removes none. With A and B both listed under SN
    // 1, adding C with SN 1 removes A, then B, then appends C.
    do {
      cnt=0;
      Iterator<PushDevice<IfpontoDBAcesso>> iter = devices.iterator();
      while(iter.hasNext()) {
        PushDevice<IfpontoDBAcesso> e = iter.next();
        // Adding a device object that is already listed changes nothing.
        if(dev == e) { return; }
        if(e.SN.equals(dev.SN)) {
          cnt++;
          e.confirmList.clear();
          devices.remove(e);
          break;
        }
      } //while...
    } while (cnt > 0);
    devices.add(dev);
  }
  
  /**
   * Retorna o device ou null se nao existir na lista.
   * @param ip endereco do cliente.
   * @param dataIn conteudo recebido por HTTP.
   * @return o device ou null.
   */
  protected static synchronized PushDevice<IfpontoDBAcesso> getDevice(String ip, String[] dataIn) {
    Iterator<PushDevice<IfpontoDBAcesso>> iter = devices.iterator();
    while(iter.hasNext()) {
      PushDevice<IfpontoDBAcesso> dev = iter.next();
      // Matches first on the exact client ip, and otherwise asks each device through checkDevice
      // with the raw request lines.
      if(dev.ip.equals(ip)) { return dev; }
      if(dev.checkDevice(ip, dataIn)) { return dev; }
    } //while...
    return null;
  }
  
  /**
   * Verifica se o dispositivo esta na lista de conexoes por push.
   * @param dev dispositivo a consultar.
   * @return true se dev for parte da lista de comunicao por push.
   */
  public static synchronized boolean isDeviceActive(PushDevice<IfpontoDBAcesso> dev) {
    Iterator<PushDevice<IfpontoDBAcesso>> iter = devices.iterator();
    while(iter.hasNext()) {
      PushDevice<IfpontoDBAcesso> d = iter.next();
      // Compares object identity, so a different PushDevice with the same SN or ip does not count
      // as active.
      if(dev==d) {
        return true;
      }
    } //while...
    return false;
  }

  public static String[] decodeFormdata(String form, String encode)
    throws UnsupportedEncodingException {
    // The result has room for two slots per field; fields without '=' are skipped and leave null
    // slots at the end, so "a=1&b&c=2" gives [a,1,c,2,null,null]. Only the text between the first
    // and second '=' is kept as the value.
    String[] fields = form.split("&");
    int flen = 2*fields.length;
    int i=0;
    String[] res = new String[flen];
    for(String f: fields) {
      if(f == null) { continue; }
      String[] keyval = f.split("=");
      if(keyval.length < 2) { continue; }
      res[i++] = URLDecoder.decode(keyval[0], encode);
      res[i++] = URLDecoder.decode(keyval[1], encode);
    }
    return res;
  }
  
  protected static byte[] handler(
     PushDevice<IfpontoDBAcesso> dev, String [] dataIn) {
    String type, path, query;
    // A request line such as "POST /p?x=1 HTTP/1.1" splits into method, target and protocol; fewer
    // than three tokens, or a target with no '?', returns null and nothing is written.
    String tk[] = dataIn[0].split(" ");
    if(tk.length < 3) { return null; }
    type = tk[0];
    tk = tk[1].split("\\?");
    if(tk.length < 2) { return null; }
    path = tk[0];
    query = tk[1];
    String GET[] = splitParameters(query, "&", "=");
    String data = "";
    if(type.equals("POST")) {
      // httpClient appends the body as the last element, so POST reads it from there; other
      // methods pass an empty string.
      data = dataIn[dataIn.length-1];
    }
    byte[] res=null;
    try {
      JSONParser parser=new JSONParser();
      // Text that parses as a JSON object goes to the JSONObject handler overload; a
      // ParseException sends the raw string to the String overload instead.
      JSONObject jdata = (JSONObject)parser.parse(data);
      res = dev.handler(dataIn, type, path, GET, jdata);
    } catch(ParseException pe) {
      res = dev.handler(dataIn, type, path, GET, data);
    }
    return res;
  }
  
  protected static void httpClient(Socket cli) {
    Runnable peer = new Runnable () {
      public void run () {
        byte[] buf;
        th_qty++;
        String line;
        try {
          InputStream is = cli.getInputStream();
          List<String> headers = new LinkedList<String>();
          int len=0;
          while(true) {
            // Header reading stops at end of stream or at any line shorter than three characters,
            // which covers the empty line that ends the header block.
            line = Util.readLine(is);
            if(line == null ) {
              break;
            } else {
              if(line.length() < 3) {
                break;
              }
            }
            headers.add(line);
            String [] tk = line.split(": ");
            // Only the exact name Content-Length followed by ": " sets the body length; a value
            // that is not a decimal int throws NumberFormatException and ends this connection.
            if(tk[0].equals("Content-Length")) {
              len = Integer.parseInt(tk[1]);
            }
          } //while...
          if(len > 0 ) {
            // readNBytes blocks until len bytes arrive or the stream ends; the body is decoded
            // with the platform default charset and stored after the headers.
            buf = is.readNBytes(len);
            String cnt = new String(buf);
            headers.add(cnt);
          }
          DataOutputStream out = new DataOutputStream(cli.getOutputStream());
          String [] arr = new String[headers.size()];
          for(int i=0; i<arr.length; i++) {
            arr[i]=headers.get(i);
          }
          byte[] res=null;
          if(arr.length > 0) {
            PushDevice<IfpontoDBAcesso> dev = getDevice(
               cli.getInetAddress().toString().substring(1), arr);
            if(dev == null) {
              System.out.println(
                 "sem correspondencia - "+cli.getInetAddress()+" - "+arr[0]);
            } else {
              res = handler(dev, arr);
            }
          }
          // The handler's bytes are written exactly as returned, with no status line or headers
          // added; a null result closes the socket without a reply.
          if(res!=null) {
            out.write(res, 0, res.length);
          }
          is.close();
          out.close();
          cli.close();
        } catch (InterruptedException ie) {
           System.err.println("httpClient InterruptedException");
        } catch (UnsupportedEncodingException uee) {
           System.err.println("httpClient UnsupportedEncodingException");
        } catch ( IOException e) {
           System.err.println("httpClient IOException");
        } catch (NumberFormatException nfe) {
           System.err.println("httpClient NumberFormatException");
        } finally {
          // Closing again here releases the socket on every exception path; closing an already
          // closed socket has no effect.
          try { cli.close(); } catch (IOException e) { }
        }
        th_qty--;
      } //run
    };
    Thread th = new Thread(peer);
    th.start();
  }
  
  public static synchronized Thread initServer(JSONObject config) {
    // Returns the running loop thread instead of starting another.
    if(main_th != null) { return main_th; }
    try {
      if(config.containsKey("HTTP_PORT")) {
        server_port = Integer.parseInt(config.get("HTTP_PORT").toString());
      }
      // An HTTP_PORT of 0 turns the server off, and a value that is not an int also returns null
      // without starting a thread.
      if(server_port == 0) { return null; }
    } catch(NumberFormatException nfe) {
      return null;
    }
    main_th = new Thread(loop);
    main_th.start();
    return main_th;
  }
  
  public static String [] getCookies(String []headers) {
    for(String e: headers) {
      if(e.startsWith("Cookie: ")) {
        // Only the first header starting with "Cookie: " is used; its text after those 8
        // characters splits on ',' and '=', so "Cookie: a=1,b=2" gives [a,1,b,2]. Null means no
        // such header.
        return splitParameters(e.substring(8), ",", "=");
      }
    }
    return null;
  }

  public static String[][] splitTable(String query, String s1, String s2) {
    // Each CRLF-separated line drops its text up to the first space before splitting, so with "&"
    // and "=" the line "T a=1&b=2" gives the row [a,1,b,2].
    String [] lns = query.split("\r\n");
    String[][] table = new String[lns.length][];
    int k = 0;
    for(String line : lns) {
      table[k++] = splitParameters(line, " ", s1, s2);
    }
    return table;
  }
  
  public static String [] splitParameters(String query, String s1, String s2) {
    return splitParameters(query, null, s1, s2);
  }
  
  public static String [] splitParameters(String query, String init, String s1, String s2) {
    List<String> list = new LinkedList<String>();
    int p=-1;
    if(init != null) {
      // With init given, everything up to and including its first occurrence is dropped; when init
      // is null or not found, p+1 is 0 and the whole query is used.
      p = query.indexOf(init);
    }
    // s1 and s2 are regular expressions for String.split, so characters such as '?' or '|' must be
    // escaped to match literally.
    String tk[] = query.substring(p+1).split(s1);
    for(String e: tk) {
      String [] kv = e.split(s2);
      list.add(kv[0]);
      if(kv.length > 1) {
        list.add(kv[1]);
      } else {
        // A key with no value gets an empty string, keeping keys at even and values at odd
        // indexes: "a&b=2" gives [a,"",b,2].
        list.add("");
      }
    }
    String[] pars = new String[list.size()];
    for(int i=0; i<pars.length; i++) {
      pars[i] = list.get(i);
    }
    return pars;
  }
}
