/*
 * Backs a reader with native code. The constructor creates a native handle from the JSON config,
 * and each device operation calls a native function with that handle, exchanging JSON text that
 * string2json parses back. A reply that is null or fails to parse becomes null, which callers
 * treat as no data or failure. The handle is freed in finalize, so it lives until garbage
 * collection.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.IfaceJSONIter;
import com.pritadex.utils.Util;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class NativeDevice extends Device
{
    public NativeDevice( JSONObject jobj )
    {
        super( jobj );

        try {
            // On a link failure only a fatal message is logged and the object is still built. The
            // id is model|nro, for example idclass|3.
            nativeptr = deviceNewC( jobj.toString() );
            if (config.containsKey("modelo"))
                setId(config.get("modelo").toString()+"|"+getNro());
        } catch( UnsatisfiedLinkError e ){
            verboseFATAL("Falha ao tentar carregar '.so' ou '.dll'.");
        }
    }
    public void finalize()
    {
        deviceFreeC( nativeptr );
    }

    // ************************************************
    // ***************** H E L P E R S ****************
    // ************************************************
    protected Object string2json( String data )
    {
        if( data == null ) return null;

        JSONParser parser = new JSONParser();
        Object obj = null;
        try{
            obj = parser.parse( data );
        } catch ( org.json.simple.parser.ParseException e ){
            verboseERROR("Falha ao tentar converter JSON: '"+data+"'");
        }
        return obj;
    }

    @SuppressWarnings("unchecked")
    private int insertArray( JSONArray request, JSONArray result_pre, JSONArray result_a )
    {
        int s;
        JSONObject j;

        if( result_pre == null )
            return -1;

        s=0;
        Iterator it = result_pre.iterator();
        while( it.hasNext() ){
            j = (JSONObject) it.next();
            result_a.add( j );
            s++;
        }

        fillResult( request, result_a );

        return s;
    }

    @SuppressWarnings("unchecked")
    public void getInfo( JSONObject jobj )
    {
        // Keys from the native reply overwrite same-named keys in jobj; a null or unparsable reply
        // leaves jobj unchanged.
        JSONObject j = (JSONObject) string2json( getInfoC(
            nativeptr,
            -1 ) );
        if( j == null ) return;
        for( Object key : j.keySet() )
            jobj.put( key, j.get(key) );
    }

    public Date getTime()
    {
        Date d = new Date();
        long tempo = getTimeC(
            nativeptr,
            -1 );
        // The native value is seconds since the epoch, with 0 meaning no answer; 1000 becomes
        // 1000000 milliseconds.
        if( tempo == 0 ) return null;
        d.setTime( tempo*1000 );
        return d;
    }

    public boolean setTime( int offset )
    {
        // The native result is not checked, so success is always reported.
        setTimeC( nativeptr, offset );
        return true;
    }
    public int sendUsers( JSONArray jarr_send, JSONArray jarr_return )
    {
        return insertArray( jarr_send, (JSONArray) string2json(
            sendUsersC(
                nativeptr,
                jarr_send.toString() ) ), jarr_return );
    }

    /**
     * Asks for events after the last NSR, appends each to result_jarr through the callback, and
     * returns the highest numeric nsr seen. A non-numeric nsr counts as 0. If the highest is below
     * getNsr(), such as when no event carries an nsr, 0 is returned.
     */
    public int getEvents( JSONArray result_jarr )
    {
        IfaceJSONIter ifacerun = new IfaceJSONIter(){
            public int perform( JSONObject jdata, Object[] arg, int[] ret )
            {
                JSONArray jarr = (JSONArray) arg[0];
                jarr.add(jdata);
                String nsr = "";
                int i = 0;
                if(jdata.containsKey("nsr"))
                {
                    nsr = jdata.get("nsr").toString();
                    try{
                       i = Integer.parseInt(nsr);
                    } catch(NumberFormatException e) {
                       verboseERROR("NSR corrompido.");
                    }

                    if(i > ret[0]) ret[0] = i;
                }
                return 0;
            }
        };

        JSONArray full_jarr = (JSONArray) string2json(getEventsC(
            nativeptr, getNsr()+1));
        if( full_jarr == null )
        {
            verboseERROR("Falha comunicacao.");
            return -1;
        }
        int[] nsr = new int[1];
        nsr[0] = 0;
        Util.jsonIter( full_jarr, ifacerun, new Object[]{ result_jarr }, nsr );

        if( nsr[0] < getNsr()) nsr[0] = 0;
        return nsr[0];
    }
    public int sendBio( JSONArray jarr_send, JSONArray result_jarr )
    {
        return insertArray( jarr_send, (JSONArray) string2json(
            sendBioC(
                nativeptr,
                jarr_send.toString() ) ), result_jarr );
    }

    @SuppressWarnings("unchecked")
    public JSONArray getUsers()
    {
        return  (JSONArray) string2json(getUsersC(nativeptr));
    }

    @SuppressWarnings("unchecked")
    public int getBio( JSONArray result_jarr )
    {
        // Matches are appended after the request entries already in result_jarr. The count added
        // is returned, and a failed reply also returns 0.
        JSONArray jarr = (JSONArray) string2json( getBioC(
            nativeptr,
            result_jarr.toString() ) );
        if( jarr == null ) return 0;
        Iterator it = jarr.iterator();
        JSONObject jobj;
        int s=0;
        while( it.hasNext() )
        {
            jobj = (JSONObject) it.next();
            // Mantem apenas os registros que trazem templates
            if( !jobj.containsKey("templates") )
                continue;
            result_jarr.add( jobj );
            s++;
        }

        return s;
    }

    protected int getEndIterDelay()
    {
        return getEndIterDelayC(nativeptr);
    }

    /**
     * The casts throw ClassCastException unless the streams are file streams; otherwise the answer
     * is 0.
     */
    public static int getDescriptor( OutputStream os ) throws IOException
    {
        return getDescriptor( ((FileOutputStream) os).getFD() );
    }
    public static int getDescriptor( InputStream is ) throws IOException
    {
        return getDescriptor( ((FileInputStream) is).getFD() );
    }
    // Descritor numerico nao disponivel: retorna sempre 0.
    public static int getDescriptor( FileDescriptor fd )
    {
        return 0;
    }
}
