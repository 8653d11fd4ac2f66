/*
 * Runs a small HTTP server that keeps every parsed web request in the shared onlineRequest map,
 * keyed by its socket. The accept loop waits one second per connection; connections with data
 * become UserWebRequest objects, and those without data are handed to Verbosity.clients. A request
 * with no query string is answered at once with a JSON queue of all pending users. Other requests
 * sit in WAIT until another component claims them through onlineRequestGetByNro. A background
 * thread ticks every 250 ms, sends each finished request a PNG frame cut from a sprite sheet, then
 * removes CLOSED entries and fails stale ones. Static methods that touch the map synchronize on
 * the class.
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
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class UserWebRequest extends Verbosity
{
    /**
     * Shared between the accept loop, the animation thread and callers of onlineRequestGetByNro,
     * so it is only touched inside methods or blocks synchronized on UserWebRequest.class; it
     * stays null until webServerRun creates it.
     */
    public static HashMap<Socket, UserWebRequest> onlineRequest=null;
    
    private static ServerSocket ssock=null;
    /**
     * Ends without the blank line, so a second header block (stream or JSON) must always be
     * written after it to finish the response head.
     */
    public static String IF_HTTP_200 = "HTTP/1.1 200 OK\r\n"+
                                       "Server: SIIN\r\n"+
                                       "Connection: Keep-Alive\r\n"+
                                       "Keep-Alive: timeout=15, max=99\r\n"+
                                       "Accept-Ranges: bytes\r\n";
    public static String HTTP_STREAM_HEADER = "Connection: close\r\n"+
                                              "Content-Type: multipart/x-mixed-replace;boundary=BoundaryString\r\n\r\n";
    /**
     * Also ends without the blank line so sendQueue can append Content-Length before the body
     * separator.
     */
    public static String HTTP_JSON_HEADER = "Connection: close\r\n"+
                                            "Content-Type: text/json\r\n";
    public static String IF_HTTP_500 = "HTTP/1.1 500 Internal Error\r\n"+
                                       "Server: UserWebRequest\r\n"+
                                       "Content-Type: text/plain\r\n\r\n"+
                                       "Erro interno.";
    private Socket sock;
    private BufferedReader br;
    private DataOutputStream dos;
    private String[] headers;
    private String query;
    private String path;
    private HashMap<String,String> GET=null;
    public long start;
    public String nro;
    /**
     * The declaration order is relied on: sendImage skips ordinals 1 and 2 (WAIT, SENDING),
     * onlineRequestClean treats ordinals at or above DONE as finished, and state_image rows are
     * indexed by ordinal, so reordering breaks all three.
     */
    public enum State{ONLINE, WAIT, SENDING, DONE, FAIL, CLOSED};
    private State state=State.WAIT;
    /**
     * Tick counter for the animation; sendImage uses it modulo the number of frames in a sprite
     * row.
     */
    private int state_ref=0;
    /**
     * One {sheet, top-left Point} pair per State ordinal, loaded once and shared by all instances.
     */
    private static Object[][] state_image;
    private static final int state_image_width=250;
    private static final int state_image_height=250;
    private static final int AnimationPeriod = 250;  //millis

    /**
     * Returns early when already loaded, and being static synchronized means concurrent
     * constructors cannot load the sheet twice.
     */
    private static synchronized int initImages(UserWebRequest uwr) throws IOException
    {
        int len = State.values().length;
        int h = state_image_height;
        
        if(state_image!=null)return state_image.length;
        URL url = uwr.getClass().getResource("/com/pritadex/utils/sprites.png");
        BufferedImage img = ImageIO.read(url);
        // Row i starts at y = 250*i (WAIT at 250, DONE at 750, FAIL at 1000), and the sixth entry,
        // for CLOSED, reuses row 0; six entries match the six states, so neither size check below
        // fires.
        state_image = new Object[][]{{img, new Point(0, h*0)},
                                     {img, new Point(0, h*1)},
                                     {img, new Point(0, h*2)},
                                     {img, new Point(0, h*3)},
                                     {img, new Point(0, h*4)},
                                     {img, new Point(0, h*0)}};
        if(state_image.length < len)uwr.verboseERROR("State sem imagem correspondente.");
        else if(state_image.length > len)uwr.verboseWARN("Imagem sem correspondencia.");
        return state_image.length;
    }
    public UserWebRequest(Socket s, BufferedReader b)
    {
        try
        {
            sock = s;
            br = b;
            dos = new DataOutputStream(sock.getOutputStream());
            nro = "";
        }
        catch(IOException ioe)
        {
            // Leaves headers, GET and start unset; the object is still stored in the map by
            // webRequestHandler.
            dos = null;
            state = State.FAIL;
            return;
        }
        start = System.currentTimeMillis();
        headers = new String[20];
        processHeaders(headers);
        processGET();
        showParams();
        try
        {
            // No query string means no GET map: this connection only wants the queue, which is
            // written and closed here before the object is ever added to the map.
            if(GET==null)
            {
                sendQueue();
                state = State.CLOSED;
                return;
            }
            if(state==State.FAIL)return;
            // Both users and nro are needed to wait for a result; anything else just shows the
            // ONLINE animation frame.
            if(!GET.containsKey("users") || !GET.containsKey("nro"))state = State.ONLINE;
            else state = State.WAIT;

            initImages(this);
            
        }
        catch(IOException ioe)
        {
            verboseERROR("Falha ao enviar response: "+ioe.getMessage());
            state = State.CLOSED;
        }
        
    }
    /**
     * Reads at most length-1 lines so the last slot always stays null, which is what ends the loop
     * in showParams. It stops at end of stream or at any line under five characters (the blank
     * line after the headers), storing that line too. It returns the index reached, or -1 after
     * marking FAIL.
     */
    private int processHeaders(String[] headers)
    {
        int k = 0;
        
        try
        {
            for(k=0;k+1<headers.length;k++)
            {
                String line = br.readLine();
                headers[k] = line;
                if(line==null || line.length()<5)return k;
            }
        }
        catch(IOException ioe)
        {
            state = State.FAIL;
            return -1;
        }
        return k;
    }
    /**
     * Splits the request line, e.g. "GET /img?nro=7&users=[...] HTTP/1.1" gives path "/img", query
     * "nro=7&users=[...]" and GET {nro=7, users=[...]}. A key without '=' maps to "", and only the
     * text between the first and second '=' becomes the value. A decoding error marks FAIL but the
     * remaining pairs are still parsed.
     */
    private void processGET()
    {
        String line = headers[0];
        int start, end;
        int qty;
        String elem[], pair[], key, val;
        
        start = line.indexOf("/");
        end = line.indexOf("?");
        if(end<0)
        {
            // No '?': the path runs to the next space and GET stays null, which the constructor
            // treats as a queue request.
            end = line.indexOf(" ", start);  
            path = line.substring(start, end);
            query = "";
            return;
        }            
        path = line.substring(start, end);
        start = end+1;
        end = line.indexOf(" ", start);
        query = line.substring(start, end); 

        GET = new HashMap<>();
        elem = query.split("&");
        qty = elem.length;
        pair = new String[]{"",""};
        for(int i=0;i<qty;i++)
        {
            try
            {
                pair = elem[i].split("=");
                key = URLDecoder.decode(pair[0], "UTF-8");
                val = "";
                if(pair.length > 1)val = URLDecoder.decode(pair[1], "UTF-8"); 
                GET.put(key, val);            
            }
            catch(UnsupportedEncodingException uee)
            {
                state = State.FAIL;
                verboseERROR("Falha ao tentar converter: "+pair[0]+" = "+pair[1]);
                verboseERROR(uee.getMessage());
            }
            catch(IllegalArgumentException iae)
            {
                state = State.FAIL;
                verboseERROR("Falha ao tentar converter: "+elem[i]);
                verboseERROR(iae.getMessage());
            }
        }
        if(GET.containsKey("nro"))nro = GET.get("nro");
    }
    public void showParams()
    {
        for(int i=0;headers[i]!=null;i++)verboseDEBUG(headers[i]);
        verboseDEBUG("path: "+path);
        verboseDEBUG("query: "+query);
        if(GET==null)return;
        Iterator<Map.Entry<String, String>> it = GET.entrySet().iterator();
        while (it.hasNext()) 
        {
            Map.Entry<String, String> pair = it.next();
            verboseDEBUG(pair.getKey() + " = " + pair.getValue());
        }
    }
    public State getState()
    {
        return state;
    }
    /**
     * CLOSED is terminal: once reached, no later call can revive the request.
     */
    public void setState(State s)
    {
        if(state==State.CLOSED)return;
        state = s;
    }
    /**
     * Parses the users parameter as JSON; a single object is wrapped in a one-element array, and
     * any other non-array value ends in FAIL through the cast. It also moves requests without
     * users to ONLINE, which happens to other requests when sendQueue scans the map.
     */
    public JSONArray getUsers()
    {
        String val;
        JSONParser parser = new JSONParser();
        Object obj;
        JSONArray users;

        if(GET==null)return null;
        if(!GET.containsKey("users"))
        {
            state = State.ONLINE;
            return null;
        }
        val = GET.get("users");
        try
        {
            obj = parser.parse(val);
            if(obj instanceof JSONObject)
            {
                users = new JSONArray();
                users.add(obj);
            }
            else users = (JSONArray) obj;
            BatchRequest.cleanASCII(users);
            verboseDEBUG(users.toString());
            return users;
        }
        catch(ParseException pe)
        {
            verboseERROR("Erro ao tentar abrir JSON Users: "+pe.getMessage());
            state = State.FAIL;
        }
        catch(ClassCastException cce)
        {
            verboseERROR("Erro ao tentar abrir JSON Users: "+cce.getMessage());            
            verboseERROR(val);
            state = State.FAIL;
        }
        return null;
    }
    public void close()
    {
        try
        {
            // Writes the multipart closing boundary that terminates the stream opened by
            // sendImage.
            dos.writeBytes("--"+"BoundaryString"+"--\r\n");
            dos.writeBytes("\r\n");
            br.close();
            dos.close();
            sock.close();
        }
        catch(IOException ioe)
        {
            state = State.CLOSED;
            verboseERROR(ioe.getMessage());
        }
        finally
        {
            try{sock.close();}catch(IOException e){}
        }
    }
    /**
     * Collects {nro, users} for every stored request whose users parse, writes them as one JSON
     * array, closes this connection and returns how many entries were sent.
     */
    protected int sendQueue() throws IOException
    {
        String json;
        UserWebRequest uwr = null;
        JSONObject elem;
        JSONArray queue = new JSONArray();
        JSONArray usrs;
        int n = 0;
        
        synchronized(UserWebRequest.class)
        {
            Iterator<Map.Entry<Socket, UserWebRequest>> it = onlineRequest.entrySet().iterator();
            n = 0;
            while (it.hasNext()) 
            {
                Map.Entry<Socket, UserWebRequest> cli = it.next();
                uwr = cli.getValue();
                usrs = uwr.getUsers();
                if(usrs==null)continue;
                elem = new JSONObject();
                elem.put("nro", uwr.nro);
                elem.put("users", usrs);
                queue.add(elem);
                n++;
            }
        }
        json = queue.toJSONString();
        dos.writeBytes(IF_HTTP_200);
        dos.writeBytes(HTTP_JSON_HEADER);
        // writeBytes emits one byte per char, so the character count equals the number of body
        // bytes written.
        dos.writeBytes("Content-Length: "+json.length());
        dos.writeBytes("\r\n\r\n"+json);
        dos.flush();
        br.close();
        dos.close();
        sock.close();
        return n;
    }
    /**
     * Called on each animation tick. WAIT and SENDING produce nothing, and FAIL gets a 500 reply.
     * ONLINE gets a frame at once. DONE waits for the last frame of its row: with a hypothetical
     * 1000 px sheet, mod is 4, and only the tick where state_ref%4 is 3 sends, up to about one
     * second later. After any reply the request is CLOSED.
     */
    public void sendImage()
    {
        BufferedImage img;
        int state_pos = state.ordinal();
        BufferedImage sprite;
        Point pt;
        int mod;
        int m;
        int x, w, h;
        
        if(state == State.CLOSED)return;
        if((state_pos > 0) && (state_pos < State.DONE.ordinal()))return;
        try
        {
            if(state==State.FAIL)
            {
                dos.writeBytes(IF_HTTP_500);
                dos.flush();
                state = State.CLOSED;
                return;
            }
            sprite = (BufferedImage)state_image[state_pos][0];
            pt = (Point)state_image[state_pos][1];
            mod = (sprite.getWidth(null) / UserWebRequest.state_image_width);
            
            m = state_ref++ % mod;
            x = pt.x + m * UserWebRequest.state_image_width;
            w = UserWebRequest.state_image_width;
            h = UserWebRequest.state_image_height;
            
            if(m!=mod-1 && state!=State.ONLINE)return;
            
            dos.writeBytes(IF_HTTP_200);
            dos.writeBytes(HTTP_STREAM_HEADER);
            dos.flush();
            dos.writeBytes("--"+"BoundaryString"+"\r\n");
            dos.writeBytes("Content-type: image/png\r\n"); 
            dos.writeBytes("\r\n");
            img = sprite.getSubimage(x, pt.y, w, h);
            ImageIO.write(img, "png", dos);
            dos.writeBytes("\r\n\r\n");
            state = State.CLOSED;
        }
        catch(IOException ioe)
        {
            state = State.CLOSED;
            verboseERROR(ioe.getMessage());
        }
    }
    /**
     * Closes and removes CLOSED requests, leaving DONE and FAIL ones for sendImage to answer
     * first. Keys are gathered into an array and removed after the loop, so the iterator is never
     * invalidated.
     */
    private static synchronized int onlineRequestClean()
    {
        int i=0, k=0, q;
        long now;
        Socket sock, keys[];
        UserWebRequest uwr;
        
        q = onlineRequest.size();
        now = System.currentTimeMillis();
        keys = new Socket[q];
        if(onlineRequest==null)return 0;
        
        Iterator<Map.Entry<Socket, UserWebRequest>> it = onlineRequest.entrySet().iterator();
        while (it.hasNext()) 
        {
            Map.Entry<Socket, UserWebRequest> cli = it.next();
            sock = cli.getKey();
            uwr = cli.getValue();
            if(uwr.getState().ordinal() >= State.DONE.ordinal())
            {
                if(uwr.getState() == State.CLOSED)
                {
                    uwr.close();
                    keys[k++] = sock;
                }
            }
            else
            {
                if(uwr.getState().ordinal() == State.ONLINE.ordinal()) continue;
                // WAIT or SENDING requests older than 300000 ms (five minutes) are failed, so the
                // next tick sends a 500 and the following clean removes them.
                if(now - uwr.start > 300000)
                {
                    uwr.setState(State.FAIL);
                }
            }
        }
        for(i=0;i<k;i++)onlineRequest.remove(keys[i]);
        if(k>0)Verbosity.println("Requests Alive: "+onlineRequest.size());
        return onlineRequest.size();
    }
    private static synchronized int onlineRequestPut(Socket sock, UserWebRequest uwr)
    {
        if(onlineRequest==null)return 0;
        onlineRequest.put(sock, uwr);
        return onlineRequest.size();
    }
    /**
     * Returns the first WAIT request with this nro and moves it to SENDING inside the same lock,
     * so two callers can never claim the same one. With duplicate nro values, which one is found
     * depends on HashMap order.
     */
    public static synchronized UserWebRequest onlineRequestGetByNro(String nro)
    {
        UserWebRequest uwr = null;

        if(onlineRequest==null)return null;
        Iterator<Map.Entry<Socket, UserWebRequest>> it = onlineRequest.entrySet().iterator();
        while (it.hasNext()) 
        {
            Map.Entry<Socket, UserWebRequest> cli = it.next();
            uwr = cli.getValue();
            if(uwr.nro.equals(nro) && (uwr.getState() == State.WAIT))
            {
                uwr.setState(State.SENDING);
                return uwr;
            }
        }
        return null;
    }
    /**
     * Returns the number of requests visited, not the number of frames actually written.
     */
    private static synchronized int onlineRequestSendImage()
    {
        UserWebRequest uwr = null;
        int n = 0;
        
        if(onlineRequest==null)return 0;
        Iterator<Map.Entry<Socket, UserWebRequest>> it = onlineRequest.entrySet().iterator();
        n = 0;
        while (it.hasNext()) 
        {
            Map.Entry<Socket, UserWebRequest> cli = it.next();
            uwr = cli.getValue();
            uwr.sendImage();
            n++;
        }
        return n;
    }
    /**
     * The one-second sleep gives the client time to send its request line. Returning false (no
     * data ready) makes the accept loop keep the socket as a Verbosity client, while exceptions
     * return true so the socket is not registered.
     */
    private static boolean webRequestHandler(Socket sock)
    {
        try
        {
            Thread.sleep(1000);
            BufferedReader br = new BufferedReader(new InputStreamReader(sock.getInputStream()));
            if(!br.ready())return false;
            UserWebRequest uwr = new UserWebRequest(sock, br);
            onlineRequestPut(sock, uwr);
            return true;
        }
        catch(IOException ioe)
        {
            println("Falha ao tentar processar requisicao Web.");
        }
        catch(InterruptedException ie)
        {
            println("Thread error: requisicao Web.");
        }
        return true;
    }
    /**
     * Runs only once per process because of the ssock check, then blocks the caller in the accept
     * loop until accept throws.
     */
    public static void webServerRun(Verbosity verb, int port)
    {
        Socket sock;
        boolean alive = true;
        
        if(ssock!=null) return;
        if(!checkPort(port)) return;
        try{ssock = new ServerSocket(port);}catch(IOException e){}
        
        if(Verbosity.clients==null)Verbosity.clients = new HashMap<>();        
        if(onlineRequest==null)onlineRequest = new HashMap<>();
        
        verb.verboseINFO("(UserWebRequest) Server running on port: "+port);

        Runnable r = new Runnable() 
        {
            @Override
            public void run()
            {
                try
                {
                    while(true)
                    {
                        // Each cycle sends frames first, sleeps out the rest of the 250 ms period,
                        // then cleans up, so a request closed by sendImage is removed within the
                        // same cycle.
                        long start = System.currentTimeMillis();
                        onlineRequestSendImage();
                        long elapsed = System.currentTimeMillis()-start;
                        if(elapsed < AnimationPeriod)Thread.sleep(AnimationPeriod-elapsed);
                        onlineRequestClean();
                    }
                }
                catch(InterruptedException ie)
                {
                    println("Error: "+ie.getMessage());
                }
            }
        };
        new Thread(r).start();
        while(alive)
        {
            try 
            {
                sock = ssock.accept();
                if(!webRequestHandler(sock))synchronized(Verbosity.class){Verbosity.clients.put(sock, new DataOutputStream(sock.getOutputStream()));}
            }
            catch (IOException e)
            {
                println("(UserWebRequest) Falha socket.");
                alive = false;
            }
        }
        try{ssock.close();}catch(IOException e){}        
    }
}
