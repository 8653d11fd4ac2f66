/*
 * Stores and reads time-clock data (devices, people, cards, biometric templates, punch events,
 * pending enrolments and access rules) by mapping JSON records onto named SQL statements run
 * through a single SessionDB. A caller constructs the object, calls init to load configuration and
 * choose a connection, then open to get a session; every query method needs that session.
 * getStatements and getSQLChangeSchema supply SQL for the dialect chosen by the DBM setting, and
 * the execute calls name statements by the keys listed there. Most batch methods walk a JSONArray
 * with an IfaceJSONIter callback and total their results in a shared int[] count. Several of them
 * change the JSON objects in place.
 */
package com.pritadex.ifponto;

import android.content.Context;

import com.pritadex.utils.ConnectDB;
import com.pritadex.utils.ConnectDBAndroid;
import com.pritadex.utils.ConnectJDBC;
import com.pritadex.utils.ConsumerDB;
import com.pritadex.utils.Getopts;
import com.pritadex.utils.IfaceJSONIter;
import com.pritadex.utils.Observer;
import com.pritadex.utils.Producer;
import com.pritadex.utils.SessionDB;
import com.pritadex.utils.Util;
import com.pritadex.utils.Verbosity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class IfpontoDB extends Producer implements ConsumerDB, Cloneable {

    /**
     * Platform-specific path of the ini file, taken from IFPONTO_config.filename with every '/'
     * turned into the local separator.
     */
    public final static String INIFILE = IFPONTO_config.filename.replace("/", File.separator);
    /**
     * Static, so every instance and clone shares it. init replaces it, and getStatements and
     * getSQLChangeSchema read its DBM entry, so those two need init to have run first.
     */
    public static HashMap<String,String> config = null;
    /**
     * Set by init to an Android or JDBC connection. clone copies the reference, so clones share
     * it.
     */
    protected ConnectDB cdb = null;
    protected String dbname = null;
    /**
     * Stays null until open succeeds. Every query method dereferences it without checking. clone
     * resets it so each copy must open its own session.
     */
    protected SessionDB sess = null;

    /**
     * The args array is ignored and only the observer reaches Producer. Configuration and the
     * connection come later, from init.
     */
    public IfpontoDB(String []args, Observer obs) {
        super(obs);
    }

    public void init(String []params, Observer obs) {

        // Configuration is built in layers: built-in defaults first, then the ini file, then the
        // key/value params array. For example, main passes {"DB", dbfile} here so the database
        // path given on the command line is applied last.
        IfpontoDB.config = IFPONTO_config.getParams();
        Getopts.parseIniFile(IfpontoDB.config, this.INIFILE);
        Getopts.parseStringArray(IfpontoDB.config, params);
        JSONObject jo = new JSONObject();
        jo.putAll(IfpontoDB.config);

        // Both classes must load for the Android branch. If either is missing,
        // ClassNotFoundException routes to the JDBC branch below. On the Android path init reads
        // this.androidContext, so that context has to be set before init; the open(ctx, obs)
        // overload sets it too late for this call.
        try { Class.forName("org.postgresql.Driver"); Class.forName("android.database.sqlite.SQLiteOpenHelper"); 
            this.dbname = IfpontoDB.config.get("DB").replace("/", File.separator);
            this.cdb  = new ConnectDBAndroid((Context)this.androidContext, this.dbname, Version.getRevision(), this);
        } catch(ClassNotFoundException cnfe) {
            // For JDBC a bare file path becomes an SQLite URL. For example, DB "conf/ifponto.db"
            // gives "jdbc:sqlite:conf/ifponto.db" (with the local separator), while any value that
            // already starts with "jdbc:" is passed through unchanged.
            if(!IfpontoDB.config.get("DB").startsWith("jdbc:"))
                this.dbname = "jdbc:sqlite:" + IfpontoDB.config.get("DB").replace("/", File.separator);
            else
                this.dbname = IfpontoDB.config.get("DB");

            // The JDBC connection also receives obs, which the Android connection does not.
            this.cdb = new ConnectJDBC(this.dbname, Version.getRevision(), this, obs);
        }
    }

    /**
     * Loads the base schema from the rep.sql resource on the classpath and returns it as one text.
     */
    public String getSQLSchema() {
        sendMessage(Verbosity.INFO, "Inicializa Banco de Dados.");
        InputStream is = this.getClass().getResourceAsStream("/com/pritadex/ifponto/rep.sql");
        String content = Util.getContent(is);
        return content;
    }

    public String []getStatements() {
        // Selects the dialect column of every SQL table. Only the exact value "PGSQL" picks
        // PostgreSQL; any other DBM value falls back to SQLite.
        int i = SQL.SQLITE; // REPSQLITE
        if(IfpontoDB.config.get("DBM").equals("PGSQL"))
            i = SQL.PGSQL;
        // Flat array of alternating statement name and SQL text. The names are the keys that every
        // sess.execute and sess.getHash call in this class refers to, so renaming one here breaks
        // those calls.
        String sts[] = new String[] {
            "Insert_equipamento",           SQL.Insert_equipamento[i],
            "Update_equipamento",           SQL.Update_equipamento[i],
            "Update_inativa_equipamentos",  SQL.Update_inativa_equipamentos[i],
            "Update_equipamento_nsr",       SQL.Update_equipamento_nsr[i],
            "Update_equipamento_siin_nsr",  SQL.Update_equipamento_siin_nsr[i],
            "Update_equipamento_status",    SQL.Update_equipamento_status[i],
            "Insert_pessoa",                SQL.Insert_pessoa[i],
            "Update_pessoa",                SQL.Update_pessoa[i],
            "Insert_pessoa_equipamento",    SQL.Insert_pessoa_equipamento[i],
            "Select_equipamento",           SQL.Select_equipamento[i],
            "Select_pessoa",                SQL.Select_pessoa[i],
            "Update_pessoa_equipamento",    SQL.Update_pessoa_equipamento[i],
            "Update_pessoa_equipamento",    SQL.Update_pessoa_equipamento[i],
            "Update_pessoa_equipamento_biodesk", SQL.Update_pessoa_equipamento_biodesk[i],
            "Delete_cartao",                SQL.Delete_cartao[i],
            "Delete_cartoes",               SQL.Delete_cartoes[i],
            "Insert_cartao",                SQL.Insert_cartao[i],
            "Update_cartao",                SQL.Update_cartao[i],
            "Delete_bio",                   SQL.Delete_bio[i],
            "Delete_bio_desktop",           SQL.Delete_bio_desktop[i],
            "Update_Recollect_All_Nsr",     SQL.Update_Recollect_All_Nsr[i],
            "Delete_events",                SQL.Delete_events[i],
            "Insert_bio",                   SQL.Insert_bio[i],
            "Insert_bio_desktop",           SQL.Insert_bio_desktop[i],
            "Delete_Pessoa_Nivel",          SQL.Delete_Pessoa_Nivel[i],
            "Delete_Nivel",                 SQL.Delete_Nivel[i],
            "Delete_Equipamento_Nivel",     SQL.Delete_Equipamento_Nivel[i],
            "Delete_Intervalo_Equipamento_Nivel", SQL.Delete_Intervalo_Equipamento_Nivel[i],
            "Delete_Intervalo",             SQL.Delete_Intervalo[i],
            "Insert_Pessoa_Nivel",          SQL.Insert_Pessoa_Nivel[i],
            "Insert_Nivel",                 SQL.Insert_Nivel[i],
            "Insert_Equipamento_Nivel",     SQL.Insert_Equipamento_Nivel[i],
            "Insert_Intervalo_Equipamento_Nivel", SQL.Insert_Intervalo_Equipamento_Nivel[i],
            "Insert_Intervalo",             SQL.Insert_Intervalo[i],
            "Select_devices",               SQL.Select_devices[i],
            "Select_device_nro",            SQL.Select_device_nro[i],
            "Select_device_cod",            SQL.Select_device_cod[i],
            "Select_pessoas",               SQL.Select_pessoas[i],
            "Select_pessoa_nome",           SQL.Select_pessoa_nome[i],
            "Select_pessoa_pis",            SQL.Select_pessoa_pis[i],
            "Select_qtd_pessoa",            SQL.Select_qtd_pessoa[i],
            "Select_qtd_bio",               SQL.Select_qtd_bio[i],
            "Select_pendentes",             SQL.Select_pendentes[i],
            "Select_pendentes_processando", SQL.Select_pendentes_processando[i],
            "Select_descricao_pendente",    SQL.Select_descricao_pendente[i],
            "Select_status_evento_tot",     SQL.Select_status_evento_tot[i],
            "Select_status_evento_sinc",    SQL.Select_status_evento_sinc[i],
            "Select_status_equipamento_tot",SQL.Select_status_equipamento_tot[i],
            "Select_status_pessoa",         SQL.Select_status_pessoa[i],
            "Select_equipamentos",          SQL.Select_equipamentos[i],
            "Select_equipamentos_StatusDB", SQL.Select_equipamentos_StatusDB[i],
            "Update_pendentes",             SQL.Update_pendentes[i],
            "Select_cartoes",               SQL.Select_cartoes[i],
            "Select_bios",                  SQL.Select_bios[i],
            "Select_bio",                   SQL.Select_bio[i],
            "Select_evento_nsr",            SQL.Select_evento_nsr[i],
            "Select_ultimo_evento_nro",     SQL.Select_ultimo_evento_nro[i],
            "Select_ultimo_evento",         SQL.Select_ultimo_evento[i],
            "Select_ultimos_eventos",       SQL.Select_ultimos_eventos[i],
            "Select_descricao_no_sync_events",SQL.Select_descricao_no_sync_events[i],
            "Select_no_sync_events",        SQL.Select_no_sync_events[i],
            "Select_no_sync_events_afd",    SQL.Select_no_sync_events_afd[i],
            "Select_no_sync_results",       SQL.Select_no_sync_results[i],
            "Select_no_sync_bios",          SQL.Select_no_sync_bios[i],
            "Update_sync_evento",           SQL.Update_sync_evento[i],
            "Update_rollback_evento",       SQL.Update_rollback_evento[i],
            "Update_rollback_eventos_from_nsr",SQL.Update_rollback_eventos_from_nsr[i],
            "Update_sync_result",           SQL.Update_sync_result[i],
            "Update_rollback_result",       SQL.Update_rollback_result[i],
            "Update_sync_bio",              SQL.Update_sync_bio[i],
            "Insert_evento",                SQL.Insert_evento[i],
            "Insert_evento_anonimo",        SQL.Insert_evento_anonimo[i],
            "Insert_evento_pis",            SQL.Insert_evento_pis[i],
            "Insert_evento_login",          SQL.Insert_evento_login[i],
            "Select_intervalo",             SQL.Select_intervalo[i],
            "Select_dupla_passagem",        SQL.Select_dupla_passagem[i],
            "Insert_evento_online",         SQL.Insert_evento_online[i],
        };
        return(sts);
    }

    /**
     * Returns the upgrade statements for the current dialect whose version is newer than from, in
     * changeTable order. It returns null when there is nothing to apply.
     */
    public String []getSQLChangeSchema(int from) {

        int i = SQL.SQLITE;
        if(IfpontoDB.config.get("DBM").equals("PGSQL"))
            i = SQL.PGSQL;
        sendMessage(Verbosity.INFO, "Atualiza versao do banco de dados.");

        // The first pass only counts statements so that the array can be sized exactly. For
        // example, from=3 with version 4 holding two changes and version 5 holding one gives
        // cont=3. Entries for the other dialect are skipped in both passes.
        int cont = 0;
        for(SQLChange ch:SQL.changeTable) {
            if(ch.database == i && ch.version > from)
                cont += ch.changes.length;
        }
        if(cont < 1)
            return(null);

        // The second pass copies statements in the same order and with the same filter as the
        // count, so j ends exactly at cont.
        int j = 0;
        String []schflush = new String[cont];
        for(SQLChange ch:SQL.changeTable) {
            if(ch.database == i && ch.version > from)
                for(String s:ch.changes)
                    schflush[j++] = s;
        }
        return(schflush);
    }

    /**
     * Stores the context on the Producer and then opens the session. The connection chosen by init
     * does not see this context.
     */
    public boolean open(Object ctx, Observer obs) {

        this.setAndroidContext(ctx);
        return this.open(obs);
    }

    /**
     * Asks the connection for a new session. On failure it reports the database name and returns
     * false, leaving sess null.
     */
    public boolean open(Observer obs) {

        this.sess = this.cdb.getNewSession(this, obs);
        if(this.sess == null) {
            sendMessage(Verbosity.ERROR, "Falha ao tentar inicializar banco de dados: " + this.dbname);
            return(false);
        }
        return(true);
    }

    /**
     * Does nothing, so the session is not released by this call.
     */
    public void close() {}

    /**
     * Stores the status object as JSON text. getDevices later parses the stored text back into an
     * object.
     */
    public void updateStatus(String codigo, JSONObject status) {

        String []values = new String[] {
            status.toString(),
            codigo,
        };
        this.sess.execute("Update_equipamento_status", values,null,null);
    }

    public void updateNsr(String codigo, String nsr) {

        String []values = new String[] {
            nsr,
            codigo,
        };
        this.sess.execute("Update_equipamento_nsr", values,null,null);
    }

    /**
     * Returns -1 when the device row is missing, lacks siin_nsr, or has it null. updateOffs only
     * applies the value when it is above zero, so -1 and 0 both mean "no override".
     */
    public int getSiinNsr(String codigo) {

        String []values = new String[] {
            codigo,
        };
        JSONArray jdevice = this.sess.execute("Select_device_cod", values,null,null);
        if(jdevice == null || jdevice.size() < 1 || !((JSONObject)jdevice.get(0)).containsKey("siin_nsr"))
            return(-1);
        if(((JSONObject)jdevice.get(0)).get("siin_nsr") == null)
            return(-1);
        return(Integer.parseInt(((JSONObject)jdevice.get(0)).get("siin_nsr").toString()));
    }

    /**
     * Falls back to 1 when the device or its nsr is missing or null. updateOffs uses the result as
     * the starting point for the sequence numbers it hands out.
     */
    public int getNsr(String codigo) {

        String []values = new String[] {
            codigo,
        };
        JSONArray jdevice = this.sess.execute("Select_device_cod", values,null,null);
        if(jdevice == null || jdevice.size() < 1 || !((JSONObject)jdevice.get(0)).containsKey("nsr"))
            return(1);
        if(((JSONObject)jdevice.get(0)).get("nsr") == null)
            return(1);
        return(Integer.parseInt(((JSONObject)jdevice.get(0)).get("nsr").toString()));
    }

    public JSONArray getLastEventByNro(String nro) {

        String []values = new String[] {
            nro,
        };
        return this.sess.execute("Select_ultimo_evento_nro", values,null,null);
    }

    public JSONArray getEventByNsr(String nro, String nsr) {

        String []values = new String[] {
            nro,
            nsr,
        };
        return this.sess.execute("Select_evento_nsr", values,null,null);
    }

    /**
     * Inserts a batch of punch records ("offs") for device codigo and moves the device NSR
     * forward. It returns the NSR it stored, or 0 when nothing changed. count[0] tracks the
     * highest NSR inserted; count[1] is the running default NSR for records that carry none.
     */
    public int updateOffs(String codigo, JSONArray offs) {

        // Each callback returns 0 whether or not the record was stored. Failures only show up as
        // messages and as count[0] not moving.
        IfaceJSONIter iter = new IfaceJSONIter() {
        public int perform(JSONObject off, Object []pars, int []count) {

            boolean done = false;
            String tipo_registro = "3";
            String datahora = "";
            // descricao keeps the record exactly as received, before any defaults are added.
            // getNotSyncEventsDescricao later parses this text back into an object.
            String descricao = off.toString();
            // The counter moves forward before any check, so a record skipped further down still
            // uses up one default NSR. With a stored nsr of 41, the first record is offered 42,
            // the second 43, and so on.
            count[1]++; // nsr_default
            int nsr_default = count[1];

            // The data field is read as ddMMyyyy and hora as HHmm, and they are rebuilt as
            // "yyyy-MM-dd HH:mm:00". Shorter values make substring throw.
            if(off.containsKey("data") && off.containsKey("hora")) {

                String year = off.get("data").toString().substring(4,8);
                String month = off.get("data").toString().substring(2,4);
                String day = off.get("data").toString().substring(0,2);
                String hour = off.get("hora").toString().substring(0,2);
                String min = off.get("hora").toString().substring(2,4);

                datahora = String.format("%s-%s-%s %s:%s:00",year,month,day,hour,min);

            } else if(off.containsKey("afd")) {

                String afd = off.get("afd").toString();
                String year = "";
                String month = "";
                String day = "";
                String hour = "";
                String min = "";

                // A 'T' at index 20 marks the first AFD layout: year at 10-13, month at 15-16, day
                // at 18-19, hour at 21-22, minute at 24-25.
                if(afd.length() >= 21 && afd.substring(20,21).equals("T")) {
                    // Too short for the first layout, so the record is skipped without any insert
                    // and count[0] is unchanged.
                    if(afd.length() < 28)
                        return(0);
                    year = afd.substring(10,14);
                    month = afd.substring(15,17);
                    day = afd.substring(18,20);
                    hour = afd.substring(21,23);
                    min = afd.substring(24,26);
                    datahora = String.format("%s-%s-%s %s:%s:00",year,month,day,hour,min);

                } else {
                    // In the second AFD layout the date starts at index 10 as ddMMyyyy, followed
                    // by HHmm at 18-21. Lines shorter than 24 characters are skipped.
                    if(afd.length() < 24)
                        return(0);
                    year = afd.substring(14,18);
                    month = afd.substring(12,14);
                    day = afd.substring(10,12);
                    hour = afd.substring(18,20);
                    min = afd.substring(20,22);
                    datahora = String.format("%s-%s-%s %s:%s:00",year,month,day,hour,min);
                }
            }

            // Key/default pairs passed to Util.fillObject, including the NSR handed out for this
            // record and the device code.
            String []defaults = new String[] {
                "nsr", Integer.toString(nsr_default),
                "afd", "",
                "tipo_registro", tipo_registro,
                "datahora", datahora,
                "pis", "",
                "empty", "",
                "nro_cartao", "",
                "codigo_ifponto", codigo,
                "descricao", descricao,
                "tipo_evento", "-1",
                "codigo", "0",
                "empty", "",
            };
            Util.fillObject(off, defaults);
            // Column order for Insert_evento. Index 8 is pis, index 11 is codigo_ifponto, and the
            // two "empty" keys fill unused parameter positions.
            String []keys = new String[] { "nsr", "afd", "tipo_registro", "datahora", "descricao", "tipo_evento", "codigo", "empty", "pis", "empty", "nro_cartao", "codigo_ifponto" };
            String []out = Util.fillStringArray(off, keys, null);
            // Parameters for the fallback anonymous insert: nsr, afd, tipo_registro, datahora, the
            // original record text, tipo_evento, codigo and codigo_ifponto, with no pis or card
            // number.
            String []out2 = new String[] { out[0], out[1], out[2], out[3], descricao, out[5], out[6], out[11], };

            // Strips leading zeros from the pis value, so "000123" becomes "123". This runs after
            // out2 is built and only affects the identified insert.
            while(out[8].length() >= 1 && out[8].charAt(0) == '0')
                out[8] = out[8].substring(1);

            // Success means the first result row has error equal to "0". Any other answer leads to
            // the anonymous insert.
            JSONArray ret = IfpontoDB.this.sess.execute("Insert_evento", out,null,null);
            if(ret != null && ((JSONObject)ret.get(0)).containsKey("error")
                && ((JSONObject)ret.get(0)).get("error").toString().equals("0"))
                done = true;

            // When the first insert succeeded, ret still holds its result, so the check below
            // passes again and no failure is logged.
            if(!done)
                ret = IfpontoDB.this.sess.execute("Insert_evento_anonimo", out2, null, null);
            if(ret != null && ((JSONObject)ret.get(0)).containsKey("error") 
                && ((JSONObject)ret.get(0)).get("error").toString().equals("0"))
                done = true;
            else {
                IfpontoDB.this.sendMessage(Verbosity.ERROR, "Falha Insert evento anonimo:");
                for(String v:out2)
                    IfpontoDB.this.sendMessage(Verbosity.ERROR, v);
            }

            // At this point neither insert reported success. The record is logged and skipped, and
            // count[0] is left alone.
            if(!done) {
                IfpontoDB.this.sendMessage(Verbosity.ERROR, "Falha ao tentar inserir evento: -->"+off.toString()+"<--");
                return(0);
            }

            // Keeps the highest NSR actually inserted. For example, inserting NSRs 42, 44 and 43
            // leaves count[0] at 44.
            int last_nsr = Integer.parseInt(out[0]);
            if(last_nsr > count[0])
                count[0] = last_nsr;

            return(0);
        }};

        // The default numbering continues from the device's stored NSR (1 when unknown).
        int nsr_default = this.getNsr(codigo);
        int []count = new int[] { 0, nsr_default };
        Util.jsonIter(offs, iter, null, count);

        String nsr = count[0]+"";

        // A positive siin_nsr wins over the NSR computed from the batch.
        int siin_nsr = this.getSiinNsr(codigo);
        // Nothing was inserted and there is no override, so the device row is not touched.
        if(count[0] < 1 && siin_nsr <= 0)
            return(0);

        // Applies the override once and then resets siin_nsr to "0". For example, siin_nsr 30
        // after a batch that reached 45 stores 30 as the device NSR and returns 30.
        if(siin_nsr > 0) {
            nsr = siin_nsr+"";
            String []values = new String[] {
                "0",
                codigo,
            };
            this.sess.execute("Update_equipamento_siin_nsr", values,null,null);
        }

        // Stores either the highest inserted NSR or the override value; that same number is
        // returned.
        String []values = new String[] {
            nsr,
            codigo,
        };
        this.sess.execute("Update_equipamento_nsr", values,null,null);

        return(Integer.parseInt(nsr));
    }

    /**
     * Inserts a login event for device nro. On success it returns the result of
     * Select_ultimo_evento, run without parameters; otherwise it returns null.
     */
    public JSONArray insertEventLogin(String login, String pass, int nro) {

        String []values = new String[] {
            login,
            pass,
            ""+nro,
        };
        JSONArray ret = this.sess.execute("Insert_evento_login", values,null,null);
        if(ret != null && ((JSONObject)ret.get(0)).containsKey("error") 
            && ((JSONObject)ret.get(0)).get("error").toString().equals("0"))
        {
            return(this.sess.execute("Select_ultimo_evento",null,null,null));
        }

        return(null);
    }

    /**
     * Same pattern as insertEventLogin, but the event is identified by PIS instead of login and
     * password.
     */
    public JSONArray insertEventPIS(String pis, int nro) {

        String []values = new String[] {
            pis,
            ""+nro,
        };
        JSONArray ret = this.sess.execute("Insert_evento_pis", values,null,null);
        if(ret != null && ((JSONObject)ret.get(0)).containsKey("error") 
            && ((JSONObject)ret.get(0)).get("error").toString().equals("0"))
        {
            return(this.sess.execute("Select_ultimo_evento",null,null,null));
        }

        return(null);
    }

    /**
     * Both the device number and the row limit are passed as text parameters.
     */
    public JSONArray getLastEvents(String nro, int limit) {

        String []values = new String[] {
            nro,
            ""+limit,
        };
        return(this.sess.execute("Select_ultimos_eventos", values,null,null));
    }

    /**
     * Loads all devices and turns their stored status and config JSON texts into nested objects in
     * place.
     */
    public JSONArray getDevices() {

        IfaceJSONIter iter = new IfaceJSONIter() {
        public int perform(JSONObject jdev, Object []pars, int []count) {

            JSONParser parser = new JSONParser();

            String status = jdev.get("status").toString();

            // A device with no status yet gets a synthetic status: unixtime 0 and the same text in
            // both msg and notificacoes.
            if(status.equals("")) {
                JSONObject jstat = new JSONObject();
                long unixtime = 0;
                jstat.put("unixtime", unixtime);
                jstat.put("msg", "Sem comunicação.");
                jstat.put("notificacoes", jstat.get("msg"));
                status = jstat.toString();
            }

            // A parse failure or a result that is not an object leaves the original text in status
            // and only logs a warning.
            try {
                JSONObject jstatus = (JSONObject)parser.parse(status);
                jdev.put("status", jstatus);

            } catch(ClassCastException cce) {
                IfpontoDB.this.sendMessage(Verbosity.WARN, "Device status - JSONObject invalido: "+status);

            } catch (ParseException pe) {
                IfpontoDB.this.sendMessage(Verbosity.WARN, "Device status - JSON invalido: "+status);
            }

            // An empty config ends processing for this device, and the config key stays as an
            // empty string.
            String conf = jdev.get("config").toString();
            if(conf.equals(""))
                return(0);
            try {
                // Copies every config key onto the device itself, overwriting same-named columns,
                // and then drops config. On failure config stays as text.
                JSONObject jconf = (JSONObject)parser.parse(conf);
                for(Object key:jconf.keySet())
                    jdev.put(key, jconf.get(key));
                jdev.remove("config");

            } catch(ClassCastException cce) {
                IfpontoDB.this.sendMessage(Verbosity.WARN, "Device config - JSONObject invalido: "+conf);

            } catch(ParseException pe) {
                IfpontoDB.this.sendMessage(Verbosity.WARN, "Device config - JSON invalido: "+conf);
            }
            return(0);
        }};

        JSONArray jdevs = this.sess.execute("Select_devices", null,null,null);
        if(jdevs == null)
            return(jdevs);

        Util.jsonIter(jdevs,iter,null,null);
        return(jdevs);
    }

    public JSONArray getDeviceByNro(int nro) {

        String []values = new String[] {
            ""+nro,
        };
        return(this.sess.execute("Select_device_nro", values,null,null));
    }

    public JSONArray getDeviceByCod(int codigo) {

        String []values = new String[] {
            ""+codigo,
        };
        return this.sess.execute("Select_device_cod", values,null,null);
    }

    public JSONArray getDeviceUsers(String nro) {

        String []values = new String[] {
            ""+nro,
        };
        return(this.sess.execute("Select_pessoas", values,null,null));
    }

    public JSONArray getUserByName(String nome) {

        String []values = new String[] {
            nome,
        };
        return(this.sess.execute("Select_pessoa_nome", values,null,null));
    }

    public JSONArray getUserByPis(String pis) {

        String []values = new String[] {
            pis,
        };
        return(this.sess.execute("Select_pessoa_pis", values,null,null));
    }

    public JSONArray getQtdUsers() {

        return(this.sess.execute("Select_qtd_pessoa", null,null,null));
    }

    public JSONArray getQtdBio() {

        return(this.sess.execute("Select_qtd_bio", null,null,null));
    }

    /**
     * Attaches each user's templates list, queried by the user's codigo, and returns the same
     * array after changing it in place. The count array is only incremented and never returned.
     */
    public JSONArray getBio(JSONArray jusers) {

        IfaceJSONIter iter = new IfaceJSONIter() {
        public int perform(JSONObject user, Object []pars, int []count) {

            String pessoa_id = user.get("codigo").toString();
            count[0]++;
            String []values = new String[] {
                pessoa_id
            };
            JSONArray bios = IfpontoDB.this.sess.execute("Select_bios", values,null,null);
            user.put("templates", bios);

            return(0);
        }};

        int []count = new int[] { 0 };
        Util.jsonIter(jusers, iter, null, count);
        return(jusers);
    }

    public JSONArray selectBio(String id) {

        String []values = new String[] {
            id,
        };
        return this.sess.execute("Select_bio", values,null,null);
    }

    public JSONArray getNotSyncResults(int nro, int limit) {

        // Limits above 200 are rejected with a message and a null result instead of being clamped;
        // exactly 200 is still allowed.
        if(limit > 200) {
            sendMessage(Verbosity.INFO, "Limite para a quantidade de offs ultrapassado. (" + limit + "/200)");
            return(null);
        }
        String []values = new String[] {
            ""+nro,
            ""+limit,
        };
        return(this.sess.execute("Select_no_sync_results", values,null,null));
    }

    /**
     * Marks each result, by its cod, as synchronised. It returns how many updates reported error
     * "0"; failed rows are simply not counted.
     */
    public int updateSyncResults(JSONArray results) {

        IfaceJSONIter iter = new IfaceJSONIter() {
        public int perform(JSONObject res, Object []pars, int []count) {

            String codigo_ifponto = res.get("cod").toString();

            String []values = new String[] {
                codigo_ifponto,
            };
            JSONArray ret = IfpontoDB.this.sess.execute("Update_sync_result", values,null,null);
            if(ret != null && ((JSONObject)ret.get(0)).containsKey("error")
                && ((JSONObject)ret.get(0)).get("error").toString().equals("0"))
            {
                count[0]++;
                return(0);
            }

            return(0);
        }};

        int []count = new int[] { 0 };
        Util.jsonIter(results, iter, null, count);
        return(count[0]);
    }

    /**
     * The reverse of updateSyncResults, counted the same way: only rows whose rollback reports
     * error "0" are counted.
     */
    public int rollbackSyncResults(JSONArray results) {

        IfaceJSONIter iter = new IfaceJSONIter() {
        public int perform(JSONObject res, Object []pars, int []count) {

            String codigo_ifponto = res.get("cod").toString();

            String []values = new String[] {
                codigo_ifponto,
            };
            JSONArray ret = IfpontoDB.this.sess.execute("Update_rollback_result", values,null,null);
            if(ret != null && ((JSONObject)ret.get(0)).containsKey("error") 
                && ((JSONObject)ret.get(0)).get("error").toString().equals("0"))
            {
                count[0]++;
                return(0);
            }

            return(0);
        }};

        int []count = new int[] { 0 };
        Util.jsonIter(results, iter, null, count);
        return(count[0]);
    }

    /**
     * Rebuilds the original punch records from their stored descricao text and tags each one with
     * evento_id. Rows whose text does not parse are dropped, so the output can be shorter than the
     * query result.
     */
    public JSONArray getNotSyncEventsDescricao(int nro, int limit) {

        IfaceJSONIter iter = new IfaceJSONIter() {
        public int perform(JSONObject event, Object []pars, int []count) {

            JSONParser parser = new JSONParser();
            JSONObject jOff = new JSONObject();
            String sOff = event.get("descricao").toString();
            String evento_id = event.get("evento_id").toString();

            try {
                jOff = (JSONObject)parser.parse(sOff);
            } catch(ParseException pe) {
                return(0);
            }
            jOff.put("evento_id", evento_id);
            ((JSONArray)pars[0]).add(jOff);

            return(0);
        }};

        String []values = new String[] {
            ""+nro,
            ""+limit,
        };
        JSONArray res = this.sess.execute("Select_descricao_no_sync_events", values,null,null);
        JSONArray offs = new JSONArray();
        // The output array travels to the callback as pars[0], and each parsed record is appended
        // to it.
        Util.jsonIter(res,iter, new Object[] { offs }, null);
        return(offs);
    }

    public JSONArray getNotSyncEvents(int nro, int limit) {

        String []values = new String[] {
            ""+nro,
            ""+limit,
        };
        return(this.sess.execute("Select_no_sync_events", values,null,null));
    }

    public JSONArray getNotSyncEventsAfd(int nro, int limit) {

        String []values = new String[] {
            ""+nro,
            ""+limit,
        };
        return this.sess.execute("Select_no_sync_events_afd", values,null,null);
    }

    /**
     * Returns the number of events in the array. The callback only increments the counter and runs
     * no statement.
     */
    public int updateSyncEvents(JSONArray events) {

        IfaceJSONIter iter = new IfaceJSONIter() {
        public int perform(JSONObject event, Object []pars, int []count)
        {
            count[0]++;
            return(0);
        }};

        int []count = new int[] { 0 };
        Util.jsonIter(events, iter, null, count);
        return(count[0]);
    }

    /**
     * Runs Update_rollback_evento for each event_id. The count includes every event, whatever the
     * statement returned.
     */
    public int rollbackSyncEvents(JSONArray events) {

        IfaceJSONIter iter = new IfaceJSONIter() {
        public int perform(JSONObject event, Object []pars, int []count)
        {
            String evento_id = event.get("evento_id").toString();

            count[0]++;
            String []values = new String[] {
                evento_id,
            };
            IfpontoDB.this.sess.execute("Update_rollback_evento", values,null,null);
            return(0);
        }};

        int []count = new int[] { 0 };
        Util.jsonIter(events, iter, null, count);
        return(count[0]);
    }

    public void rollbackSyncEventsFromNsr(String nro, String startNsr) {

        String []values = new String[] {
            nro,
            startNsr,
        };
        this.sess.execute("Update_rollback_eventos_from_nsr", values,null,null);
    }

    /**
     * Each row from Select_no_sync_bios carries one template as flat columns. Those columns are
     * moved into a one-element templates array of template, vendor, encode and bio_id, the same
     * shape that updateSyncBios reads back.
     */
    public JSONArray getNotSyncBios(int limit) {

        IfaceJSONIter iter = new IfaceJSONIter() {
        public int perform(JSONObject user, Object []pars, int []count)
        {
            JSONObject template = new JSONObject();
            JSONArray templates = new JSONArray();

            template.put("template", user.get("template").toString());
            template.put("vendor", user.get("vendor").toString());
            template.put("encode", user.get("encode").toString());
            template.put("bio_id", user.get("bio_id").toString());
            templates.add(template);

            user.remove("template");
            user.remove("vendor");
            user.remove("encode");
            user.remove("bio_id");
            user.put("templates", templates);

            return(0);
        }};

        String []values = new String[] {
            ""+limit,
        };
        JSONArray list = this.sess.execute("Select_no_sync_bios", values,null,null);

        Util.jsonIter(list, iter, null, null);
        return(list);
    }

    /**
     * Expects users, each with a templates array, and marks every template's bio_id as
     * synchronised. It returns the number of updates that reported error "0" across all users.
     */
    public int updateSyncBios(JSONArray templates) {

        IfaceJSONIter iterTemps = new IfaceJSONIter() {
        public int perform(JSONObject temp, Object []pars, int []count)
        {
            String bio_id = temp.get("bio_id").toString();

            String []values = new String[] {
                bio_id,
            };
            JSONArray ret = IfpontoDB.this.sess.execute("Update_sync_bio", values,null,null);
            if(ret != null && ((JSONObject)ret.get(0)).containsKey("error") 
                && ((JSONObject)ret.get(0)).get("error").toString().equals("0"))
            {
                count[0]++;
                return(0);
            }

            return(0);
        }};

        IfaceJSONIter iter = new IfaceJSONIter() {
        public int perform(JSONObject template, Object []pars, int []count)
        {
            JSONArray temps = (JSONArray)template.get("templates");
            // Passing the outer count array into the inner iteration makes both levels add to one
            // total.
            Util.jsonIter(temps, iterTemps, null, count);
            return(0);
        }};

        int []count = new int[] { 0 };
        Util.jsonIter(templates, iter, null, count);
        return(count[0]);
    }

    /**
     * Returns the users already marked as being processed for the given device code.
     */
    public JSONArray getProcessingUsers(String codigo_ifponto_device) {

        String []vals = new String[] {
            codigo_ifponto_device,
        };
        return(this.sess.execute("Select_pendentes_processando", vals,null,null));
    }

    /**
     * Fetches up to limit pending users for a device, adds their cards, badge number and
     * templates, and marks each one as processing. The state codes used here and below are 1 not
     * processed, 2 processing, 3 done and 4 error.
     */
    public JSONArray getPendingUsers(String codigo_ifponto_device, int limit) {

        IfaceJSONIter iter = new IfaceJSONIter() {
        public int perform(JSONObject user, Object []pars, int []count)
        {
            String codigo_ifponto = user.get("cod").toString();
            String pessoa_id = user.get("pessoa_id").toString();

            String []values = new String[] {
                pessoa_id,
            };
            // The whole card list goes into nro_cartao, and the first card's nro, when present, is
            // also exposed as cracha.
            JSONArray cards = IfpontoDB.this.sess.execute("Select_cartoes", values, null, null);
            user.put("nro_cartao", cards);
            if(cards != null && cards.size() > 0 && cards.get(0) != null) {
                JSONObject card = (JSONObject)cards.get(0);
                if(card.containsKey("nro"))
                    user.put("cracha", card.get("nro"));
            }

            JSONArray bios = IfpontoDB.this.sess.execute("Select_bios", values,null,null);
            user.put("templates", bios);

            String situacao = "2"; // processando
            String sincronizado = "0";
            String descricao = "";

            // Moves the pending row to processing with an empty description, so a later
            // updatePendingUsers or rollbackPendingUsers can move it on.
            values = new String[] {
                situacao,
                sincronizado,
                descricao,
                codigo_ifponto,
            };
            IfpontoDB.this.sess.execute("Update_pendentes", values, null, null);
            return(0);
        }};

        String[]vals = new String[] {
            codigo_ifponto_device,
            Integer.toString(limit),
        };
        JSONArray list = this.sess.execute("Select_pendentes",vals, null, null);
        Util.jsonIter(list, iter, null, null);
        return(list);
    }

    /**
     * Records the device's answer for each processed user: state 3 on success, or 4 when cod_error
     * is not "0". The return value is always 0; codigo is not used.
     */
    public int updatePendingUsers(String codigo, JSONArray result) {

        IfaceJSONIter iter = new IfaceJSONIter() {
        public int perform(JSONObject user, Object []pars, int []count)
        {
            String []defaults = new String[] {
                "status", "",
                "cod", "0",
                "cod_error", "0",
            };
            Util.fillObject(user, defaults);

            String codigo_ifponto = user.get("cod").toString();
            // pego a descrição que foi atualizada por qualquer validação de integrações
            String []values = new String[] { codigo_ifponto };
            // Reads the description that other validations may already have written, so the device
            // status is appended rather than replacing it.
            JSONArray jdesc = IfpontoDB.this.sess.execute("Select_descricao_pendente", values, null, null);
            // se houver descrição existente concateno mensagem
            String desc = "";
            if(jdesc.size() > 0)
                desc = ((JSONObject)jdesc.get(0)).get("descricao").toString();

            // The separator is added only when a description already exists. For example, an
            // existing "A" and a status "B" become "A | B", while an empty existing text gives
            // just "B".
            if(!desc.isEmpty())
                desc += " | ";
            String situacao = "3";
            String sincronizado = "0";
            String descricao = desc + user.get("status").toString();
            String cod_error = user.get("cod_error").toString();
            if(!cod_error.equals("0"))
                situacao = "4"; // erro

            String []values2 = new String[] {
                situacao,
                sincronizado,
                descricao,
                codigo_ifponto,
            };
            IfpontoDB.this.sess.execute("Update_pendentes", values2, null, null);
            return(0);
        }};

        Util.jsonIter(result, iter, null, null);
        return(0);
    }

    /**
     * Returns every listed user to state 1 with an empty description so it is offered again by
     * getPendingUsers. The count is the number of users visited.
     */
    public int rollbackPendingUsers(JSONArray list) {

        IfaceJSONIter iter = new IfaceJSONIter() {
        public int perform(JSONObject user, Object []pars, int []count) {

            String codigo_ifponto = user.get("cod").toString();

            count[0]++;
            String situacao = "1"; // não processado
            String sincronizado = "0";
            String erro = "";

            String []values = new String[] {
                situacao,
                sincronizado,
                erro,
                codigo_ifponto,
            };
            IfpontoDB.this.sess.execute("Update_pendentes", values, null, null);
            return(0);
        }};

        int []count = new int[] { 0 };

        Util.jsonIter(list, iter, null, count);
        return(count[0]);
    }

    /**
     * Stores one template for a person through Insert_bio_desktop and always returns 0.
     */
    public int updateBio(String pessoa_id, String vendor, String encode, String template) {

        String []values = new String[] {
            pessoa_id,
            "0",
            template,
            vendor,
            encode,
        };
        this.sess.execute("Insert_bio_desktop", values, null, null);
        return(0);
    }

    /**
     * Removes a person's templates through Delete_bio_desktop and returns the session's result.
     */
    public JSONArray deleteBioDesktop(String pessoa_id) {

        String []values = new String[] {
            pessoa_id,
        };
        return this.sess.execute("Delete_bio_desktop", values, null, null);
    }

    /**
     * Parameters go in the order nsr, then device number.
     */
    public void update_Recollect_All_Nsr(String nsr, String nro) {

        String []values = new String[] {
            nsr,
            nro,
        };
        this.sess.execute("Update_Recollect_All_Nsr", values, null, null);
    }

    /**
     * Deletes the events of device nro and always returns 0.
     */
    public int deleteEvents(String nro) {

        String []values = new String[] {
            nro,
        };
        this.sess.execute("Delete_events", values, null, null);
        return(0);
    }

    /**
     * Builds a report listing each device with four extra lists, all queried by the device numero:
     * people, situation totals, synchronised events and total events.
     */
    public JSONObject statusDB() {

        IfaceJSONIter iter = new IfaceJSONIter() {
        public int perform(JSONObject jeq, Object []pars, int []count) {

            String nro = jeq.get("numero").toString();

            JSONArray jpessoas = IfpontoDB.this.sess.execute("Select_status_pessoa",new String[] { nro }, null, null);
            JSONArray jtot = IfpontoDB.this.sess.execute("Select_status_equipamento_tot",new String[] { nro }, null, null);
            JSONArray jev = IfpontoDB.this.sess.execute("Select_status_evento_sinc",new String[] { nro }, null, null);
            JSONArray jevtot = IfpontoDB.this.sess.execute("Select_status_evento_tot",new String[] { nro }, null, null);

            jeq.put("pessoas", jpessoas);
            jeq.put("situacao_total", jtot);
            jeq.put("sincronizado_total", jev);
            jeq.put("evento_total", jevtot);
            return(0);
        }};

        JSONArray eq = this.sess.execute("Select_equipamentos_StatusDB",null,null,null);
        JSONObject r = new JSONObject();

        Util.jsonIter(eq,iter,null,null);
        r.put("equipamentos", eq);
        return(r);
    }

    /**
     * Replaces a person's stored templates from user.templates. sync chooses whether the new rows
     * are written as already synchronised ("1") or not ("0"). The return value counts the
     * templates iterated.
     */
    public int updateBio(JSONObject user, boolean sync) {

        IfaceJSONIter iter = new IfaceJSONIter() {
        public int perform(JSONObject temp, Object []pars, int []count) {

            // Index 0 of pars is left null by the caller, index 1 is the person code and index 2
            // is the sincronizado flag.
            String codigo_pessoa = (String)pars[1];
            String sincronizado = (String)pars[2];

            count[0]++;

            String []defaults = new String[] {
                "vendor","unknown",
                "encode", "b64",
                "sincronizado",sincronizado,
            };

            Util.fillObject(temp,defaults);

            // The trailing null key takes its value from the one-element values array, which
            // places the person code last in the Insert_bio parameters.
            String []keys = new String[] { "sincronizado", "template", "vendor", "encode",  null };
            String []values = new String[] { codigo_pessoa };

            String []out = Util.fillStringArray(temp, keys, values);
            if(out != null)
                IfpontoDB.this.sess.execute("Insert_bio", out, null, null);
            return(0);
        }};

        String operacao = user.get("tipo").toString();
        String codigo_ifponto = user.get("codigo").toString();
        JSONArray temps = (JSONArray)user.get("templates");
        // Old templates are cleared only when new ones arrive or the person is being removed. An
        // empty or missing list on an update keeps the existing templates.
        if((temps != null && temps.size() > 0) || operacao.equals("excluir")) {
            this.sess.execute("Delete_bio", new String[] { codigo_ifponto, },null,null);
        }
        // For "excluir" the delete above is final and nothing is inserted.
        if(temps != null && !operacao.equals("excluir")) {
            int []count = new int[] { 0 };
            String sincronizado = "0";
            if(sync) sincronizado = "1";
            Util.jsonIter(temps, iter, new Object []{ null, codigo_ifponto, sincronizado }, count);
            return(count[0]);
        }
        return(0);
    }

    /**
     * Synchronises a person's cards from user.nro_cartao. The return value counts cards written,
     * excluding returned cards.
     */
    public int updateCartoes(JSONObject user) {

        IfaceJSONIter iter = new IfaceJSONIter() {
        public int perform(JSONObject card, Object []pars, int []count) {

            String codigo_pessoa = (String)pars[1];

            // A card marked returned ("devolucao" equal to "t") is deleted by its number, and
            // nothing else happens for it.
            if(card.containsKey("devolucao") && card.get("devolucao").equals("t") && card.containsKey("nro")) {
                IfpontoDB.this.sess.execute("Delete_cartao",new String[] {card.get("nro").toString(),},null,null);
                return(0);
            }

            count[0]++;
            String []defaults = new String[] {
                "tipo", "Funcionário",
                "tecnologia", "Proximidade",
                "hrinicio", "",
                "hrfim", "",
                "liberador", "0",
                "ativo", "1",
            };
            Util.fillObject(card, defaults);

            // The update key list ends with nro, while the insert list starts with nro and ends
            // with the person code taken from values. Both are passed to one execute call as an
            // update/insert pair.
            String []uKeys = new String[] { "tipo", "tecnologia", "hrinicio", "hrfim", "liberador", "ativo", "nro" };
            String []iKeys = new String[] { "nro", "tipo", "tecnologia", "hrinicio", "hrfim", "liberador", "ativo", null };
            String []values = new String[] { codigo_pessoa };

            String []uFields = Util.fillStringArray(card, uKeys, null);
            String []iFields = Util.fillStringArray(card, iKeys, values);
            if(uFields != null && iFields != null)
                IfpontoDB.this.sess.execute("Update_cartao", uFields, "Insert_cartao", iFields);

            return(0);
        }};

        String operacao = user.get("tipo").toString();
        JSONArray cards = (JSONArray)user.get("nro_cartao");
        String codigo_ifponto = user.get("codigo").toString();
        // Removing the person, or sending no card list at all, deletes every card of that person.
        if(operacao.equals("excluir") || cards == null) {
            this.sess.execute("Delete_cartoes", new String[] { codigo_ifponto, },null,null);
            return(0);
        }
        int []count = new int[] { 0 };
        Util.jsonIter(cards, iter, new Object []{ null, codigo_ifponto }, count);
        return(count[0]);
    }

    /**
     * Upserts each person in dev.pessoas, then their link to the device, their cards and their
     * templates. It returns the number of people visited, including those that were skipped.
     */
    public int updateUserList(JSONObject dev) {

        JSONArray users = (JSONArray)dev.get("pessoas");
        if(users == null)
            return(0);

        IfaceJSONIter iter = new IfaceJSONIter() {
        public int perform(JSONObject user, Object []pars, int []count) {

            String codigo_equipamento = (String)pars[1];
            HashMap<String,String> pessoas = (HashMap<String,String>)pars[2];
            HashMap<String,String> equipamentos = (HashMap<String,String>)pars[3];

            count[0]++;

            String []defaults = new String[] {
                "verificar_biometria","1",
            };
            Util.fillObject(user, defaults);

            // Device.getID gives the key of the device-specific id. When pis or cpf is absent,
            // that id key is used in their place, so the statement still gets a value in that
            // position.
            String id_ifponto_key = Device.getID(user);
            String pis_key = "pis";
            String cpf_key = "cpf";
            if(!user.containsKey("pis"))  pis_key = id_ifponto_key;
            if(!user.containsKey("cpf"))  cpf_key = id_ifponto_key;

            // In uKeys the pis value sits at index 1 and in iKeys at index 2; the leading-zero
            // stripping below depends on these positions.
            String []uKeys = new String[] { "nome", pis_key, cpf_key, id_ifponto_key, "verificar_biometria", "codigo" };
            String []uFields = Util.fillStringArray(user, uKeys, null);
            String []iKeys = new String[] { "codigo", "nome", pis_key, cpf_key, id_ifponto_key, "verificar_biometria" };
            String []iFields = Util.fillStringArray(user, iKeys, null);

            if(uFields != null && iFields != null) {

                // pis --> insere sem zeros à esquerda
                while(uFields[1].length() >= 1 && uFields[1].charAt(0) == '0')
                    uFields[1] = uFields[1].substring(1);

                // Same stripping for the insert parameters, so both statements receive, for
                // example, "12345" from "00012345".
                while(iFields[2].length() >= 1 && iFields[2].charAt(0) == '0')
                    iFields[2] = iFields[2].substring(1);

                IfpontoDB.this.sess.execute("Update_pessoa", uFields, "Insert_pessoa", iFields);

            } else {

                return(0);
            }

            // Defaults for the link step: operation "incluir" and code "0" when absent.
            defaults = new String[] {
                "cod","0",
                "codigo","0",
                "tipo","incluir",
            };
            Util.fillObject(user, defaults);

            String operacao = user.get("tipo").toString();
            // The update translates the device and person codes through the maps loaded before the
            // loop; the insert uses the raw codes.
            uFields = new String[] { user.get("cod").toString(), operacao, equipamentos.get(codigo_equipamento), pessoas.get(user.get("codigo").toString()) };
            iFields = new String[] { user.get("cod").toString(), operacao, codigo_equipamento, user.get("codigo").toString() };

            JSONArray ret = IfpontoDB.this.sess.execute("Update_pessoa_equipamento", uFields, "Insert_pessoa_equipamento",iFields);
            if(ret != null && ((JSONObject)ret.get(0)).containsKey("error")
                && ((JSONObject)ret.get(0)).get("error").toString().equals("0"))
            {
                // Cards and templates are written only after the device link succeeds, and
                // templates are stored as already synchronised.
                IfpontoDB.this.updateCartoes(user);
                IfpontoDB.this.updateBio(user,true);
            } else
                return(0);

            return(0);
        }};

        // Both lookup maps are loaded once per call and shared by every callback through pars[2]
        // and pars[3].
        HashMap<String,String> pessoas = this.selectUserListPessoa();
        HashMap<String,String> equipamentos = this.selectUserListEquipamento();

        int []count = new int[] { 0 };
        String codigo_ifponto = dev.get("codigo").toString();

        Util.jsonIter(users, iter, new Object []{ null, codigo_ifponto, pessoas, equipamentos }, count);
        return(count[0]);
    }

    public JSONArray updateUserDesktop(String sync, String desc) {

        String []values = new String[] {
            sync,
            desc,
        };
        return(this.sess.execute("Update_pessoa_equipamento_biodesk", values,null,null));
    }

    public HashMap<String,String> selectUserListPessoa() {

        return(this.sess.getHash("Select_pessoa",null));
    }

    public HashMap<String,String> selectUserListEquipamento() {

        return(this.sess.getHash("Select_equipamento",null));
    }

    /**
     * Wraps a bare person list and device code into the object shape the other overload reads.
     */
    public int updateUserList(JSONArray jpessoas, int codigo_ifponto_device) {

        JSONObject dev = new JSONObject();
        dev.put("pessoas", jpessoas);
        dev.put("codigo", codigo_ifponto_device);
        return(this.updateUserList(dev));
    }

    /**
     * Upserts each device. After a successful write it applies an NSR override when one is given,
     * and then the device's people. It returns the number of devices written.
     */
    public int updateDevices(JSONArray devs) {

        IfaceJSONIter iter = new IfaceJSONIter() {
        public int perform(JSONObject dev, Object []pars, int []count) {

            String []defaults = new String[] {
                "user", "",
                "pass", "",
                "json_config", "",
                "diferenca_horario", "0",
            };
            Util.fillObject(dev, defaults);

            String []uKeys = new String[] { "modelo", "nome", "ip", "porta", "user", "pass", "json_config", "diferenca_horario", "codigo" };
            String []uFields = Util.fillStringArray(dev, uKeys, null);
            // uKeys.length-3 is the json_config position (index 6); an empty config is stored as
            // "{}" so it stays valid JSON.
            if(uFields[uKeys.length-3].equals(""))
                uFields[uKeys.length-3] = "{}";

            String []iKeys = new String[] { "codigo", "nro", "modelo", "nome", "ip", "porta", "user", "pass", "json_config" };
            String []iFields = Util.fillStringArray(dev, iKeys, null);
            // In the insert key list json_config is the last position, and it gets the same
            // empty-to-"{}" rule.
            if(iFields[iKeys.length-1].equals(""))
                iFields[iKeys.length-1] = "{}";
                    
            if(iFields != null && uFields != null) {

                JSONArray ret = IfpontoDB.this.sess.execute("Update_equipamento", uFields, "Insert_equipamento",iFields);
                if(ret != null && ret.size() >= 1 && ((JSONObject)ret.get(0)).containsKey("error")
                    && ((JSONObject)ret.get(0)).get("error").toString().equals("0"))
                {
                    // The override is stored in siin_nsr under the device codigo (iFields[0]), and
                    // updateOffs applies it once on its next run.
                    if(dev.containsKey("nsr_modificar") && dev.get("nsr_modificar") != null)
                    {
                        String []values = new String[] { dev.get("nsr_modificar").toString(), iFields[0] };
                        IfpontoDB.this.sendMessage(Verbosity.DEBUG, "SIIN_NSR CHANGED TO modified");
                        IfpontoDB.this.sess.execute("Update_equipamento_siin_nsr", values, null, null);
                    }

                    count[0]++;

                    // People are only synchronised for devices whose own write succeeded. The log
                    // line shows the device name and how many people were visited.
                    if(dev.containsKey("pessoas")) {
                        int n = IfpontoDB.this.updateUserList(dev);
                        if(n > 0)
                            IfpontoDB.this.sendMessage(Verbosity.INFO, "\t" + dev.get("nome").toString() + ": " + n);
                    }

                } else
                    return(0);
            } else
                return(0);

            return(0);
        }};

        int []count = new int[] { 0 };
        Util.jsonIter(devs, iter, new Object []{ }, count);
        return(count[0]);
    }

    /**
     * Runs one statement with no parameters and reports whether its first result row has error
     * "0".
     */
    public boolean disableDevices() {

        JSONArray ret = this.sess.execute("Update_inativa_equipamentos", null,null,null);
        if(ret != null && ret.size() >= 1 && ((JSONObject)ret.get(0)).containsKey("error")
            && ((JSONObject)ret.get(0)).get("error").toString().equals("0"))
            return(true);
        return(false);
    }

    /**
     * Replaces all access-control data in one go. When any of the five sections is missing it
     * returns -1 before deleting anything; otherwise every table is cleared and refilled, and it
     * returns 0.
     */
    public int updateAcesso(JSONObject jacesso) {

        IfaceJSONIter iter = new IfaceJSONIter() {
        public int perform(JSONObject jobj, Object []pars, int []count) {

            String tb = (String)pars[0];
            // pars[0] carries the table name so that one callback can handle all five sections.
            if(tb.equals("nivel")) {

                String []values = new String[] {
                    jobj.get("nome").toString(),
                    jobj.get("codigo").toString(),
                };
                IfpontoDB.this.sess.execute("Insert_Nivel",values,null,null);
                return(0);
            }
            if(tb.equals("leitor_nivel")) {

                String []values = new String[] {
                    jobj.get("codigo").toString(),
                    jobj.get("cod_nivel").toString(),
                    jobj.get("cod_leitor").toString(),
                };
                IfpontoDB.this.sess.execute("Insert_Equipamento_Nivel",values,null,null);
                return(0);
            }
            if(tb.equals("nivel_pessoa")) {

                String []values = new String[] {
                    jobj.get("cod_pessoa").toString(),
                    jobj.get("cod_nivel").toString(),
                };
                IfpontoDB.this.sess.execute("Insert_Pessoa_Nivel",values,null,null);
                return(0);
            }
            if(tb.equals("intervalo")) {

                // bitmask of week days, starting at bit 1
                String []week = { "dom", "seg", "ter", "qua", "qui", "sex", "sab", "fer" };
                // p is doubled before each test, so bit 0 is never used: dom=2, seg=4, ter=8,
                // qua=16, qui=32, sex=64, sab=128, fer=256. For example, only seg and sex set
                // gives 4+64=68.
                int day = 0, p = 1;
                for(String d:week) {
                    p = p * 2;
                    if(jobj.containsKey(d) && jobj.get(d).toString().equals("1"))
                        day += p;
                }

                // substring(11) drops the first 11 characters. For inicio in the form yyyy-MM-dd
                // HH:mm:ss that leaves HH:mm:ss.
                String []values = new String[] {
                    jobj.get("nome").toString(),
                    jobj.get("inicio").toString().substring(11),
                    jobj.get("fim").toString().substring(11),
                    day+"",
                    jobj.get("codigo").toString(),
                };
                IfpontoDB.this.sess.execute("Insert_Intervalo",values,null,null);
                return(0);
            }
            if(tb.equals("intervalo_leitor_nivel")) {

                String []values = new String[] {
                    jobj.get("cod_leitor_nivel").toString(),
                    jobj.get("cod_intervalo").toString(),
                };
                IfpontoDB.this.sess.execute("Insert_Intervalo_Equipamento_Nivel",values,null,null);
                return(0);
            }

            System.out.println("Tabela desconhecida");
            return(0);
        }};

        // Sections are inserted in this order, so levels exist before the rows that refer to them.
        String []tables = new String[] {
            "nivel",
            "leitor_nivel",
            "nivel_pessoa",
            "intervalo",
            "intervalo_leitor_nivel",
        };
        // Checks every section first so that a partial payload never triggers the deletes below.
        for(String tb:tables)
            if(!jacesso.containsKey(tb))
                return(-1);

        this.sess.execute("Delete_Nivel",null,null,null);
        this.sess.execute("Delete_Equipamento_Nivel",null,null,null);
        this.sess.execute("Delete_Pessoa_Nivel",null,null,null);
        this.sess.execute("Delete_Intervalo",null,null,null);
        this.sess.execute("Delete_Intervalo_Equipamento_Nivel",null,null,null);

        // An unknown table name in this loop is impossible, since only these five names are
        // passed; the callback's final branch only prints a message.
        for(String tb:tables)
            Util.jsonIter((JSONArray)jacesso.get(tb),iter,new Object[] { tb },null);

        return(0);
    }

    /**
     * Shallow copy that shares the connection and the static config but drops the session. The
     * caller must open the clone before querying, and the method returns null if cloning fails.
     */
    public IfpontoDB clone() {

        try {
            IfpontoDB db = (IfpontoDB)super.clone();
            db.sess = null;
            return db;
        } catch (CloneNotSupportedException cnse) {
            cnse.printStackTrace();
            return(null);
        }
    }

    /**
     * Command-line tester that opens a database file and calls one public method by name, with
     * typed arguments given as type/value pairs.
     */
    public static final void main(String args[]) throws IOException {

        Method []meths = IfpontoDB.class.getMethods();

        // Lists the public methods whose names start with get, insert, disable, update or roll,
        // together with their parameter types, as the available commands.
        if(args.length < 2) {
            System.err.println("pritaDex - DB Test");
            System.err.println("\nUso:");
            System.err.println("\tshell$ java com.pritadex.ifponto.IfpontoDB <SQLITE> <METHOD> <TYPE> <VALUE> ... <TYPE N> <VALUE N>");
            System.err.println("\nOnde <CMD>:");
            for(Method m:meths) {
                String nm = m.getName();
                if(nm.startsWith("get") || nm.startsWith("insert") || nm.startsWith("disable") || nm.startsWith("update") || nm.startsWith("roll")) {
                    System.err.print("\t"+nm+"(");
                    Type []tps = m.getGenericParameterTypes();
                    for(int k=0;k<tps.length;k++) {
                        if(k > 0)
                            System.err.print(", ");
                        System.err.print(tps[k].toString());
                    }
                    System.err.println(")");
                }
            }
            System.err.println("\nExemplos:");
            System.err.println("\tshell$ java com.pritadex.ifponto.Ifponto - getDevices");
            System.err.println("\tshell$ java com.pritadex.ifponto.Ifponto - updateDevices JSONArray list.json");
            System.err.println("\tshell$ java com.pritadex.ifponto.Ifponto - getDeviceByNro int 10");
            System.err.println();
            System.exit(1);
        }

        Observer obs = new Observer() {
        public void onMessage(Producer prod, int vl, String text, int arg) { System.out.println(prod.getClass()+"|"+arg+"|"+text); }
        public void onMessage(Producer prod, int vl, String text) { onMessage(prod, vl, text, 0); }};

        // "-" as the first argument keeps the default ./conf/ifponto.db.
        String dbfile = "./conf/ifponto.db";
        if(!args[0].equals("-"))
            dbfile = args[0];
        String cmd = args[1];

        // JSON arguments are given as file names; replace them with the file contents
        for(int k=2;k+1<args.length;k++) {

            // For a JSON type such as JSONArray, the value after it is a file name, and its
            // contents replace it before the call.
            if(args[k].startsWith("JSON"))
                args[k+1] = new String(Files.readAllBytes(Paths.get(args[k+1])));
        }

        // Passes null observers to the constructor and init; the printing observer is only used
        // for open.
        IfpontoDB idb = new IfpontoDB(null, null);
        idb.init(new String[] { "DB", dbfile }, null);

        if(!idb.open(obs)) {
            System.err.println("Falha ao tentar inicializar banco de dados: "+dbfile);
            return;
        }

        String ret = null;
        // callStringMethod receives the array as "method", name, then type/value pairs, so the
        // database path in args[0] is overwritten after it has been used.
        args[0] = "method"; // args: method <METHOD> <TYPE> <VALUE> ...
        try {
            ret = idb.callStringMethod(args);
        } catch(NoSuchMethodException nsme) {
            System.err.println("Metodo nao encontrado: "+nsme.getMessage());
        }

        // After the command, prints how many devices and people the lookup maps hold as a quick
        // check of the database contents.
        HashMap<String,String> map = idb.selectUserListEquipamento();
        System.out.println("equipamentos: " + map.size());
        map = idb.selectUserListPessoa();
        System.out.println("pessoas: " + map.size());

        idb.close();

        if(ret == null)
            System.err.println("Retorna void ou Falha ao tentar executar: "+cmd);
        else
            System.out.println(ret);
    }
}
