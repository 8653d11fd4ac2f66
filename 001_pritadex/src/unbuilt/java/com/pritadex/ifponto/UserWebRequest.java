/*
 * Runs a small HTTP server whose clients either poll for a JSON list of pending user batches or
 * hold a connection open until they get one PNG status sprite. webServerRun accepts sockets, and
 * webRequestHandler turns each socket that has data within a second into a UserWebRequest. That
 * object parses the request line in its constructor and then enters the shared onlineRequest map.
 * A background thread ticks every AnimationPeriod ms, calling sendImage on each entry and then
 * onlineRequestClean to close and drop finished ones. onlineRequestGetByNro claims a WAIT request
 * by moving it to SENDING, and setState moves it on from there.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.Verbosity;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class UserWebRequest extends Verbosity {

	/**
	 * Open requests keyed by their socket, created by webServerRun; within this class they are
	 * read or changed only under the UserWebRequest.class lock.
	 */
	public static HashMap<Socket,UserWebRequest> onlineRequest = null;
	private static ServerSocket ssock = null;
	/**
	 * Status line and headers shared by both successful reply kinds; each reply appends
	 * HTTP_STREAM_HEADER or HTTP_JSON_HEADER right after it.
	 */
	public static String IF_HTTP_200 = "HTTP/1.1 200 OK\r\n"
			+ "Server: SIIN\r\n"
			+ "Connection: Keep-Alive\r\n"
			+ "Keep-Alive: timeout=15, max=99\r\n"
			+ "Accept-Ranges: bytes\r\n";
	/**
	 * The boundary name must match the "--BoundaryString" delimiters written by sendImage and
	 * close.
	 */
	public static String HTTP_STREAM_HEADER = "Connection: close\r\n"
			+ "Content-Type: multipart/x-mixed-replace;boundary=BoundaryString\r\n\r\n";
	public static String HTTP_JSON_HEADER = "Connection: close\r\n"
			+ "Content-Type: text/json\r\n";

	public static String IF_HTTP_500 = "HTTP/1.1 500 Internal Error\r\n"
			+ "Server: UserWebRequest\r\n"
			+ "Content-Type: text/plain\r\n\r\n"
			+ "Erro interno.";

	private Socket sock;
	private BufferedReader br;
	private DataOutputStream dos;
    /**
     * Raw header lines: index 0 is the request line parsed by processGET, and the last slot always
     * stays null (see processHeaders).
     */
    private String[] headers;
    private String query;
    private String path;
    /**
     * Decoded query parameters; stays null when the request line has no '?', which the constructor
     * treats as a queue poll.
     */
    private HashMap<String, String> GET = null;
    
    /**
     * Creation time in ms, used by onlineRequestClean to fail requests left waiting over five
     * minutes.
     */
    public long start;
    public String nro;

	public enum State {
		    ONLINE, WAIT, SENDING, DONE, FAIL, CLOSED;
	}

	/**
	 * Lifecycle: ONLINE and DONE get a sprite, WAIT and SENDING are held open, FAIL gets a 500
	 * reply, and CLOSED is dropped; sendImage and onlineRequestClean depend on this ordinal order.
	 */
	private State state = State.WAIT;
	/**
	 * Tick counter that selects the animation frame in sendImage.
	 */
	private int state_ref = 0;
	/**
	 * One {sheet, row origin} pair per State ordinal, loaded once and shared by all requests.
	 */
	private static Object[][] state_image = null;
	private static final int state_image_width = 250;
	private static final int state_image_height = 250;
	private static final int AnimationPeriod = 250; // approx. 4 fps
	
	
	/**
	 * Loads the sprite sheet on the first call only; later calls return the cached row count. Row
	 * k starts at y = k*250, so state ordinal n picks row n, except CLOSED, which reuses row 0.
	 * The size check only logs a message when the rows and State values differ in count.
	 */
	private static synchronized int initImages(UserWebRequest me) throws IOException
	{
		   int maxStates = State.values().length;
		   int state_image_height = 250;
	
		   if (state_image != null)
			   return state_image.length;
	
		   BufferedImage images = ImageIO.read(me.getClass().getResource("/com/pritadex/utils/sprites.png"));
		
		   state_image = new Object[][] {
				{images, new Point(0, 0*state_image_height)}, 
			    {images, new Point(0, 1*state_image_height)},
			    {images, new Point(0, 2*state_image_height)},
			    {images, new Point(0, 3*state_image_height)},
			    {images, new Point(0, 4*state_image_height)},
			    {images, new Point(0, 0*state_image_height)}
		   }; // 6
		
		   if (state_image.length < maxStates)
				 me.verboseERROR("State sem imagem correspondente.");
		   else if (state_image.length > maxStates)
				 me.verboseWARN("Imagem sem correspondencia.");

		   return state_image.length;
		
	   }

	/**
	 * Reads and parses the request at once, so the request text must already be available on br. A
	 * request with no query string is answered with the queue JSON and closed. One carrying both
	 * users and nro waits to be claimed by nro, and any other query gets the ONLINE sprite on the
	 * next tick.
	 */
	public UserWebRequest(Socket sock, BufferedReader br) {
		this.sock = sock;
		this.br = br;
		
		// Without an output stream nothing can be answered, so the request is marked FAIL and the
		// rest of setup is skipped.
		try {
			this.dos = new DataOutputStream(this.sock.getOutputStream());
		} catch (IOException e) {
			this.dos = null;
			this.state = State.FAIL; 
			return;
		} 
		
		this.nro = "";
		this.start = System.currentTimeMillis();
	    // Twenty slots, of which processHeaders fills at most nineteen.
	    this.headers = new String[20];
	    this.processHeaders(this.headers);
	    this.processGET();
	    this.showParams();

	    try {
			 // Checked in this order: no query means a queue poll; a decode failure from
			 // processGET keeps FAIL so the next tick sends a 500; otherwise the users and nro
			 // pair decides between WAIT and ONLINE.
			 if (this.GET == null) {
			     this.sendQueue();
			     this.state = State.CLOSED;
			     return;
			 } else if (this.state == State.FAIL)
				 return;
			 else if (this.GET.containsKey("users") && this.GET.containsKey("nro"))
				 this.state = State.WAIT;
			 else
				 this.state = State.ONLINE;
			
			// The sheet is read on the first non-queue request; an IOException here marks the
			// request CLOSED.
			initImages(this);
		} catch (IOException e) {
			verboseERROR("Falha ao enviar response: " + e.getMessage());
			this.state = State.CLOSED;
		}
	} 
	
	/**
	 * Reads header lines until end of stream or a line shorter than five characters, which catches
	 * the empty line ending the header block. It stops at arr.length - 1 so the last slot stays
	 * null and the loop in showParams ends there. Returns the index of the stopping line, or -1
	 * with FAIL on a read error.
	 */
	private int processHeaders(String[] arr){
	    int i = 0;
	    	
		try {
			while (i + 1 < arr.length) {
				String s = this.br.readLine();
				arr[i] = s;
				if (s == null || s.length() < 5)
					return i;
				i++;
			}
		} catch (IOException e) {
			this.state = State.FAIL; 
			return -1;
		}
	
		return i;
	}
	
	/**
	 * Splits a request line such as "GET /img?nro=7&users=[] HTTP/1.1" into path "/img", query
	 * "nro=7&users=[]" and the map {nro=7, users=[]}, URL-decoding each key and value as UTF-8. A
	 * pair without '=' maps to an empty value, text after a second '=' is dropped, and a later
	 * duplicate key overwrites an earlier one. A bad escape sets FAIL, but the remaining pairs are
	 * still read.
	 */
	private void processGET() {
	    String request;
	    int start, end;
	  
	    request = this.headers[0];
	    start = request.indexOf("/");
	    end = request.indexOf("?");
	    if (end < 0){
	        this.path = request.substring(start, request.indexOf(" ", start));
	        this.query = "";
	        return;
	    }
	
	    this.path = request.substring(start, end);
	    start = end + 1;
	    this.query = request.substring(start, request.indexOf(" ", start));
	    this.GET = new HashMap<String, String>();
	    String[] params = this.query.split("&");
	    int qty = params.length;
	    String[] tmp = {"",""};
	    for (int i=0; i < qty; i++) {
	      try {
	      	tmp = params[i].split("=");
	        String key = URLDecoder.decode(tmp[0], "UTF-8");
	        String value = "";
	        if (tmp.length > 1) 
		        value = URLDecoder.decode(tmp[1], "UTF-8");
	        
	        this.GET.put(key, value);
	      } catch (UnsupportedEncodingException e) {
	    	this.state = State.FAIL;
	        verboseERROR("Falha ao tentar converter: " + tmp[0] + " = " + tmp[1]);
	        verboseERROR(e.getMessage());
	      } catch (IllegalArgumentException e) {
	    	this.state = State.FAIL;
	        verboseERROR("Falha ao tentar converter: " + params[i]);
	        verboseERROR(e.getMessage());
	      }
	    }
	    
	    // nro keeps its empty default unless the query supplies it.
	    if (this.GET.containsKey("nro"))
	    	this.nro = this.GET.get("nro");
	}
	
	/**
	 * Logs header lines up to the first null slot, then the path, query and parameters at debug
	 * level.
	 */
	public void showParams(){
		int i = 0;
		while (this.headers[i] != null)
			verboseDEBUG(this.headers[i++]);
		
	    verboseDEBUG("path: " + this.path);
	    verboseDEBUG("query: " + this.query);
	    if (this.GET == null)
	    	return;

	    for(Map.Entry<String, String> p : this.GET.entrySet()){
	      verboseDEBUG(p.getKey() + " = " + p.getValue());
	    }
	}

	public State getState() {
		return this.state;
	}
	
	/**
	 * CLOSED is final: once a request reaches it, later state changes are ignored.
	 */
	public void setState(State state) {
		if (this.state == State.CLOSED)
			return;
		this.state = state;
	}
	
	/**
	 * Parses the users parameter as JSON, wrapping a single object in a one-element array. The
	 * side effects matter because sendQueue calls this on every open request. A request without
	 * users is switched to ONLINE, while invalid JSON or a value that is neither object nor array
	 * sets FAIL. Returns null in those cases and when there is no query at all.
	 */
	public JSONArray getUsers() {
		String text;
		JSONParser jsonParser = new JSONParser();
		  
		if (this.GET == null)
			return null;
		if (!this.GET.containsKey("users")) {
			this.state = State.ONLINE;
			return null;
		}
		
		text = this.GET.get("users");
		try {
			Object obj = jsonParser.parse(text);
			JSONArray array = obj instanceof JSONObject ? 
					new JSONArray() : (JSONArray)obj;
			if (obj instanceof JSONObject)
				array.add(obj);

			BatchRequest.cleanASCII(array);
			verboseDEBUG(array.toString());
			return array;
		} catch (ParseException e) {
			verboseERROR("Erro ao tentar abrir JSON Users: " + e.getMessage());
			this.state = State.FAIL;
		} catch (ClassCastException e) {
			verboseERROR("Erro ao tentar abrir JSON Users: " + e.getMessage());
			verboseERROR(text);
			this.state = State.FAIL;
		}
		
		return null;
	}

	/**
	 * Writes the closing multipart delimiter, then closes reader, stream and socket; the finally
	 * block closes the socket again so it is released even when an earlier step throws.
	 */
	public void close() {
		try {
			this.dos.writeBytes("--BoundaryString--\r\n\r\n");
			this.br.close();
			this.dos.close();
			this.sock.close();
		} catch (IOException e) {
			this.state = State.CLOSED;
			verboseERROR(e.getMessage());
		} finally {
			try { this.sock.close(); } catch (IOException e) { }
		}
	}

	/**
	 * Answers a queue poll with a JSON array of {nro, users} entries, one for each open request
	 * whose users parameter parses, then closes this connection. This request is not yet in the
	 * map while its constructor runs, so it never lists itself. Content-Length is the string's
	 * char count, which equals the bytes sent because writeBytes writes one byte per char. Returns
	 * the number of entries.
	 */
	protected int sendQueue() throws IOException {
	    UserWebRequest request;
	    JSONArray users = null;
	    JSONArray json = new JSONArray();
	    String s;
	    int qty = 0;
	    int count = 0;
	    
	    synchronized (UserWebRequest.class) {
		    for (Map.Entry<Socket, UserWebRequest> p : onlineRequest.entrySet()) {
		    	request = p.getValue();
		    	users = request.getUsers();
		    	if (users == null)
		    		continue;
		    	
		    	JSONObject obj = new JSONObject();
	            obj.put("nro", request.nro);
	            obj.put("users", users);
		    	json.add(obj);
		    	qty++;
		    }
	    }

		s = json.toJSONString();
		
		this.dos.writeBytes(IF_HTTP_200);
		this.dos.writeBytes(HTTP_JSON_HEADER);
		this.dos.writeBytes("Content-Length: " + s.length());
		this.dos.writeBytes("\r\n\r\n" + s);
		this.dos.flush();
		
		this.br.close();
		this.dos.close(); 
		this.sock.close();
		return qty;
	}
	
	/**
	 * Called on every tick; it sends at most one reply per request and then marks that request
	 * CLOSED.
	 */
	public void sendImage() {
		BufferedImage image;
		Point r;
		int i, x, y;
	    int width, height;
	    int qty;
		int state_n = this.state.ordinal();
		
		if (this.state == State.CLOSED)
			return;
   
	    // WAIT and SENDING (ordinals 1 and 2) are held open without a reply until their state
	    // changes.
	    if (state_n > 0 && state_n < State.DONE.ordinal())
	    	return;
	    	
	   	try {

   		    // FAIL gets a plain-text 500 reply instead of an image.
   		    if (this.state == State.FAIL) {
   		    	this.dos.writeBytes(IF_HTTP_500);
   		    	this.dos.flush();
   		    	this.state = State.CLOSED;
   		    	return;
   		    }
	   		
	        image = (BufferedImage)state_image[state_n][0];
	        r = (Point)state_image[state_n][1];
	        
	        // Frames sit side by side in a row, so the frame count is sheet width / 250; for
	        // example, a 1000-pixel sheet gives 4 frames and i cycles 0, 1, 2, 3.
	        qty = image.getWidth(null) / state_image_width;
	        i = this.state_ref++ % qty;
	       
	        x = r.x + i * state_image_width;
	        y = r.y;
	        width = state_image_width;
	        height = state_image_height;
 	        
	        // apenas ultimo sprite da imagem
	        if (i != qty - 1 && this.state != State.ONLINE)
		        return;
	 
			// ONLINE reaches this at once with frame 0. DONE reaches it only when i hits the last
			// frame, for example on its fourth tick with 4 frames, about one second at 250 ms.
			this.dos.writeBytes(IF_HTTP_200);
			this.dos.writeBytes(HTTP_STREAM_HEADER);
			this.dos.flush();
	 
			// A single multipart part is sent; the closing delimiter is left to close().
			this.dos.writeBytes("--BoundaryString\r\n");
			this.dos.writeBytes("Content-type: image/png\r\n");
			this.dos.writeBytes("\r\n");
	 
			ImageIO.write(image.getSubimage(x, y, width, height), "png", this.dos);
	 
			this.dos.writeBytes("\r\n\r\n");

			// CLOSED hands the request to onlineRequestClean, which calls close() and drops it.
			this.state = State.CLOSED;
	    } catch (IOException e) {
	    	this.state = State.CLOSED;
	    	verboseERROR(e.getMessage());
	    }
	 }

	 /**
	  * Runs after each tick under the class lock. CLOSED requests are closed and collected, then
	  * removed after the scan so the map is not changed while it is iterated; DONE and FAIL are
	  * left for sendImage. WAIT and SENDING requests older than 300000 ms (five minutes) become
	  * FAIL, so the next tick sends them a 500 and removes them. Returns the remaining count.
	  */
	 private static synchronized int onlineRequestClean() {
			UserWebRequest request;
			int op = 0;
			int count = 0;
			int qty = onlineRequest.size();
			long now = System.currentTimeMillis();
			// Sized to the whole map, enough to collect every entry.
			Socket[] sockets = new Socket[qty];
			
			if (onlineRequest == null)
				return 0;
		
		    for (Map.Entry<Socket, UserWebRequest> p : onlineRequest.entrySet()) {
		    	Socket sock = p.getKey();
		    	request = p.getValue();
		    	if (request.getState().ordinal() >= State.DONE.ordinal()){
			    	if (request.getState() == State.CLOSED) {
	    				request.close();
			    		sockets[count++] = sock;
			    	}
		    		continue;
		    	}

		    	if (request.getState().ordinal() == State.ONLINE.ordinal())
		    		continue;
	    		if (now - request.start > 300000L)
	    			request.setState(State.FAIL);
			}
		
			
			for (int i = 0; i < count; ++i)
			    onlineRequest.remove(sockets[i]);
			
			if (count > 0)
				println("Requests Alive: " + onlineRequest.size());
				
			return onlineRequest.size();
		}
  
		/**
		 * Adds a parsed request; does nothing and returns 0 before webServerRun has created the
		 * map.
		 */
		private synchronized static int onlineRequestPut(Socket sock, UserWebRequest request) {
			if (onlineRequest == null)
				return 0;
		
			onlineRequest.put(sock, request);
			return onlineRequest.size();
		}
		
		/**
		 * Returns the first WAIT request with the given nro and moves it to SENDING in the same
		 * locked step, so two calls cannot claim the same request; returns null when none matches.
		 */
		public synchronized static UserWebRequest onlineRequestGetByNro(String nro) {
			UserWebRequest request = null;
			Socket sock = null;
			
			if (onlineRequest == null)
				return null;
			
		    for (Map.Entry<Socket, UserWebRequest> p : onlineRequest.entrySet()) {
		    	request = p.getValue();
		    	sock = p.getKey();
		    	if (request.nro.equals(nro) && request.getState() == State.WAIT) {
		    		request.setState(State.SENDING); 
		    		return request;
		    	}
			}
			
			return null;
		}
		
		/**
		 * Offers every open request its reply for this tick; returns how many were visited.
		 */
		private synchronized static int onlineRequestSendImage() {
	    	UserWebRequest request = null;
	    	Socket sock = null;
	    	int count = 0; 
	    
	    	if (onlineRequest == null)
	    		return 0;
	    	
	        for (Map.Entry<Socket, UserWebRequest> p : onlineRequest.entrySet()) {
	        	request = p.getValue();
	    		request.sendImage();
	    		count++;
	    	}
	        
	    	return count;
	    }

	/**
	 * Waits one second, then treats the socket as a web request only if input is already buffered;
	 * otherwise it returns false so webServerRun files the socket under Verbosity.clients. I/O or
	 * interrupt failures are logged and still return true, leaving that socket in neither map.
	 */
	private static boolean webRequestHandler(Socket sock){
		UserWebRequest request = null; 	
		
		try {
			Thread.sleep(1000);
			BufferedReader br = new BufferedReader(new InputStreamReader(sock.getInputStream()));
			if (!br.ready())
				return false;

			request = new UserWebRequest(sock, br);
			onlineRequestPut(sock, request);
		} catch (IOException e) {
			println("Falha ao tentar processar requisicao Web.");
		} catch (InterruptedException e) {
			println("Thread error: requisicao Web.");
		}
		
		return true;
	}

	/**
	 * Starts the server once per process, returning at once if a server socket exists or checkPort
	 * rejects the port. It creates the shared maps and starts the animation thread. It then blocks
	 * in the accept loop on the calling thread until accept fails, after which the server socket
	 * is closed.
	 */
	public static void webServerRun(Verbosity v, int port) {
        boolean running = true;
  
        if (ssock != null)
	       	 return;
        
        if (!Verbosity.checkPort(port)) 
	       	 return;
           
        try {
			ssock = new ServerSocket(port);
        } catch (IOException e) {
		}
        
        if (Verbosity.clients == null)
        	Verbosity.clients = new HashMap<Socket,DataOutputStream>();

        if (onlineRequest == null)
        	onlineRequest = new HashMap<Socket,UserWebRequest>();

		v.verboseINFO("(UserWebRequest) Server running on port: " + port);

        // Tick loop: send replies, sleep out the rest of the 250 ms period, then clean up; for
        // example, if sending took 40 ms it sleeps 210 ms. Only an interrupt ends it.
        Runnable runnable = new Runnable(){
            public void run() {	
            	try{
            		while (true){
            			long start = System.currentTimeMillis();
            			onlineRequestSendImage();
            			long elapsed = System.currentTimeMillis() - start;
            			if (elapsed < AnimationPeriod)
            				Thread.sleep(AnimationPeriod - elapsed);
            			onlineRequestClean();
            		}
            	}catch(InterruptedException ex){ 
                    println("Error: " + ex.getMessage());
            	}
             }
        };
          
        new Thread(runnable).start();

        while (running) {
	 	    try {
		 	    Socket sock = ssock.accept();
	
		 	    // Sockets that sent nothing within a second are kept in Verbosity.clients with an
		 	    // output stream, under the Verbosity.class lock.
		 	    if (!webRequestHandler(sock))
	    	        synchronized(Verbosity.class) { clients.put(sock, new DataOutputStream(sock.getOutputStream())); }
		 	    continue;
			} catch(IOException e) {
					println("(UserWebRequest) Falha socket.");
					running = false;
			}
        }
        
        try {
    	    ssock.close();
        } catch (IOException e) {
	    }
 	}

}
