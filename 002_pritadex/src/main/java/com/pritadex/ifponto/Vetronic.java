/*
 * Drives a Vetronic terminal over VetronicContext. Each operation opens its own connection (which
 * sends CMD_HELLO), exchanges semicolon-separated text commands, and closes it with CMD_BYE.
 * Failures are reported through sendMessage and returned as null, false, negative numbers or
 * IFPONTO_config codes. updateUser, getTime, setTime and getEvents talk to the device. getInfo and
 * getUsers only open and close a connection, and the delete and bio methods return 0 without
 * contacting it.
 */
package com.pritadex.ifponto;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Vetronic extends DeviceExtended<VetronicContext>
{
    public static final String NUM_SERVER = "99";    
    public static final String CMD_HELLO = "1";    
    public static final String CMD_FORMAT_ALL = "49";    
    public static final String CMD_BYE = "50";    
    public static final String CMD_QTY_OFF_UNREAD = "11;1";
    public static final String CMD_QTY_OFF_ALL = "11;4";
    public static final String CMD_GET_OFF_UNREAD = "12;1";
    public static final String CMD_GET_OFF_ALL = "12;4";
    public static final String CMD_SET_DATE = "14";
    public static final String CMD_GET_DATE = "15";
    public static final String CMD_RECV_CONFIG = "4";
    public static final String CMD_SEND_CONFIG = "3";
    public static final String CMD_SEND_ID_TAB = "7"; 
    public static final String CMD_SEND_TIME_TAB = "8";          
    public static final String CMD_SEND_MSG_TAB = "9";    
    public static final String CMD_SEND_SIGN_TAB = "10";    
    
    public Vetronic(JSONObject c)
    {
        super(c);
    }
    @Override
    public VetronicContext openContext()
    {
        // Returns null on any connection or handshake failure, and callers check for that before
        // using the context.
        VetronicContext ctx=null;
        try{ctx = new VetronicContext(ip, port);ctx.open();}
        catch(IOException ioe){sendMessage(ERROR, ioe.getMessage());ctx=null;}
        catch(InterruptedException ie){sendMessage(ERROR, ie.getMessage());ctx=null;}
        return ctx;
    }
    @Override
    public void closeContext(VetronicContext ctx)
    {
        try{ctx.close();}
        catch(IOException ioe){sendMessage(ERROR, ioe.getMessage());}
    }
    @Override
    public int updateUser(VetronicContext ctx, JSONObject user)
    {
        String cracha = user.get("cracha").toString();
        // Only the badge (cracha) value varies; every other field of the CMD_SEND_ID_TAB record is
        // fixed text.
        String pack = String.format("%s;%d;%s;0;0;0;0;0;0;0;0;0;0;0;0;0;1/1/5;0;1/1/5;0;0;0;1/1;0;1/1;1", CMD_SEND_ID_TAB, 0, cracha);
        
        try{ctx.sendRecv(pack);}
        catch(IOException ioe){return IFPONTO_config.valueOf("ERRO_COMUNICACAO").codigo;}
        catch(InterruptedException ioe){return IFPONTO_config.valueOf("ERRO_INTERNO").codigo;}
        return 0;
    }    
    @Override
    public int deleteUser(VetronicContext ctx, JSONObject user)
    {
        return 0;
    }
    @Override
    public int sendUserBio(VetronicContext ctx, JSONObject user)
    {
        return 0;
    }
    @Override
    public int deleteUserBio(VetronicContext ctx, JSONObject user)
    {
        return 0;
    }
    @Override
    public int getUserBio(VetronicContext ctx, JSONObject user)
    {
        return 0;
    }
    @Override
    public void getInfo(JSONObject config)
    {
        try
        {
            VetronicContext ctx = openContext();
            if(ctx!=null)ctx.close();
        }
        catch(IOException ioe){}
    }
    @Override
    public Date getTime()
    {
        Date dt = null;
        SimpleDateFormat sdf;
        try
        {
            VetronicContext ctx = openContext();
            if(ctx==null)return null;
            String res = ctx.sendRecv(CMD_GET_DATE);
            String tk[] = res.split(";");
            sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
            // The device reply is split on ';' and the timestamp is field 3, in dd/MM/yy HH:mm:ss;
            // a shorter reply is reported and yields null while still closing the connection.
            if(tk.length > 3)dt = sdf.parse(tk[3]);
            else sendMessage(ERROR, "getTime - resposta invalida: "+res);
            ctx.close();
        }
        catch(IOException ioe){sendMessage(ERROR, ioe.getMessage());return null;}
        catch(InterruptedException ie){return null;}
        catch(ParseException pe){sendMessage(ERROR, pe.getMessage());return null;}
        return dt;        
    }
    @Override
    public boolean setTime(int diff)
    {
        Date ref = new Date();
        long unix = ref.getTime();
        SimpleDateFormat sdt = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
        
        // diff is in hours, e.g. diff = -3 subtracts 10,800,000 ms from the local clock before
        // formatting it for CMD_SET_DATE; the device reply is ignored.
        unix += (diff * 3600 * 1000L);
        ref.setTime(unix);
        try
        {
            VetronicContext ctx = openContext();
            if(ctx==null)return false;
            String msg = CMD_SET_DATE+";"+sdt.format(ref);
            ctx.sendRecv(msg);
            ctx.close();
            return true;
        }
        catch(IOException ioe){sendMessage(ERROR, ioe.getMessage());return false;}
        catch(InterruptedException ie){return false;}
    }
    @Override
    public JSONArray getUsers()
    {
        // Never filled in, so this method always returns null.
        JSONArray users = null;
        
        try
        {
            VetronicContext ctx = openContext();
            if(ctx!=null)ctx.close();                
        }

        catch(IOException ioe){sendMessage(ERROR, ioe.getMessage());return null;}
        return users;
    }
    @Override
    public int getEvents(JSONArray offs)
    {
        int qty = 0;
        String res, tk[], line, datahora;
 
        try
        {        
            VetronicContext ctx = openContext();
            if(ctx==null)return -1;
            res = ctx.sendRecv(CMD_QTY_OFF_UNREAD);
            tk = res.split(";");
            // Field 4 of the count reply holds the unread total; a short reply gives -1, which
            // skips collection.
            if(tk.length>4) qty = Integer.parseInt(tk[4]);
            else qty = -1;
            if(qty>0)
            {
                while(true)
                {
                    line = ctx.sendRecv(CMD_GET_OFF_UNREAD);
                    tk = line.split(";");
                    // Records are fetched one at a time until a reply has under five fields or
                    // field 4 equals 2; a record with fewer than 11 fields stops collection with a
                    // warning.
                    if(tk.length < 5 ||  Integer.parseInt(tk[4])==2) break;
                    if(tk.length < 11)
                    {
                        sendMessage(WARN, "Falha na coleta..."+"\n");
                        break;
                    }
                    JSONObject evt = new JSONObject();
                    offs.add(evt);
                    evt.put("nro_cartao", Integer.parseInt(tk[5]));
                    evt.put("canal", tk[9]);
                    evt.put("sentido", tk[10]);
                    // Assumes field 6 is dd?MM?yy with single-character separators and field 7 is
                    // HH:mm, giving "20yy-MM-dd HH:mm:00".
                    datahora = String.format("20%c%c-%c%c-%c%c %s:00", tk[6].charAt(6),tk[6].charAt(7), tk[6].charAt(3),tk[6].charAt(4), tk[6].charAt(0),tk[6].charAt(1), tk[7]);
                    evt.put("datahora", datahora);
                }
            }                            
            ctx.close();
        }
        catch(IOException ioe){sendMessage(ERROR, ioe.getMessage());return -1;}
        catch(InterruptedException ie){return -2;}
        return offs.isEmpty() ? 0 : Math.max(currentNSR, 1) + offs.size();
    }    
}
