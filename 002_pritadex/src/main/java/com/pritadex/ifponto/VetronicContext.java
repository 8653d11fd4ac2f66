/*
 * Holds one TCP connection to the terminal. Every outgoing message is framed as NUM_SERVER;1;msg;
 * plus a carriage return, and each reply is read byte by byte up to a carriage return. open
 * performs the CMD_HELLO exchange, while close sends CMD_BYE without waiting for a reply.
 */
package com.pritadex.ifponto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

class VetronicContext
{
    String ip;
    int port;
    Socket sock=null;
    InputStream is=null;
    OutputStream os=null;

    public VetronicContext(String ip, String port)
    {
        this.ip = ip;
        // A non-numeric port throws NumberFormatException from the constructor.
        this.port = Integer.parseInt(port);
    }
    public void open() throws IOException, InterruptedException
    {
        sock = new Socket(ip, port);
        is = sock.getInputStream();
        os = sock.getOutputStream();
        sendRecv(Vetronic.CMD_HELLO);
    }
    public void close() throws IOException
    {
        send(Vetronic.CMD_BYE);
        is.close();
        os.close();
        sock.close();
    }
    public String recv() throws IOException, InterruptedException
    {
        String res = "";
        byte[] b;
        int idle = 0;
        
        while(true)
        {
            if(is.available()<1)
            {
                // idle is never reset when bytes arrive, so a reply gets at most about 100 polls
                // of 100 ms (roughly ten seconds) of waiting in total.
                if(++idle > 100) throw new IOException("Sem resposta do equipamento");
                Thread.sleep(100);
                continue;
            }
            b = new byte[1];
            is.read(b);
            if(b[0]=='\r')break;
            res += new String(b);
            if(!sock.isConnected())break;
        }
        return res;
    }
    public void send(String msg) throws IOException
    {
        String pack = String.format("%s;%d;%s;\r", Vetronic.NUM_SERVER, 1, msg);
        // Uses the platform default charset.
        byte[] out = pack.getBytes();
        os.write(out);
    }
    public String sendRecv(String msg) throws IOException, InterruptedException
    {
        send(msg);
        return(recv());
    }    
}
