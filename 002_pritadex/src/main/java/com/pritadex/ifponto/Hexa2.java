/*
 * Drives a network time clock through a framed request and response protocol. init connects, sends
 * "RA" to fetch two values that feed an RSA encoding, and logs in with "EA". The login carries a
 * freshly generated AES key, which is stored in the aes field and used by every later send_recv
 * call that asks for encryption. The query methods getInfo, getTime, setTime, getEvents, getUsers
 * and getBioList each open, use and close their own connection. The user and biometric methods
 * take a context obtained from openContext, and the caller closes it with closeContext.
 */
package com.pritadex.ifponto;

import com.henry.hexa.Auth;
import com.henry.hexa.MessageManager;
import com.henry.hexa.MessagePack;
import com.pritadex.utils.IfaceJSONIter;
import com.pritadex.utils.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Hexa2 extends DeviceExtended<HenryContext> {

    /**
     * Size in bytes of one biometric template; getUserBio slices "RD" responses into blocks of
     * exactly this length.
     */
    public static final int SUPREMA_BIO_LEN = 384;
    /**
     * Upper bound on how many records one "RR" request in getEvents asks for.
     */
    public static final int QTD_EVENTS = 10;
    /**
     * Session key produced by the most recent successful login on this instance. send_recv uses it
     * whenever with_aes is true, so encrypted calls only work after init has set it.
     */
    private String aes = "";


    /**
     * When "porta" is absent, 3000 is written back into the config map, and the inherited port
     * field then holds its trimmed string form.
     */
    public Hexa2(JSONObject config) {
        super(config);

        if (!config.containsKey("porta"))
            config.put("porta", 3000);
        port = config.get("porta").toString().trim();
    }
    
    
    /**
     * Shorthand for a command with no payload: the empty string becomes an empty byte array in the
     * byte overload.
     */
    protected MessagePack send_recv(HenryContext conn, String cmd, int timeout, boolean with_aes, int []err)
    {
        return send_recv(conn, cmd, "" ,timeout, with_aes, err);
    }
    
    protected MessagePack send_recv(HenryContext conn, String cmd, String data, int timeout, boolean with_aes, int []err)
    {
        return send_recv(conn, cmd, data.getBytes(), timeout, with_aes, err);
    }
    
    /**
     * Writes one request and waits for a reply frame. It returns the parsed pack, or null when
     * nothing parsable arrives, sending fails or an exception other than NumberFormatException
     * occurs. errout[0] receives the device's numeric error code; it stays 1001 when no code could
     * be read, including when the code text is not a number.
     */
    protected MessagePack send_recv(HenryContext conn, String cmd, byte[] data, int timeout, boolean with_aes, int []errout)
    {
        MessagePack pack = null;
        String code = "";
        byte bdata[][] = new byte[1][];

        // Drops bytes left over from an earlier exchange so they are not read as the start of this
        // reply.
        if (conn.availableData() > 0) {
            byte trash[] = conn.receiveData(conn.availableData());
            verboseDEBUG("Hexa ===> pritaDex (lixo)", trash);
        }

        errout[0] = 1001;
        if (with_aes)
        {
            code = aes;
        }

        // bdata[0] receives the unencrypted form of the request, which is logged only when a key
        // is in use.
        byte[] req = MessageManager.loadHeader(conn.next(), cmd.getBytes(), data, code, bdata);
        if (!code.equals("")) {
            verboseDEBUG("pritaDex ===> Hexa (aberto)", bdata[0]);
        }
        boolean has_sent = conn.sendData( req);
        if (!has_sent) {
            verboseERROR("Falha ao tentar enviar pack.");
            return null;
        }

        byte[] result = new byte[0];
        int pack_len = -1;
        long now;
        // Times are in whole seconds. start is reset each time data arrives, so timeout limits
        // idle time between chunks rather than the length of the whole exchange.
        long start = (new Date().getTime()) / 1000;
        try {
            while (true) {
                now = (new Date().getTime()) / 1000;
                if (now - start > timeout) {
                    return pack;
                } else if (pack != null && now - start > 2) {
                    return pack;
                }

                if (conn.availableData() < 1) {
                    Thread.sleep(100);
                    continue;
                }
                start = (new Date().getTime()) / 1000;
                byte chunk[] = conn.receiveData(conn.availableData());
                if (chunk == null) {
                    continue;
                }

                result = Util.concatArrays(result, chunk);
                if (pack_len < 0) {
                    if (result.length < 3) {
                        continue;
                    }
                    // The frame length is little-endian in bytes 1 and 2 and counts the bytes
                    // after the three-byte header. For example, bytes 0x10 and 0x01 give 16 + 256
                    // = 272, so reading continues until result holds 275 bytes.
                    pack_len = 1 * (result[1] & 0xFF);
                    pack_len += 256 * (result[2] & 0xFF);
                }

                if (result.length - 3 < pack_len) {
                    verboseDEBUG((result.length - 3) + " / " + pack_len);
                    continue;
                }

                pack = MessageManager.loadObject(result, code, bdata);

                if (pack == null) {
                    return pack;
                }

                if (!code.equals("")) {
                    verboseDEBUG("Hexa ===> pritaDex (aberto)", bdata[0]);
                }

                String err = pack.getErro();
                if (err == null) {
                    continue;
                }
                // For "EU" the error code is taken from characters 12 and 13 of the decrypted
                // reply instead of the pack's own error field.
                if (cmd.equals("EU") && bdata[0] != null && bdata[0].length > 13)
                {
                    char []e = new char[2];
                    e[0] = (char) bdata[0][12];
                    e[1] = (char) bdata[0][13];
                    err = new String(e);
                }

                err = err.trim();
                if (err.length() == 0) {
                    continue;
                }
                // A non-numeric code throws here, leaving errout[0] at 1001; the catch below then
                // falls through to return the already parsed pack.
                errout[0] = Integer.parseInt(err);

                return pack;
            }
        } catch (NumberFormatException ignored) {
        } catch (Exception e) {
            verboseFATAL("Exception: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
        return pack;
    }

    /**
     * Makes one connect-and-login attempt and returns a ready connection or null. Every failure
     * path after the connection opens disconnects first; a failed "EA" exchange also writes a
     * failure text under "msg" in config.
     */
    private HenryContext init_in() throws InterruptedException{
        HenryContext conn = new HenryContext();

        int timeout = 2000;
        boolean has_conn = conn.connect(ip, Integer.parseInt(port), timeout);
        if (!has_conn) {
            verboseERROR("Falha ao tentar conectar...");
            return null;
        }

        int []err = new int[1];
        // "RA" goes out unencrypted because no session key exists yet. Its data must split on ']'
        // into at least two parts, and the first two are passed to Auth.encodeRSA below.
        MessagePack pack = send_recv(conn, "RA", "00", 30, false, err);
        if (pack == null || pack.getData().length() < 1) {
            conn.disconnect();
            return null;
        }

        Thread.sleep(1000);

        String data = pack.getData();
        String[] mod_and_exp = String.valueOf(data).split("\\]");
        if (mod_and_exp.length < 2) {
            conn.disconnect();
            return null;
        }

        // The key is stored before the login is confirmed, so a failed attempt still replaces the
        // previous key.
        aes = Auth.generateAESKey();

        // Plain login text takes the form "1]user]pass]key" and is RSA-encoded before it is sent.
        String login = "1]" + config.get("user") + "]" + config.get("pass") + "]" + aes;
        verboseDEBUG("Login: " + config.get("user"));

        String login_encoded = Auth.encodeRSA(mod_and_exp[0], mod_and_exp[1], login);
        conn.reset();

        pack = send_recv(conn, "EA", login_encoded, 30, false, err);
        if (pack == null) {
            verboseWARN(IFPONTO_config.valueOf("ERRO_COMUNICACAO").msg);
            config.put("msg", "Falha conexao");
            conn.disconnect();
            return null;
        }

        // Any non-zero device code, including the 1001 default when no code was read, counts as a
        // rejected user or password.
        if (err[0] != 0) {
            verboseWARN(IFPONTO_config.valueOf("ERRO_LOGIN_SENHA").msg);
            config.put("msg", "Falha login/senha");
            conn.disconnect();
            return null;
        }
        verboseDEBUG("Login confirmado.");

        conn.reset();
        
        return conn;
    }

    /**
     * Tries init_in up to three times, sleeping 10 seconds after each failure (including the last)
     * and 2 seconds after a success before returning the connection. An interrupt during any sleep
     * ends the attempts with null.
     */
    protected HenryContext init() {
        int tries = 3;

        try
        {
            for (int i = 0; i < tries; i++)
            {
                HenryContext  conn = init_in();
                if (conn != null) {
                    Thread.sleep(2000);
                    return conn;
                }
                Thread.sleep(10000);
            }
            return null;
        }
        catch (InterruptedException ie)
        {
            verboseFATAL(ie.getMessage());
            return null;
        }
    }


    protected void terminate(HenryContext conn) {
        conn.disconnect();
    }

    /**
     * Builds the user record text and sets ret[0] to 0 on success, or to the missing-parameter
     * code while returning null. The identifier is the formatted "cpf" for the model string
     * checked below when that key is present, otherwise "pis". A non-numeric "verificar_biometria"
     * throws NumberFormatException to the caller.
     */
    public String buildUser(JSONObject juser, int []ret) throws NumberFormatException {
        String mask = "%s[%s[%d";
        String data = null;
        String nome = "";
        String cracha = "";
        int verbio = 0;
        String pis;

        if (modelo.equalsIgnoreCase("Henry671") && juser.containsKey("cpf")) {
            pis = (Util.formatCpf(juser.get("cpf").toString())) + "";
        } else if (juser.containsKey("pis")) {
            pis = juser.get("pis").toString();
        } else {
            ret[0] = IFPONTO_config.valueOf("FALTA_PARAMETRO").codigo;
            return null;
        }

        if (juser.containsKey("verificar_biometria")) {
            verbio = Integer.parseInt(juser.get("verificar_biometria").toString());
        }

        if (juser.containsKey("nome")) {
            nome = juser.get("nome").toString();
        }

        if (juser.containsKey("cracha")) {
            cracha = juser.get("cracha").toString();
        }

        // Example: identifier "123", name "X" and check flag 1 give "123[X[1"; the card section is
        // appended after this.
        data = String.format(mask, pis, nome, verbio);

        IfaceJSONIter iter = new IfaceJSONIter() {

            @Override
            public int perform(JSONObject cart, Object[] pars, int[] c) {
                // Once two card numbers are collected the callback returns 1 and records nothing
                // more, so at most two cards are sent. Cards whose "ativo" is "0" are left out.
                if (c[0] >= 2) {
                    return 1;
                }

                if (cart.containsKey("ativo") && cart.get("ativo").toString().equals("0")) {
                    return 0;
                }

                String rs[] = (String[]) pars[0];
                rs[c[0]] = cart.get("nro").toString();
                c[0]++;
                return 0;
            }
        };

        String refs[];
        int count[] = {0};
        if (juser.containsKey("nro_cartao")) {
            JSONArray nros = (JSONArray) juser.get("nro_cartao");
            refs = new String[nros.size()];
            Util.jsonIter(nros, iter, new Object[]{refs}, count);
        } else {
            // Without a "nro_cartao" array the badge value (possibly the empty string) is sent as
            // the single card.
            refs = new String[]{cracha};
            count[0] = 1;
        }

        // Cards are appended as "[count[first}second", for example "[2[111}222"; when every listed
        // card is inactive or the array is empty the section is "[0[".
        if (count[0] > 0) {
            data += "[" + count[0] + "[" + refs[0];
            for (int i = 1; i < count[0]; i++) {
                data += "}" + refs[i];
            }
        } else {
            data += "[0[";
        }

        ret[0] = 0;
        return data;
    }

    /**
     * Sends an "EU" user command with op as the operation letter: "I" from updateUser and "E" from
     * deleteUser. Returns 0 after a 2-second pause, or a code for bad input, no reply, or a
     * non-zero device error.
     */
    public int updateUser(HenryContext conn, JSONObject juser, String op) {
        String query = "1+" + op + "[";
        int []ret = {0};

        String data = null;

        try {
            data = buildUser(juser, ret);
        } catch (NumberFormatException e) {
            data = null;
            ret[0] = IFPONTO_config.valueOf("PARAMETRO_INVALIDO").codigo;
        }

        if (data == null) {
            return ret[0];
        }

        query += data;

        int []err = new int[1];
        MessagePack pack = send_recv(conn, "EU", query, 5, true, err);
        if (pack == null) {
            return (IFPONTO_config.valueOf("ERRO_COMUNICACAO").codigo);
        }

        if (err[0] != 0) {
            return (IFPONTO_config.valueOf("ERRO_INSERT").codigo);
        }

        try
        {
            Thread.sleep(2000);
            return 0;
        }
        catch (InterruptedException ie)
        {
            return IFPONTO_config.valueOf("ERRO_INTERNO").codigo;
        }
    }

    /**
     * Uploads templates one per "ED" request after a 2-second pause, and stops at the first
     * failure. r starts as the insert error, so an empty temps array also returns that code rather
     * than 0.
     */
    protected int sendSuprema(HenryContext conn, String id, byte[][] temps)
    {
        try
        {
            Thread.sleep(2000);
        }
        catch (InterruptedException ie)
        {
            return IFPONTO_config.valueOf("ERRO_INTERNO").codigo;
        }

        int r = IFPONTO_config.valueOf("ERRO_INSERT_BIO").codigo;
        for (int i = 0; i < temps.length; i++) {
            // For id "7" and index 0 the payload is the bytes of "D]7}1}0{" followed directly by
            // the raw template bytes.
            byte buf[] = ("D]" + id + "}").getBytes();
            byte query[] = Util.concatArrays(buf, ("1}" + i + "{").getBytes(), temps[i]);
            int []err = new int[1];
            MessagePack pack = send_recv(conn, "ED", query, 5, true, err);

            if (pack == null) {
                r = IFPONTO_config.valueOf("ERRO_COMUNICACAO").codigo;
                break;
            }

            if (err[0] != 0) {
                verboseERROR("Erro ao tentar inserir biometria: " + err[0] + ")");
                r = IFPONTO_config.valueOf("ERRO_INSERT_BIO").codigo;
                break;
            }
            r = 0;
        }
        return r;
    }
    
    @Override
    protected int getEndIterDelay()
    {
        return 10;
    }
    
    @Override
    public void getInfo(JSONObject conf) {

        // Besides "MODELO", these keys are requested in one "RC" command, joined as
        // "MODELO]TAM_BOB]LEITOR_CARTAO]...".
        String[] fields = {"TAM_BOB", "LEITOR_CARTAO", "LEITOR_BIOMETRIA", "ID_SOFTWARE", "VERSAO_PRODUTO", "VERSAO_MEM", "VERSAO_PROTOCOLO", "DNS", "GATEWAY", "NR_REP", "SERVER_PORT"};

        HenryContext conn = init();
        if (conn == null) {
            return;
        }

        String query = "MODELO";
        for (String f : fields) {
            query += "]" + f;
        }

        int []err = new int[1];
        MessagePack pack = send_recv(conn, "RC", query, 10, true, err);
        // The connection is closed before parsing; the reply text is kept in pack.
        terminate(conn);

        if (pack == null) {
            return;
        }
        String[][] translate = {{"TAM_BOB", "bobina"}};

        // Each reply item is expected as "KEY[value". Items without a value are skipped, "TAM_BOB"
        // is stored as "bobina", and every other key is stored unchanged with its value trimmed.
        String[] pairs = pack.getData().split("]");
        for (String pair : pairs) {
            String[] key_val = pair.split("\\[");

            if (key_val.length < 2) {
                continue;
            }
            for (String[] from_to : translate) {
                if (key_val[0].equals(from_to[0])) {
                    key_val[0] = from_to[1];
                }
            }
            conf.put(key_val[0], key_val[1].trim());
        }
    }

    /**
     * Reads the device clock with "RH" and parses the text before the first ']' as dd/MM/yy
     * HH:mm:ss in the local default time zone. Returns null on connection failure, no reply or
     * unparsable text.
     */
    @Override
    public Date getTime() {
        SimpleDateFormat dtfmt = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
        Date dt = null;

        HenryContext conn = init();
        if (conn == null) {
            return null;
        }

        int []err = new int[1];
        MessagePack pack = send_recv(conn, "RH", 10, true, err);
        terminate(conn);
        if (pack == null) {
            return null;
        }

        try {
            String[] tk = pack.getData().split("]");
            dt = dtfmt.parse(tk[0]);
            return dt;
        } catch (ParseException pe) {
            verboseERROR(pe.getMessage());
        }
        return null;
    }

    @Override
    public boolean setTime(int timediff) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
        Date now = new Date();
        // timediff is in hours; for example -3 shifts the local time by -10,800,000 ms.
        long ready = now.getTime() + 60 * 60 * 1000 * timediff;

        HenryContext conn = init();
        if (conn == null) {
            return false;
        }

        now.setTime(ready);

        // Only the first field carries the new time; the two trailing fields are sent as all
        // zeros.
        String query = sdf.format(now) + "]00/00/00]00/00/00";
        int []err = new int[1];
        MessagePack pack = send_recv(conn, "EH", query, 5, true, err);

        terminate(conn);

        if (pack == null || err[0] != 0) {
            return false;
        }
        return true;
    }

    /**
     * Parses a type-3 line of the layout whose character 20 is 'T'. The date joins positions
     * 18-19, 15-16 and 10-13 in that order, the hour joins 21-22 and 24-25, and "cpf" comes from
     * 34-45 with "pis" left empty.
     */
    private void getAFD671(String line, JSONObject reg) {
        reg.put("data", line.substring(18, 20) + line.substring(15, 17) + line.substring(10, 14));
        reg.put("hora", line.substring(21, 23) + line.substring(24, 26));
        reg.put("cpf", line.substring(34, 46).trim());
        reg.put("pis", "");
    }

    /**
     * Parses the other type-3 layout: 8 date characters at position 10, 4 hour characters at 18
     * and 12 "pis" characters at 22. Lines shorter than 34 characters throw
     * StringIndexOutOfBoundsException.
     */
    private void getAFD1510(String line, JSONObject reg) {
        reg.put("data", line.substring(10, 18));
        reg.put("hora", line.substring(18, 22));
        reg.put("pis", line.substring(22, 34));
    }

    /**
     * Appends records after currentNSR to offs and returns the last parsed record number, 0 when
     * there is nothing new, or -1, -2 or -3 when connecting, "RQ" or "RR" fails.
     */
    @Override
    public int getEvents(JSONArray offs) {

        int nsr = currentNSR + 1;
        int qtdTotal = 0;
        int qtdEvents = QTD_EVENTS;
        String[] lines = null;
        int last_nsr = 0;

        HenryContext conn = init();
        if (conn == null) {
            return -1;
        }

        int []err = new int[1];
        MessagePack pack = send_recv(conn, "RQ", "R", 120, true, err);

        if (pack == null) {
            return -2;
        }

        String data = pack.getData();
        // The record total is the run of digits right after the first ']'. For "x]123]..." the
        // loop stops with the substring "123", so qtdTotal is 123. Without any ']' initPos is 0
        // and the total stays 0.
        int initPos = data.indexOf("]") + 1;
        int finalPos = initPos;

        while ((initPos > 0) && (data.length() >= (finalPos + 1)) && data.substring(initPos, (finalPos + 1)).matches("\\d+")) {
            finalPos++;
        }

        if (initPos > 0) {
            qtdTotal = Integer.parseInt(data.substring(initPos, finalPos));
        }

        // Asks for at most QTD_EVENTS records starting at nsr. With total 123 and currentNSR 117,
        // nsr is 118, the difference is 5 and six records are requested as "N]6]118"; with
        // currentNSR 100 the difference is 22, so ten are requested.
        if (qtdTotal >= nsr) {
            if (((qtdTotal - nsr) < QTD_EVENTS) && ((qtdTotal - nsr) >= 0))
            {
                qtdEvents = (qtdTotal - nsr) + 1;
            }

            if (qtdEvents < 0)
            {
                qtdEvents = 0;
            }

            String query = "N]" + qtdEvents + "]" + nsr;
            pack = send_recv(conn, "RR", query, 120, true, err);
        }

        terminate(conn);

        if (pack == null) {
            return -3;
        }

        // When nothing is new, pack still holds the "RQ" reply, so the -3 check above passes and 0
        // is returned here.
        if (qtdTotal < nsr) {
            return 0;
        }

        data = pack.getData();
        int pos = data.indexOf("]");

        // Text before the first ']' is dropped and records are split on CRLF. Each line's first
        // nine characters are its record number and character 9 its record type.
        lines = data.substring(pos + 1).split("\r\n");

        for (String line : lines) {
            if (line.length() < 11) {
                continue;
            }

            JSONObject reg = new JSONObject();
            try {
                last_nsr = Integer.parseInt(line.substring(0, 9));
            } catch (NumberFormatException e) {
                continue;
            }

            reg.put("afd", line);
            reg.put("nsr", last_nsr);
            reg.put("tipo_registro", line.substring(9, 10));

            // Only type "3" lines are split into date, hour and identifiers; other types keep just
            // "afd", "nsr" and "tipo_registro".
            if (reg.get("tipo_registro").toString().equals("3")) {
                if (line.substring(20, 21).equals("T")) {
                    getAFD671(line, reg);
                } else {
                    getAFD1510(line, reg);
                }
            }
            offs.add(reg);
        }

        // offs.size() includes entries the caller passed in, and last_nsr comes from the last
        // numbered line whatever its type.
        if (offs.size() < 1) {
            return 0;
        }
        return last_nsr;
    }

    /**
     * Pages through users 50 at a time with "RU" queries of the form "50]index". Paging continues
     * while a page comes back full, and stops early on no reply. Returns null only if the
     * connection fails.
     */
    @Override
    public JSONArray getUsers() {
        String[] fields = {"pis", "nome", "verificar_biometria"};
        JSONArray jusers = new JSONArray();
        int tot;

        String mask = "%d]%d";
        int qty = 50;
        int index = 0;

        HenryContext conn = init();

        if (conn == null) {
            return null;
        }

        do {
            String query = String.format(mask, qty, index);

            int []err = new int[1];
            MessagePack pack = send_recv(conn, "RU", query, 5, true, err);

            if (pack == null) {
                break;
            }

            String resp = pack.getData();
            // A reply reads "count+user]user]..." and each user splits on '[' into at least five
            // fields. The first three map to "pis", "nome" and "verificar_biometria", the fourth
            // is ignored and the fifth holds '}'-separated card numbers.
            String[] tk = resp.split("\\+");
            tot = Integer.parseInt(tk[0]);
            // The next request starts after the users already received; for example, a full first
            // page moves index from 0 to 50.
            index += tot;

            if (tot < 1) {
                break;
            }

            String[] users = tk[1].split("\\]");
            for (String user : users) {
                JSONObject juser = new JSONObject();
                String[] vals = user.split("\\[");
                if (vals.length < 5) {
                    continue;
                }

                for (int i = 0; i < fields.length; i++) {
                    juser.put(fields[i], vals[i]);
                }

                String[] cards = vals[4].split("\\}");
                JSONArray jcards = new JSONArray();
                juser.put("nro_cartao", jcards);
                for (String card : cards) {
                    JSONObject jcard = new JSONObject();
                    jcards.add(jcard);
                    jcard.put("nro", card.trim());
                }

                jusers.add(juser);
            }
        } while (tot == qty);

        terminate(conn);
        return jusers;
    }

    @Override
    public HenryContext openContext() {
        return init();
    }

    @Override
    public void closeContext(HenryContext ctx)
    {
        terminate(ctx);
    }
    
    @Override
    public int updateUser(HenryContext conn, JSONObject juser) {
        return updateUser(conn, juser, "I");
    }

    @Override
    public int deleteUser(HenryContext conn, JSONObject juser) {
        return updateUser(conn, juser, "E");
    }

    @Override
    public int sendUserBio(HenryContext conn, JSONObject juser) {
        for (String f : new String[]{"cracha", "templates"}) {
            if (!juser.containsKey(f)) {
                return IFPONTO_config.valueOf("FALTA_PARAMETRO").codigo;
            }
        }

        byte temps[][] = getTemplates((JSONArray) juser.get("templates"), "Henry");
        if (temps == null) {
            return IFPONTO_config.valueOf("BIO_NAO_ENCONTRADA").codigo;
        }

        String id = juser.get("cracha").toString();

        return sendSuprema(conn, id, temps);
    }

    /**
     * Sends one "ED" delete ("E]number") for each card object that has "nro", then logs each
     * result: negative means no reply, 0 means deleted, and any other value is the device code.
     * The method returns 0 in every case, including when "nro_cartao" is absent.
     */
    @Override
    public int deleteUserBio(HenryContext conn, JSONObject juser) {
        IfaceJSONIter iter = new IfaceJSONIter() {

            @Override
            public int perform(JSONObject cart, Object[] pars, int[] c) {
                if (!cart.containsKey("nro")) {
                    return 0;
                }

                HenryContext conn = (HenryContext) pars[0];
                String[] nros = (String[]) pars[1];
                int[] errs = (int[]) pars[2];
                String mask = "E]%s";
                String n = cart.get("nro").toString();
                String query = String.format(mask, n);
                int[] err = new int[1];
                MessagePack pack = send_recv(conn, "ED", query, 2, true, err);
                // The slot is chosen by c[0], which advances only when a reply arrives.
                nros[c[0]] = n;

                if (pack == null) {
                    errs[c[0]] = -1;
                    return 0;
                }

                errs[c[0]] = err[0];
                c[0]++;

                return 0;
            }
        };

        if (!juser.containsKey("nro_cartao")) {
            return 0;
        }

        int[] count = {0};
        JSONArray jnros = (JSONArray) juser.get("nro_cartao");

        String[] nros = new String[jnros.size()];
        int[] errs = new int[jnros.size()];

        Util.jsonIter(jnros, iter, new Object[]{conn, nros, errs}, count);

        for (int i = 0; i < nros.length; i++) {
            String nro = nros[i];
            if (errs[i] < 0) {
                verboseERROR("Falha na comunicacao ao tentar excluir biometria: " + nro);
            } else if (errs[i] == 0) {
                verboseINFO("Biometria excluida: " + nro);
            } else {
                verboseINFO("Falha ao tentar excluir: " + nro + " - (" + errs[i] + ")");
            }
        }

        return 0;
    }

    /**
     * Fetches a badge's templates with "RD" and stores them under "templates", replacing any
     * earlier value, as hex objects tagged with encode and vendor fields.
     */
    @Override
    public int getUserBio(HenryContext conn, JSONObject juser)
    {
        if (!juser.containsKey("cracha"))
            return IFPONTO_config.valueOf("FALTA_PARAMETRO_CRACHA").codigo;

        String cracha = juser.get("cracha").toString();
        String mask = "D]%s";
        String query = String.format(mask, cracha);
        int []err = new int[1];

        MessagePack pack = send_recv(conn, "RD", query, 2, true, err);
        if (pack == null)
            return IFPONTO_config.valueOf("ERRO_COMUNICACAO").codigo;

        if (err[0] != 0)
            return IFPONTO_config.valueOf("BIO_NAO_ENCONTRADA").codigo;

        byte []resp = pack.getRawData();

        // The template count is the raw length divided by the template size, rounded down; an
        // 800-byte reply gives 2.
        int qty = resp.length/SUPREMA_BIO_LEN;
        byte temps[][] = new byte[qty][];
        verboseDEBUG("Qtd biometrias lidas: "  + qty);
        int i;

        // Skip up to the first '{', which precedes each template
        for (i = 0; ((i < resp.length) && (resp[i] != '{')); i++)
            ;

        if (i >= resp.length)
            return IFPONTO_config.valueOf("BIO_NAO_ENCONTRADA").codigo;

        i++;

        // Each template is the 384 bytes right after a '{'; scanning then moves to the next '{'. A
        // short final block or a missing '{' ends the loop and leaves the remaining slots null.
        for (int j = 0; j < qty; j++)
        {
            if (i + SUPREMA_BIO_LEN > resp.length)
                break;

            temps[j] = new byte[SUPREMA_BIO_LEN];

            System.arraycopy(resp, i, temps[j], 0, SUPREMA_BIO_LEN);
            verboseDEBUG("Salva bio: "  + (j + 1) + " / " + qty );
            i += SUPREMA_BIO_LEN;

            while ((i < resp.length) && (resp[i] != '{'))
                i++;

            if (i >= resp.length)
                break;

            i++;
        }

        JSONArray jtemps = new JSONArray();
        juser.put("templates", jtemps);

        // Output stops at the first null slot, so only templates that were fully copied are
        // listed.
        for (int j = 0; ((j < qty) && (temps[j] != null)); j++)
        {
            JSONObject jtemp = new JSONObject();
            jtemps.add(jtemp);

            String fields[][] = {{"encode", "hex"}, {"vendor", "suprema"}};
            for (String []pair: fields)
            {
                jtemp.put(pair[0], pair[1]);
            }

            String t = "";
            for (int k = 0; k < SUPREMA_BIO_LEN; k++)
            {
                // Each byte becomes two uppercase hex digits, so a 384-byte template gives 768
                // characters; a byte of 0xFF gives "FF".
                t += String.format("%02X", (byte) (temps[j][k] & 0xFF));
            }

            jtemp.put("template", t);
        }

        return 0;
    }
    
    /**
     * Requests the stored template list with "RD" queries of the form "L]50}index" and prints each
     * reply to standard error. Returns null when the connection fails or the device reports a
     * non-zero code; otherwise it returns jlist, which nothing here fills.
     */
    @Override
    public JSONArray getBioList()
    {
        String mask = "L]%d}%d";
        int qty = 50;
        int tot = 0;
        int index = 0;
        int []err = new int[1];

        HenryContext conn = init();
        if (conn == null)
            return null;

        JSONArray jlist = new JSONArray();
        do
        {
            String query = String.format(mask, qty, index);
            MessagePack pack = send_recv(conn, "RD", query, 30, true, err);
            if (pack == null)
                break;
            
            if (err[0] != 0)
            {
                verboseERROR("Falha ao tentar recuperar lista. (" + err[0] + ")");
                return null;
            }
            
            String resp = pack.getData();
            index += tot;
            System.err.println(resp);

        } while (tot == qty);

        terminate(conn);
        return jlist;
    }

}
