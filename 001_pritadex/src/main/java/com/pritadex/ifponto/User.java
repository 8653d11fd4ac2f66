/*
 * Keeps a device's users in a singly linked list sorted by ascending RFID, where each node holds
 * the user's JSON object plus the rfid, id and nro values parsed from it. Lists are built from a
 * JSON array through getUserList and insert and changed with insert and remove; each of these
 * returns the head, which may be a new node, so callers must keep the returned value. save writes
 * the nodes one at a time to a Java serialization file and load rebuilds the chain from it; the
 * static lookups reload that file from the Device on every call. The other static methods turn a
 * JSON request string into a form-encoded POST sent to a URL built from the Device's WEBHOST,
 * WEBPORT and ONLINE settings.
 */
package com.pritadex.ifponto;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class User implements java.io.Serializable
{
    /**
     * Files written by save carry this value, so changing it makes load fail on files that already
     * exist.
     */
    private static final long serialVersionUID = 1L;
    // Next user in the list
    public User next = null;
    // User data
    public JSONObject json = null;
    /**
     * The list is kept sorted on this value, and insert drops any node whose value is 0.
     */
    public int rfid = 0; // Codigo da tag RFID
    public int id = 0; // id da pessoa
    public String nro = ""; // Numero da pessoa
    /**
     * Set when a node is built from JSON and, on the head only, each time save runs; load brings
     * back whatever value was written.
     */
    public Date dtupdate = null; // Data da ultima atualizacao

    /**
     * Leaves rfid at 0, id at 0, nro empty and json null, so getJSON puts null in the array for
     * such a node and getUserByKey cannot be used on it.
     */
    public User()
    {
        // Cria um user VAZIO
    }

    /**
     * Used by insert and by getUserList for the first node; it does not reject an rfid of 0, so
     * getUserList can produce a head with rfid 0.
     */
    private User(JSONObject json)
    {
        init(json);
        dtupdate = new java.util.Date();
    }

    private void init(JSONObject json)
    {
        this.json = json;
        next = null;
        // Any JSON type is accepted for nro because only its toString value is kept.
        if( json.containsKey("nro") )
            nro = json.get("nro").toString();
        // rfid and id share one try, so a bad rfid (not numeric, or outside int range) also leaves
        // id at 0 without parsing it; the error is only printed.
        try
        {
            if( json.containsKey("rfid") )
                rfid = Integer.parseInt(json.get("rfid").toString());
            if( json.containsKey("id") )
                id = Integer.parseInt(json.get("id").toString());
        }
        catch (NumberFormatException e)
        {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Call on the head and keep the result. Example with a list 10→30: inserting rfid 5 returns
     * the new node 5→10→30; inserting 20 stops with thisuser at 10 and nextuser at 30, links
     * 10→20→30 and returns 10; inserting 30 only updates the existing 30 node.
     */
    public User insert(JSONObject json)
    {
        int count = 0;
        // Insere um JSONObject na lista, em ordem de rfid
        User newuser = new User(json);

        // A JSON without a usable rfid is dropped silently and the list is left unchanged.
        if( newuser.rfid == 0 )
            return this;

        // INSERIR EM ORDEM NA LISTA (ordem crescente de RFID)
        // -----------------------------------------------------
        User thisuser = this;
        if( thisuser.rfid > newuser.rfid )
        {
            // Novo user passa a ser o PRIMEIRO
            newuser.next = thisuser;
            return newuser;
        }
        // The old head node is discarded here rather than updated, so its dtupdate and nro are
        // replaced with those of the new node.
        if( thisuser.rfid == newuser.rfid )
        {
            // Novo user substitui o PRIMEIRO
            newuser.next = thisuser.next;
            return newuser;
        }
        User Root = thisuser;
        User nextuser = thisuser.next;
        // Because the head was already checked, thisuser.rfid is always below newuser.rfid while
        // this loop runs.
        while( nextuser != null )
        {
            if( newuser.rfid > nextuser.rfid )
            {
                // Avanca para o proximo
                thisuser = nextuser;
                nextuser = nextuser.next;
                continue;
            }
            else if( thisuser.rfid == newuser.rfid )
            {
                thisuser.json = newuser.json; // MESMO USER
                thisuser.id = newuser.id;
            }
            else if( nextuser.rfid == newuser.rfid )
            {
                // For a matching RFID in the middle of the list, only json and id are copied; the
                // node's nro and dtupdate keep their old values.
                nextuser.json = newuser.json; // MESMO USER
                nextuser.id = newuser.id;
            }
            else // if( newuser.rfid < nextuser.rfid )
            {
                // Novo user passo a ser o PROXIMO
                thisuser.next = newuser;
                // E o proximo passa a ser o proximo dele
                newuser.next = nextuser;
            }
            // Any branch that does not advance ends the walk, so each call changes at most one
            // node.
            return Root; // Root NAO muda
        }
        // Entao newuser passa ser o ULTIMO (nextuser=null)
        thisuser.next = newuser;
        return Root;
    }

    /**
     * Relies on the list being sorted: a head RFID above the target means it cannot be in the
     * list. Removing the only node returns null, and removing a missing RFID returns the list
     * unchanged.
     */
    public User remove(int rfid)
    {
        int count = 0;
        User thisuser = this;
        // SE este == remover, o proximo passa a ser o PRIMEIRO
        if( thisuser.rfid > rfid )
            return this;
        else if( thisuser.rfid == rfid )
            return thisuser.next;
        User Root = thisuser;
        User nextuser = thisuser.next;
        // Only the first node with this RFID is unlinked; the list order means there should be
        // only one.
        while( nextuser != null )
        {
            if( nextuser.rfid == rfid )
            {
                // "Arranca" o nextuser da lista
                thisuser.next = nextuser.next;
                break;
            }
            // Avanca para o proximo
            thisuser = nextuser;
            nextuser = nextuser.next;
        }
        return Root; // Root NAO muda
    }

    // Quantidade de pessoas na lista
    public int size()
    {
        int count=0;
        User userRoot = this;
        while( userRoot != null )
        {
            userRoot = userRoot.next;
            count++;
        }
        return count;
    }

    /* SERIALIZACAO DA LISTA DE Users */

    // Grava novo arquivo serializado de users
    public void save(String filename) throws java.io.IOException
    {
        // An existing file with this name is overwritten and not appended to.
        FileOutputStream fileOut =
            new FileOutputStream(filename);
        ObjectOutputStream out =
                new ObjectOutputStream(fileOut);
        dtupdate = new java.util.Date();
        User next, thisUser = this;
        while( thisUser != null )
        {
            /*
             * Serializa um Uusario por vez
             * Sem a referencia aos proximos
             */
            next = thisUser.next;
            // If next were left set, writing the head would serialize the whole rest of the chain
            // inside that one object; clearing it keeps exactly one node per writeObject, and the
            // link is restored right after.
            thisUser.next = null; // Nao serializa o "NEXT"
            out.writeObject(thisUser);
            thisUser.next = next; // Volta a lista encadeada
            thisUser = next;
        }
        out.close();
        fileOut.close();
    }

    /**
     * Writes to the file name the Device reports, which is the same file that load(Device) reads.
     */
    public void save(Device dev) throws java.io.IOException
    {
        save(dev.getUsersFilename());
    }

    /**
     * Returns the JSON objects in list order, which is ascending RFID; a null json becomes a null
     * element.
     */
    public JSONArray getJSON()
    {
        JSONArray json = new JSONArray();
        User thisUser = this;
        while( thisUser != null )
        {
            json.add(thisUser.json);
            thisUser = thisUser.next;
        }
        return json;
    }

    // =============================================
    // CARREGA LISTA DE USUARIOS DO ARQUIVO SERIALIZADO
    // =============================================
    public static User
    load(String filename) throws ClassNotFoundException
    {
        /* -------------------------------------------------
         * Retorna uma nova lista
         */
        User head = null,
             Root = null;
        FileInputStream fileIn = null;
        ObjectInputStream in = null;

        // A missing or unreadable file, or a bad stream header, is printed and yields null, the
        // same result as an empty list.
        try
        {
            fileIn = new FileInputStream(filename);
            in = new ObjectInputStream(fileIn);
        }
        catch(java.io.IOException e)
        {
            System.err.println(e.getMessage());
            return null;
        }

        try
        {
            /* LE UM User E O LINKA
             * NA LISTA ENCADEADA (QUE PODE SER ZERO).
             */
            if((head = (User) in.readObject()) == null)
                Root = head;
            else
                Root = head;
            User next;
            // save never writes a null end marker, so the loop normally ends when EOFException is
            // thrown after the last node; a file with no nodes ends at the first read and returns
            // null.
            while( (next = (User) in.readObject()) != null )
            {
                // Encadeia o proximo User
                head.next = next;
                head = next;
            }
        }
        catch (java.io.EOFException e)
        {
            // deu eof
        }
        catch (java.io.IOException e)
        {
            System.err.println(e.getMessage());
        }
        // Other IO errors in mid-stream keep the nodes already read, and those are returned.
        try
        {
            in.close();
            fileIn.close();
        }
        catch (java.io.IOException e)
        {
            System.err.println(e.getMessage());
        }
        return Root;
    }

    public static User
    load(Device dev) throws ClassNotFoundException
    {
        return load(dev.getUsersFilename());
    }

    // Cria uma nova UserList a
    // partir de um JSONArray de usuarios
    public static User
    getUserList(JSONArray jsonlist)
    {
        // Entries are assumed to be JSONObject; any other element type makes the cast throw
        // ClassCastException. Example: rfids 30, 10, 20 give head 30, then 10→30, then 10→20→30.
        User userRoot = null;

        if( jsonlist == null )
            return null; // EMPTY USERLIST

        Iterator<?> i = jsonlist.iterator();
        while( i.hasNext() )
        {
            JSONObject jsonuser = (JSONObject) i.next();
            // Entries without an rfid key are skipped; entries whose rfid is 0 or cannot be parsed
            // are dropped by insert, except when such an entry is the first one kept.
            if( !jsonuser.containsKey("rfid") )
                continue; // USUARIO INVALIDO

            if( userRoot == null )
                userRoot = new User(jsonuser);
            else
                userRoot = userRoot.insert(jsonuser);
        }
        return userRoot;
    }

    /**
     * A linear search from this node that returns the first match or null; it does not use the
     * sort order to stop early.
     */
    public JSONObject
    getUserByRfid(int rfid)
    {
        JSONObject json = null;
        User userRoot = this;
        while( userRoot != null )
        {
            if( userRoot.rfid == rfid )
                return userRoot.json;
            userRoot = userRoot.next;
        }
        return json; // key "rfid" not found.
    }

    public JSONObject
    getUserByNro(String nro)
    {
        JSONObject json = null;
        User userRoot = this;
        while( userRoot != null )
        {
            // Nodes without an nro key hold an empty string, so searching for "" matches the first
            // such node.
            if( userRoot.nro.equals(nro) )
                return userRoot.json;
            userRoot = userRoot.next;
        }
        return json; // key "nro" not found.
    }

    /**
     * Reads the whole file again on each call; a load failure or an unknown RFID both return null.
     */
    public static JSONObject
    getUserByRfid(Device dev, int rfid)
    {
        User userRoot = null;
        JSONObject json = null;

        try
        {
            userRoot = User.load(dev);
            if( userRoot == null )
                return null;
            json = userRoot.getUserByRfid(rfid);
        }
        catch (ClassNotFoundException e)
        {
            dev.verboseWARN(e.getMessage());
        }
        return json; // key "rfid" not found.
    }

    /**
     * Nodes without the key are skipped.
     */
    public static JSONObject
    getUserByKey(Device dev, String key, Object value)
    {
        User userRoot = null;
        JSONObject json = null;

        try
        {
            userRoot = User.load(dev);
            if( userRoot == null )
                return null;
        }
        catch (ClassNotFoundException e)
        {
            dev.verboseWARN(e.getMessage());
            return null;
        }

        while( userRoot != null )
        {
            json = userRoot.json;

            if( ! json.containsKey(key) )
            {
                userRoot = userRoot.next;
                continue;
            }

            // Only String and Long values can match, and only against a stored value of the same
            // class; json-simple parses integers as Long, so an Integer argument never matches
            // anything.
            if( value instanceof String )
            {
                if( json.get(key) instanceof String
                        && value.equals(json.get(key)))
                    return json;
            }
            else if( value instanceof Long )
            {
                if( json.get(key) instanceof Long
                        && value.equals(json.get(key)))
                    return json;
            }

            userRoot = userRoot.next;
        }
        return null;
    }

    public static String
    httpOnline(Device dev, String u, String json)
        throws IOException
    {
        // The caller passes a body that is already form-encoded; no Content-Type header is set.
        URL url = new URL(u);
        HttpURLConnection con =
            (HttpURLConnection) url.openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("User-Agent","pritaDex SIIN");
        con.setDoOutput(true);
        DataOutputStream wr =
            new DataOutputStream(con.getOutputStream());
        // writeBytes sends only the low byte of each char, so the body must be ASCII, which is why
        // the caller URL-encodes datahora.
        wr.writeBytes(json);
        wr.flush();
        wr.close();

        dev.verboseDEBUG(
            "ONLINE \'" + json + "\'.");

        // Any status other than 200, including other 2xx codes, is logged and gives null;
        // connection errors throw IOException to the caller.
        int responseCode = con.getResponseCode();
        if( responseCode != 200 )
        {
            dev.verboseERROR(
                "Falha ao tentar acessar: " + u +
                " ("+ responseCode + ")");
            con.disconnect();
            return null;
        }
        json = getHTTPResponse(dev, con);
        con.disconnect();
        return json;
    }

    /**
     * Decodes the body with the platform default charset.
     */
    private static String
    getHTTPResponse(Device dev, HttpURLConnection con)
        throws IOException
    {
        BufferedReader in =
            new BufferedReader(
                new InputStreamReader(
                    con.getInputStream()));
        String inputLine;
        StringBuffer response = new StringBuffer();

        // readLine strips line ends, so each line is rejoined with "\n"; the result always ends
        // with a newline when the body is not empty.
        while ((inputLine = in.readLine()) != null)
            response.append(inputLine).append("\n");
        in.close();
        return response.toString();
    }

    public static String
    getOnlineUrl(Device dev)
    {
        String webport = "http://";
        String weburl="";

        try
        {
            if( dev.config.get("WEBPORT").toString().equals("443") )
                webport = "https://";
            weburl =
                webport + // https para port=443
                dev.config.get("WEBHOST").toString() + ":" +
                dev.config.get("WEBPORT").toString() + "/" +
                dev.config.get("ONLINE").toString();
            return weburl;
        }
        catch( Exception e )
        {
            dev.verboseERROR(e.getMessage());
            // A missing key makes get return null and toString throw; that is caught here, and
            // null is returned.
            dev.verboseERROR(
                "Falha ao tentar montar URL ONLINE.");
            return null;
        }
    }

    public static String
    getUserOnline(Device dev, String req)
    {
        SimpleDateFormat sdf =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        java.util.Date date = new java.util.Date();
        String cartao="0";
        String sentido="I";
        String canal="0";
        String datahora=null;
        String post=null;

        try
        {
            // Each field present must be a JSON string, because the casts below would throw
            // ClassCastException, which is not caught here.
            JSONObject json=(JSONObject) new JSONParser().parse(req);
            if( json.containsKey("cartao") )
                cartao = (String) json.get("cartao");
            if( json.containsKey("sentido") )
                sentido = (String) json.get("sentido");
            if( json.containsKey("canal") )
                canal = (String) json.get("canal");
            if( json.containsKey("datahora") )
                datahora = (String) json.get("datahora");

            // Only datahora is URL-encoded, since it contains a space and colons; the other fields
            // go into the body as given. Without datahora, the current local time in the same
            // pattern is used.
            if( datahora != null )
                datahora = java.net.URLEncoder.encode(datahora,"UTF-8");
            else
                datahora = java.net.URLEncoder.encode(sdf.format(date),"UTF-8");

            // The reader number comes from the Device and not from the request.
            post = "sentido="+sentido+"&nro_leitor="+dev.getNro()+
                   "&cartao="+cartao+"&canal="+canal+
                   "&datahora="+datahora;

            return httpOnline(dev, getOnlineUrl(dev), post);
        }
        catch (ParseException e)
        {
            dev.verboseERROR("req: -->"+req+"<--");
            dev.verboseERROR(e.getMessage());
            return null;
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            dev.verboseERROR(e.getMessage());
            return null;
        }
        catch (IOException e)
        {
            dev.verboseERROR(e.getMessage());
            return null;
        }
    }

    public static String
    turnConfirmation(Device dev, String req)
    {
        // Fields missing from the request are sent as "0", and sentido as "I".
        String cod_cartao="0";
        String cod_pessoa="0";
        String cod_acesso="0";
        String sentido="I";
        String post=null;

        try
        {
            /*
             * {"sentido":"I","cod_cartao":"0000000000","cod_pessoa":"0","cod_acesso":"0"}
             */
            JSONObject json=(JSONObject) new JSONParser().parse(req);
            if( json.containsKey("sentido") )
                sentido = (String) json.get("sentido");
            if( json.containsKey("cod_cartao") )
                cod_cartao = (String) json.get("cod_cartao");
            if( json.containsKey("cod_pessoa") )
                cod_pessoa = (String) json.get("cod_pessoa");
            if( json.containsKey("cod_acesso") )
                cod_acesso = (String) json.get("cod_acesso");

            // The request field cod_acesso goes out under the name access_code, and no value is
            // URL-encoded.
            post = "sentido="+sentido+
                   "&cod_cartao="+cod_cartao+"&cod_pessoa="+cod_pessoa+
                   "&access_code="+cod_acesso;

            return httpOnline(dev, getOnlineUrl(dev), post);
        }
        catch (ParseException e)
        {
            dev.verboseERROR("req: -->"+req+"<--");
            dev.verboseERROR(e.getMessage());
            return null;
        }
        catch (IOException e)
        {
            dev.verboseERROR(e.getMessage());
            return null;
        }
    }

    /* ----------------
     * M A I N
     * ----------------
     */
    public final static void main(String[] args)
        throws java.io.IOException,
        ParseException,
        ClassNotFoundException
    {
        JSONParser parser=new JSONParser();
        FileReader in=null;
        /* Uso:
         *   > java User <USERS.JSON>
         */
        if( args.length < 1 )
        {
            System.err.println("Uso:\n\tshell$ java "+
            "-classpath .:json-simple-1.1.jar " +
            new User().getClass().getName() + " <FILE>\n");
            System.exit(1);
        }
        User root;
        // A .json argument is parsed as an array of users, and the list built from it is also
        // written to users.ser in the working directory; any other argument is read as a
        // serialized file made by save.
        if( args[0].endsWith(".json") )
        {
            in = new FileReader(args[0]);
            // JSONArray de JSONObject
            JSONArray jsonUsers =
                    (JSONArray) parser.parse(in);
            in.close();

            // Carrega UserList com a API JSON
            root = User.getUserList(jsonUsers);
            // Salva o obj java
            String filename="users.ser";
            root.save(filename);
        }
        else
            root = User.load(args[0]);

        // Lista apenas RFID/Nome de usuario.
        User next = root;
        while( next != null )
        {
            // Only users whose JSON has a nome key are printed, as "rfid - nome" in ascending RFID
            // order.
            if( next.json.containsKey("nome") )
            {
                System.out.println(
                    next.rfid +" - "+ next.json.get("nome").toString());
            }
            next = next.next;
        }

        // The count includes every node, including those skipped in the listing because they have
        // no nome.
        System.out.println("Qty: " + root.size());
    }
}
