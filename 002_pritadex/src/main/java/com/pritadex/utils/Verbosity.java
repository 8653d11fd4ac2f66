/*
 * Builds leveled log lines of the form |class|id|LEVEL| message, prints them when the instance's
 * threshold allows, and also sends every line to any TCP clients that have connected through
 * serverRun. Instances call the verbose methods or the overridden sendMessage, and all of these
 * funnel into verbose_in, which first forwards to the Producer superclass. The client map and the
 * listening socket are static, so every instance broadcasts to the same clients. Writes to that
 * map are guarded by the Verbosity class lock. Output goes through a native printer, with a
 * fallback to stdout, which enableFileOutput can redirect to a file.
 */
package com.pritadex.utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class Verbosity extends Producer
{
    /**
     * Levels rise with detail, and a message is printed when the instance threshold is at least
     * the message level, so a threshold of WARN prints FATAL, ERROR and WARN.
     */
    public final static int NONE = 0;
    public final static int FATAL = 1;
    public final static int ERROR = 2;
    public final static int WARN = 3;
    public final static int INFO = 4;
    public final static int DEBUG = 5;

    /**
     * Holds the listening socket once serverRun has created it, and a non-null value makes later
     * serverRun calls return true at once.
     */
    private static ServerSocket ssock = null;
    /**
     * Stays null until serverRun starts, so broadcasting does nothing before then; it maps each
     * accepted socket to the stream used to write to it.
     */
    public static HashMap<Socket, DataOutputStream> clients = null;
    private static boolean enableFileLog = false;

    /**
     * The no-arg constructor raises this to INFO and the int constructor sets it, while the other
     * two leave NONE, so only NONE-level messages print for those instances.
     */
    private int verbosity = NONE;
    private String id = "";

    public Verbosity()
    {
        super();
        verbosity = INFO;
    }

    public Verbosity(long[] ctx, String [] reqp)
    {
        super(ctx,reqp);
    }

    /**
     * The superclass no-arg constructor still runs here implicitly.
     */
    public Verbosity(int level)
    {
        verbosity = level;
    }

    public Verbosity(Observer o)
    {
        super(o);
    }

    /**
     * Matching is exact and case-sensitive, so "warn" or any unknown name gives NONE, and a null
     * argument throws.
     */
    public final static int getLevel(String l)
    {
        if(l.equals("FATAL"))
            return FATAL;
        if(l.equals("ERROR"))
            return ERROR;
        if(l.equals("WARN"))
            return WARN;
        if(l.equals("INFO"))
            return INFO;
        if(l.equals("DEBUG"))
            return DEBUG;

        return NONE;
    }

    /**
     * Values above DEBUG are named "DEBUG" and negative values "---".
     */
    public final static String getLevel(int l)
    {
        switch(l)
        {
            case FATAL: return "FATAL";
            case ERROR: return "ERROR";
            case WARN: return "WARN";
            case INFO: return "INFO";
            case DEBUG: return "DEBUG";
            case NONE: return "NONE";
            default:
                if(l > DEBUG)
                    return "DEBUG";
                else
                    return "---";                
        }
    }

    /**
     * Routes Producer-style messages through the same formatting, filtering and broadcast as the
     * verbose methods.
     */
    @Override
    public int sendMessage(int level, String m)
    {
        return verbose_in(m,level);
    }

    public native static synchronized void verboseC(String msg);

    /**
     * Prefers the native printer and falls back to stdout when the native library is not linked;
     * the fallback prints the current time directly followed by the message.
     */
    public static void println(String msg)
    {
        final Date now = new Date();
        try
        {
            verboseC(msg+"\n");
        }
        catch(UnsatisfiedLinkError ule)
        {
            System.out.print(now);
            System.out.println(msg);
        }
    }

    /**
     * For class com.x.Foo, id "a", WARN and "hi", this builds "|com.x.Foo|a|WARN| hi". It returns
     * that text's length even when the threshold suppresses printing, and it broadcasts to clients
     * regardless of the threshold.
     */
    private int verbose_in(String msg, int level)
    {
        super.sendMessage(level, msg);

        String classname = this.getClass().getName();
        String verb = getLevel(level);

        String txt = "|"+classname+"|"+id+"|"+verb+"| "+msg;
        int n = txt.length();
        if(verbosity >= level)
            println(txt);
        verboseAll(txt);
        return n;
    }

    /**
     * NONE is 0, so this prints under any non-negative threshold.
     */
    public int verbose(String msg)
    {
        return verbose_in(msg,NONE);
    }

    public int verboseFATAL(String msg)
    {
        return verbose_in(msg,FATAL);
    }

    public int verboseERROR(String msg)
    {
        return verbose_in(msg,ERROR);
    }

    public int verboseWARN(String msg)
    {
        return verbose_in(msg,WARN);
    }

    public int verboseINFO(String msg)
    {
        return verbose_in(msg,INFO);
    }

    public int verboseDEBUG(String msg)
    {
        return verbose_in(msg,DEBUG);
    }

    /**
     * Logs the message and its hex dump as two separate DEBUG lines and returns the sum of both
     * formatted lengths.
     */
    public int verboseDEBUG(String msg, byte [] data)
    {
        int n = verbose_in(msg,DEBUG);
        n += verbose_in(hexlog(data),DEBUG);
        return n;
    }

    public int getLevel()
    {
        return verbosity;
    }
    
    public void setLevel(int l)
    {
        verbosity = l;
    }

    /**
     * Appears as the second field of every formatted line.
     */
    public void setId(String i)
    {
        id = i;
    }

    /**
     * Opens the file in append mode and points both stdout and stderr at it, so the println
     * fallback lands in the file. Any failure is ignored and leaves the streams unchanged.
     */
    public static void enableFileOutput(String filename)
    {
        try
        {
            File file = new File( filename );
            if(!file.exists())
                file.createNewFile();

            PrintStream p = new PrintStream(new FileOutputStream(filename,true));
            System.setOut(p);
            System.setErr(p);
            enableFileLog = true;
        }
        catch(FileNotFoundException fnfe)
        {

        }
        catch(IOException e)
        {
            
        }

    }

    /**
     * Writes the line plus CRLF to each client. A client whose write fails is closed and removed
     * through the iterator, which keeps the iteration valid. The count returned includes clients
     * removed during this pass.
     */
    private synchronized static int verboseAll(String cmd)
    {
        Iterator it = null;
        Map.Entry cli = null;
        Socket sock = null;
        DataOutputStream dos = null;
        int i = 0;
        boolean closeIt = false;

        if(clients == null) 
            return 0;


        it = clients.entrySet().iterator();
        while( it.hasNext() )
        {
            cli = (Map.Entry) it.next();
            sock = (Socket) cli.getKey();
            dos = (DataOutputStream) cli.getValue();

            try 
            {
                dos.writeBytes(cmd);
                dos.writeBytes("\r\n");
                dos.flush();
            }
            catch (IOException ioe) 
            {
                closeIt = true;
            }
            if(closeIt)
            {
                try 
                {                        
                    dos.close();
                    sock.close();
                    it.remove();
                    println("Client closed. Total: "+clients.size());
                }
                catch (IOException e) 
                {
                    
                }
                // Reset so that the next client is judged only by its own write.
                closeIt = false;
            }
            i++;
        }
        return i;
    }

    /**
     * Probes by binding the port on all interfaces and closing it at once, while serverRun later
     * binds on loopback only.
     */
    public static boolean checkPort(int port)
    {
        ServerSocket ssock = null;
        try
        {
            ssock = new ServerSocket(port);
            ssock.close();
            return true;
        }
        catch(IOException ioe)
        {
            println("(Verbosity) Porta indisponivel: "+port);
            return false;
        }
    }

    /**
     * Holds the calling thread in the accept loop until accept throws, then closes the socket and
     * returns true. It returns false only when the port probe fails.
     */
    public static boolean serverRun(int port)
    {
        boolean alive = true;
        if(ssock != null)
            return true;

        if(checkPort(port))
        {
            try 
            {
                ssock = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            }
            catch (IOException e)
            {

            }

            clients = new HashMap<Socket, DataOutputStream>();
            println("(Verbosity) Server running on port: "+port);

            while(alive)
            {
                try
                {
                    Socket sock = ssock.accept();
                    // Takes the same lock as the static synchronized verboseAll, so the map is not
                    // changed during a broadcast.
                    synchronized(Verbosity.class)
                    {
                        clients.put(sock, new DataOutputStream(sock.getOutputStream()));
                    }
                    println("Client connected. Total: "+clients.size());
                }
                catch(IOException ioe)
                {
                    println("(Verbosity) Falha socket.");
                    alive = false;
                }

            }

            try 
            {
                ssock.close();
            }
            catch (IOException e)
            {

            }
            return true;
        }
        println("(Verbosity) Falha ao tentar abrir porta: "+port);

        return false;
    }

    /**
     * Produces a header "N bytes", then rows of 16 two-digit hex values, each followed by four
     * spaces and an ASCII column. Bytes outside 32..126, including every byte above 127 because
     * Java bytes are signed, show as '.'.
     */
    public static String hexlog(byte [] data)
    {
        StringBuffer sb = new StringBuffer(data.length+" bytes\n");
        int n = data.length;
        int i;
        int pad = 0;

        if(n == 0)
            return sb.toString();

        int llen = 16;

        char []l = new char[llen];
        for(i=0;i<n;i++)
        {
            // A row's ASCII column is written only when the next row begins, at i = 16, 32 and so
            // on, so the last row is handled after the loop.
            if(i > 0 && (i % llen) == 0)
            {
                for(int k=0;k<llen;k++)
                {
                    int p = i-llen+k;
                    if(data[p] >= 32 && data[p] <= 126)
                        l[k] = (char)data[p];
                    else
                        l[k] = '.';
                }
                sb.append("    "+(new String(l))+"\n");
            }
            sb.append(String.format("%02X ", data[i]));
        }

        // With 20 bytes, i ends at 20 and 20 % 16 is 4, giving pad 12 three-space gaps to line up
        // the column and llen 4 to cover data[16..19]. With 32 bytes, pad stays 0 and llen stays
        // 16.
        if((i%llen) != 0)
        {
            pad = llen-(i%llen);
            llen = (i%llen);
        }
        
        for(int k=0;k<pad;k++)
            sb.append("   ");

        for(int k=0;k<llen;k++)
        {
            int p = i-llen+k;
            if(data[p] >= 32 && data[p] <= 126)
                l[k] = (char)data[p];
            else
                l[k] = '.';
        }
        // Only the first llen characters are used, because later cells still hold the previous
        // row.
        sb.append("    "+(new String(l,0,llen))+"\n");

        return sb.toString();
    }
}
