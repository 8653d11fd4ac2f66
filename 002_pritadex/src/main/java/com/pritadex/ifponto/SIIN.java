/*
 * Runs a background loop that synchronizes the local IfpontoDB database with a remote web service
 * and reports progress to SIINListener objects. On each pass, run builds a JSON request from
 * active devices, pending people, pending templates and event files in the offs directory. It
 * encrypts the request with RC4 and posts it, and processResponse then applies the reply to the
 * database and the ini config. The loop then consumes result, acesso, user and status files from
 * the same directory and waits at least sixty seconds before repeating. The instance, its thread,
 * the listener array, the enabled and alive flags and the set of files to delete are all static,
 * so getInstance hands out one shared state. statusDB separately writes a text report of the
 * database status to a log file.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.ConcurrentListener;
import com.pritadex.utils.FiledirIter;
import com.pritadex.utils.Getopts;
import com.pritadex.utils.IfaceFilePerform;
import com.pritadex.utils.IfaceJSONIter;
import com.pritadex.utils.Observer;
import com.pritadex.utils.Producer;
import com.pritadex.utils.Util;
import com.pritadex.utils.Verbosity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import javax.crypto.Cipher;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * sendMessage, addObserver, observers, concurrentCall and androidContext are used here without
 * being declared, so they come from Producer; Runnable makes the instance the body of the static
 * SIIN thread.
 */
public class SIIN extends Producer implements Runnable {
    public final static String OS = System.getProperty("os.name").toLowerCase();
    /**
     * Directory scanned for device files; a device's code and number sit in each file name as
     * _c<code>_n<nro>_, and the prefixes below pick which files each step reads.
     */
    public final static String PATH_OFFS = "offs";
    public final static String OFF_PREFIX = "off_";
    public final static String RESULT_PREFIX = "result_";
    public final static String ACESSO_PREFIX = "acesso";
    public final static String USER_PREFIX = "user_";
    public final static String STATUS_PREFIX = "status_";
    public final static String JSON_SUFFIX = ".json";


    /**
     * Grows by one slot per addListener call; being static, it is shared by every SIIN object.
     */
    private static SIINListener []listeners = null;
    private static SIIN siin = null;
    private static Thread thread = null;

    /**
     * Filled by getFileOffs with the off_ files sent in the current request; run deletes them only
     * after a successful reply and clears the set after every pass either way.
     */
    protected final static HashSet<String> delete_files = new HashSet<String>();

    protected static Observer observer = null;
    /**
     * Changed through notifyEnable: true once a key is given, false when the key is null.
     */
    protected static boolean enabled = false;
    /**
     * Read by run at the top of each pass; clearing it ends the loop only after the current pass,
     * idle wait included.
     */
    protected static boolean alive = false;
    protected IfpontoDB idb = null;

    /**
     * Passed to onProgress; a pass moves progressPos through steps 1 to 8, while notifyIdle sets
     * progressTotal to 60 for its countdown.
     */
    public int progressPos = 0;
    public int progressTotal = 8; // passos do progresso de sincronizacao
    public String notify = "";

    /**
     * Later calls return the existing instance and ignore their arguments; the thread made on the
     * first call is not started here.
     */
    public static SIIN getInstance(String [] args, IfpontoDB db, SIINListener sl) {
        if (siin != null)
            return siin;

        siin = new SIIN(args, db, sl);
        thread = new Thread(siin, "SIIN");
        return siin;
    }

    private SIIN(String []args, IfpontoDB db, SIINListener sl) {
        // The same listener goes to Producer, is kept as the static observer and is added to the
        // listener array.
        super(sl);
        this.idb = db;
        observer = sl;
        addListener(sl);
    }

    protected void setEnable(boolean e) {
        enabled = e;
    }

    /**
     * Copies the array into one a slot longer and returns the new count; a null listener is
     * ignored and 0 returned, and a listener added twice receives every event twice.
     */
    protected int addListener(SIINListener sl) {
        if (sl == null)
            return 0;

        if (listeners == null) {
            listeners = new SIINListener[] { sl };
            return 1;
        }

        int len = listeners.length;
        SIINListener [] list = new SIINListener[len+1];

        for (int i = 0; i < len; i++)
            list[i] = listeners[i];
        list[len] = sl;
        listeners = list;
        return len+1;
    }

    /**
     * With alive true each listener gets onStart; with false each gets onStop, and progress is
     * reset and sent once per listener, so n listeners get n identical stop updates.
     */
    protected void notifyLoop(boolean alive) {
        if (listeners == null)
            return;

        for (SIINListener sl: listeners) {
            if (alive == true)
                sl.onStart();
            else {
                sl.onStop();
                this.progressPos = 0;
                this.notify = "Modulo parado";
                notifyProgress();
            }
        }
    }

    protected void notifyProgress() {
        if (listeners == null)
            return;

        for (SIINListener sl: listeners)
            sl.onProgress(this.progressTotal, this.progressPos, this.notify);
    }

    /**
     * A null msg means success, setting progress to step 8; otherwise onFail gets the message and
     * progress goes back to 0. One progress update follows after every listener has been told.
     */
    protected void notifyFinalize(String msg) {
        if (listeners == null)
            return;

        for (SIINListener sl: listeners) {
            if (msg == null) {
                sl.onSynchronized();
                this.progressPos = 8; // Total progress
                this.notify = "Sincronizado";
            }
            else {
                sl.onFail(msg);
                this.progressPos = 0;
                this.notify = "Falha na sincronização";
            }
        }
        notifyProgress();
    }

    /**
     * The flag is set before the listener check, so it changes even when nobody is listening.
     */
    protected void notifyEnable(String key) {
        if (key == null) {
            setEnable(false);
        }
        else {
            setEnable(true);
        }

        if (listeners == null)
            return;

        for (SIINListener sl: listeners) {
            sl.onEnable(key);
        }
    }

    /**
     * Blocks the calling thread for sixty one-second sleeps, sending progress i of 60 with a null
     * message each second; an interrupt only cuts one sleep short. With no listeners it returns at
     * once without waiting.
     */
    protected void notifyIdle() {
        int i = 0;
        final int loop = 60;

        if (listeners == null)
            return;

        for (SIINListener sl: listeners) {
            sl.onIdle();
        }

        // Wait
        for (i=0; i < loop; i++) {
            this.progressTotal = loop;
            this.progressPos = i;
            this.notify = null;
            notifyProgress();
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e) { }
        }
    }

    /**
     * Stores the current time in seconds and the message, and copies the message under
     * notificacoes as well.
     */
    protected void makeStatus(JSONObject jstatus, String msg) {
        long unixtime = (new java.util.Date()).getTime() / 1000;
        jstatus.put("unixtime", unixtime);
        jstatus.put("msg", msg);
        jstatus.put("notificacoes", jstatus.get("msg"));
    }

    /**
     * Collects events from one device's off_ files, matched by the _c<cod>_n<nro>_ fragment in the
     * name, reading at most limit files. For cod 6 and nro 200 it accepts off_c6_n200_x.json but
     * not off_c6_n2000_x.json, because the fragment ends in an underscore. Each accepted file is
     * queued in delete_files, and its largest nsr is written back through updateNsr.
     */
    protected JSONArray getFileOffs(final String nro, final String cod,
                                    final int limit) {

        IfaceFilePerform f_iter = new IfaceFilePerform() {
            @Override
            public int filePerform(String filename, Object user_data)
                throws IOException {

                // user_data is the array built at the bottom: the shared result array, a
                // one-element file counter and the database.
                Object []pars = (Object [])user_data;
                JSONArray offs = (JSONArray)pars[0];
                int []qty = (int [])pars[1];
                IfpontoDB db = (IfpontoDB)pars[2];

                // Once limit files have been accepted, each later file is answered with 1 without
                // being read.
                if (qty[0] >= limit)
                    return 1;

                String ref = "_c" + cod + "_n" + nro + "_";
                if (filename.indexOf(ref) < 0) {

                    return 0;
                }

                JSONArray jcontent = Util.loadJSONArrayFile(SIIN.this,
                                                            filename);
                // A file that fails to load is neither counted nor queued for deletion.
                if (jcontent == null)
                    return 0;

                IfaceJSONIter j_iter = new IfaceJSONIter() {
                    @Override
                    public int perform(JSONObject off, Object []pars, int []count) {


                        // Every object is appended to the shared array; count[0] tallies events
                        // and count[1] keeps the largest nsr, so nsr values 10, 15 and 12 leave
                        // count[1] at 15.
                        JSONArray offs = (JSONArray)pars[0];

                        offs.add(off);
                        int nsr = 0;
                        if (off.containsKey("nsr")) {
                            // A non-numeric nsr makes Integer.parseInt throw
                            // NumberFormatException, which nothing here catches.
                            nsr = Integer.parseInt(off.get("nsr").toString());
                            if (count[1] < nsr)
                                count[1] = nsr;
                        }
                        count[0]++;

                        return 0; // process
                    }
                };

                // The file counts toward limit and is queued for deletion before its events are
                // read.
                qty[0]++;
                delete_files.add(filename);

                // Contadores inicializados
                int []count = new int [] { 0, 0 };
                // A file with no nsr values still updates the stored NSR, with 0.
                Util.jsonIter(jcontent, j_iter, new Object[] { offs }, count);

                // Atualiza o NSR atual com o maior NSR lido
                db.updateNsr(cod, count[1] + "");

                return 0;
            }
        };

        // A single-element array lets the anonymous class bump a counter shared across files.
        int []qty = new int [] { 0 };
        JSONArray offs = new JSONArray();

        FiledirIter dir = new FiledirIter(SIIN.PATH_OFFS);
        dir.perform(f_iter, SIIN.OFF_PREFIX, SIIN.JSON_SUFFIX,
                    new Object[] { offs, qty, this.idb });
        return offs;
    }

    protected JSONArray getStatusDevices(IfpontoDB db, JSONObject jdata) {
        IfaceJSONIter iter = new IfaceJSONIter() {

            @Override
            public int perform(JSONObject jdev, Object []pars, int []c) {
                // Devices whose ativo is "0" are skipped and get no entry.
                if (jdev.get("ativo").toString().equals("0"))
                    return 0;

                // Pega equipamentos ativos
                IfpontoDB db = (IfpontoDB)pars[0];
                JSONArray res = (JSONArray)pars[1];
                String nro = jdev.get("nro").toString();
                String cod = jdev.get("codigo").toString();
                JSONObject jstatus = new JSONObject();
                JSONArray jeventos = null;

                try {
                    // A status that is not a JSON object raises ClassCastException and is replaced
                    // by a fresh OFFLINE status, with a warning logged.
                    jstatus = (JSONObject)jdev.get("status");
                }
                catch (ClassCastException cce) {
                    String msg = "OFFLINE.";

                    SIIN.this.sendMessage(Verbosity.WARN, msg);
                    jstatus = new JSONObject();
                    makeStatus(jstatus, msg);
                }

                jstatus.put("codigo", cod);
                jstatus.put("nro", nro);

                // QTD_OFF_FILES caps both the people read from the database and the off_ files
                // read for this device.
                int limit = Integer.parseInt(IfpontoDB.config.
                                             get("QTD_OFF_FILES").toString());

                // Usuarios ainda nao sincronizados no DB
                JSONArray jpessoas = db.getNotSyncResults(Integer.parseInt(nro),
                                                          limit);
                // Eventos lidos dos arquivos offs do equipamento
                jeventos = getFileOffs(nro, cod, limit);

                if (jeventos != null)
                    jstatus.put("eventos", jeventos);

                if (jpessoas != null)
                    jstatus.put("pessoas", jpessoas);

                res.add(jstatus);
                return 0;
            }
        };

        JSONArray res = new JSONArray();
        JSONArray devs = db.getDevices();

        // Without a device list the result is an empty array.
        if (devs == null)
            return new JSONArray();

        Util.jsonIter(devs, iter, new Object[] { db, res }, null);

        if (res == null || res.size() < 1)
            return res;

        // Templates are not tied to a device; they ride on the first active device's entry, and
        // only when at least one device is active.
        JSONObject dev0 = (JSONObject)res.get(0);
        int limit = Integer.parseInt(IfpontoDB.config.get("QTD_OFF_FILES").toString());
        JSONArray jtemps = db.getNotSyncBios(limit);
        if (jtemps != null && jtemps.size() > 0)
            dev0.put("templates", jtemps);

        return res;
    }

    /**
     * processSIIN Processa e retorna resposta da comunicacao.
     * Resposta invalida sera retornado NULL.
     */
    protected JSONObject processSIIN(IfpontoDB db) {

        // Run over the device entries built for the request once the server answers erro 0, so the
        // people and templates that were sent get marked as synchronized.
        IfaceJSONIter iter = new IfaceJSONIter() {
            @Override
            public int perform(JSONObject dev, Object []pars, int []c) {
                SIIN.this.progressPos = 3;
                SIIN.this.notify = "Atualiza eventos sincronizados";
                SIIN.this.notifyProgress();

                // Atualiza tabela de pessoas sincronizadas
                SIIN.this.progressPos = 4;
                SIIN.this.notify = "Atualiza pessoas sincronizadas";
                SIIN.this.notifyProgress();
                if (dev.containsKey("pessoas")) {
                    db.updateSyncResults((JSONArray)dev.get("pessoas"));
                }
                // Atualiza templates sincronizados
                SIIN.this.progressPos = 5;
                SIIN.this.notify = "Atualiza templates sincronizados";
                SIIN.this.notifyProgress();
                if (dev.containsKey("templates")) {
                    db.updateSyncBios((JSONArray)dev.get("templates"));
                }
                return 0;
            }
        };

        long now = (new java.util.Date()).getTime() / 1000;
        JSONObject jdata = new JSONObject();
        JSONObject jinfo = Util.getInfo(androidContext);
        JSONArray devs = new JSONArray();
        String webhost = IfpontoDB.config.get("WEBHOST");
        String webport = IfpontoDB.config.get("WEBPORT");
        String clientid = IfpontoDB.config.get("CLIENTID");
        String siinpath = IfpontoDB.config.get("SIIN_PATH");
        String id = IfpontoDB.config.get("ID");
        String chave = IfpontoDB.config.get("CHAVE");
        String readers = IfpontoDB.config.get("READERS");
        String key = "";

        // Informacoes JSON
        jdata.put("modulo", "SIIN");
        jdata.put("versao", Version.getFormatedText());
        jdata.put("info", jinfo);
        jinfo.put("READERS", readers);
        jinfo.put("CHAVE", chave);
        jinfo.put("CLIENTID", clientid);
        jinfo.put("ID", id);

        // Pacote de lista de equipamentos
        long start = System.currentTimeMillis();
        // With a stored CHAVE, devices are sent, and the RC4 key is two hex digits from bits 16-23
        // of now, then CHAVE, then two hex digits from bits 8-15; now 0x12345678 with CHAVE K
        // gives "34K56".
        if (chave != null && chave.equals("") == false) {
            devs = getStatusDevices(db, jdata);
            jdata.put("equipamentos", devs); // Buscar equipamentos que estejam ativos
            key = String.format("%02X%s%02X", (now >> 16) & 0xFF,
                                chave,
                                (now >> 8) & 0xFF);

        }
        else {
            // Without CHAVE no devices are sent, and the key is the part of CLIENTID after its
            // first slash, so "abc/xyz" gives "xyz"; with no slash indexOf is -1 and the whole
            // CLIENTID is used.
            int i = clientid.indexOf("/");
            key = clientid.substring(i+1);
        }
        // A null from processRC4 is taken as a bad key and ends the pass with null.
        byte []dados = Util.processRC4(Cipher.ENCRYPT_MODE, key, jdata.toString().getBytes());
        if (dados == null) {
            sendMessage(Verbosity.ERROR, "Possível chave inválida - verificar CLIENTID");
            return null;
        }

        // The server gets the same unixtime used to build the key, together with the base64
        // ciphertext.
        String []post = { "unixtime", "" + now,
                          "dados", Util.byte2base64(dados) };

        String query = clientid+"/db/"+siinpath;

        // READERS is sent as a bracketed list; %5B and %5D are the URL encodings of [ and ].
        if (!readers.equals(""))
            query += "?nros=%5B" + readers + "%5D";

        String protocol = "https";
        // Only port 80 selects http; any other port uses https.
        if (webport.equals("80"))
            protocol = "http";

        URL url = Util.getURL(protocol, webhost,
                              webport,
                              query);

        sendMessage(Verbosity.DEBUG, "JSON Request: " + jdata.toString());
        sendMessage(Verbosity.DEBUG, "HOST: " + url.toString());

        String resp = null;

        JSONObject jresp = null;
        Util.logElapsed(this, "Pacote JSON", start);
        start = System.currentTimeMillis();
        this.progressPos = 2;
        this.notify = "Envia requisição ao sistema";
        notifyProgress();
        // A null or empty reply is reported as a communication error, and the pass returns null.
        String b64 = Util.sendFORM(this, url, post, 60*60);
        if (b64 == null || b64.length() < 1) {
            String msg = "Erro ao tentar acessar servidor.";
            sendMessage(Verbosity.FATAL, msg,
                        IFPONTO_config.valueOf("ERRO_COMUNICACAO").codigo);
            return null;
        }

        // A reply starting with { is taken as plain JSON; anything else is treated as base64 RC4
        // data and decrypted with the same key.
        if (b64.charAt(0) == '{') {
            resp = b64;
        }
        else {
            byte [] cipher = Util.base642byte(b64);
            resp = new String(Util.processRC4(Cipher.DECRYPT_MODE, key, cipher));
        }

        try {
            JSONParser parser = new JSONParser();
            jresp = (JSONObject)parser.parse(resp);

            // String.valueOf turns a missing erro into "null", so marking runs only for an
            // explicit 0, given as a number or a string.
            if ("0".equals(String.valueOf(jresp.get("erro"))))
                Util.jsonIter(devs, iter, null, null);

        }
        catch (ParseException pe) {
            // After a parse error jresp stays null, which run reports as a communication failure.
            sendMessage(Verbosity.ERROR, "Servidor não está respondendo adequadamente - Verifique o nome do sistema CLIENTID.");
            sendMessage(Verbosity.ERROR, "Falha ao tentar abrir JSON:");
            sendMessage(Verbosity.ERROR, resp);
        }

        Util.logElapsed(this, "Sincronização ifPonto", start);
        return jresp;
    }

    /**
     * Returns true when the reply was applied: erro 0 enables the module with the stored CHAVE, a
     * returned id replaces CHAVE, and an equipamentos array updates the device table. Any nonzero
     * erro fails the pass, and one that carries msg also clears CHAVE in the ini file.
     */
    protected boolean processResponse(IfpontoDB db, JSONObject jdata) {
        if (jdata.containsKey("erro") == false) {
            notifyFinalize("Serviço Indisponível. (1)");
            return false;
        }

        try {
            int err = Integer.parseInt(jdata.get("erro").toString());
            // erro 1 disables the module; other nonzero codes leave the enabled flag unchanged but
            // still fail below.
            if (err == 0) {
                notifyEnable(IfpontoDB.config.get("CHAVE").toString());
            }
            else if (err == 1) {
                notifyEnable(null);
            }

            if (err != 0) {
                if (jdata.containsKey("msg")) {
                    notifyFinalize(jdata.get("msg").toString());
                    IfpontoDB.config.put("CHAVE", "");
                    Getopts.saveIniFile(IfpontoDB.config, IfpontoDB.INIFILE);
                    return false;
                }
                notifyFinalize("Serviço indisponível. (2)");
                return false;
            }

            // Chave
            if (jdata.containsKey("id")) {
                // A returned id becomes the new CHAVE, is saved to the ini file and ends
                // processing, so equipamentos is not read in this pass.
                String key = jdata.get("id").toString();
                IfpontoDB.config.put("CHAVE", key);
                Getopts.saveIniFile(IfpontoDB.config, IfpontoDB.INIFILE);
                notifyEnable(key);
                return true;
            }

            // Equipamentos
            if (jdata.containsKey("equipamentos") == false)
                return true; // Sem nada para atualizar

            this.progressPos = 7;
            this.notify = "Inicia atualização do banco";
            long start = System.currentTimeMillis();
            notifyProgress();

            int n = db.updateDevices((JSONArray)jdata.get("equipamentos"));
            sendMessage(Verbosity.INFO, "Total equipamentos: " + n);
            Util.logElapsed(this, "Atualização banco", start);
        }
        catch (IOException ioe) {
            sendMessage(Verbosity.ERROR, "Falha ao tentar salvar: " + IfpontoDB.INIFILE);
        }
        catch (NumberFormatException nfe) {
            sendMessage(Verbosity.ERROR, "Erro interno.");
            return false;
        }
        return true;
    }


    /**
     * Formats db.statusDB() into a text report with one block per device, covering its event
     * summary, sync totals and people, and writes it to statusDB.txt in Device.path_log; the
     * returned string is always empty. Without a database it opens its own through
     * SIINServer.server, and the database is closed at the end in both cases.
     */
    public static String statusDB(IfpontoDB db) {
        IfaceJSONIter iterevt = new IfaceJSONIter() {
            @Override
            public int perform(JSONObject jevt, Object []pars, int []count) {
                // Writes the total and, when present and non-null, the sync status, then a
                // separator line.
                StringBuffer sb = (StringBuffer)pars[0];
                if (jevt.containsKey("total"))
                    sb.append(String.format("total: %s    ", jevt.get("total").toString()));
                if (jevt.containsKey("sincronizado") == false ||
                    jevt.get("sincronizado") == null) {
                }
                else {
                    sb.append(String.format("status: %s   \r\n",
                                            jevt.get("sincronizado").toString()));
                }

                sb.append("########################################################################################\n");

                return 0;
            }
        };

        IfaceJSONIter iterep = new IfaceJSONIter() {
            @Override
            public int perform(JSONObject jep, Object []pars, int []count) {
                StringBuffer sb = (StringBuffer)pars[0];

                // Writes one line per person: pis, then situacao left-aligned in 20 columns, then
                // nome.
                if (jep.containsKey("pis"))
                    sb.append(String.format("%s   ", jep.get("pis").toString()));

                if (jep.containsKey("situacao"))
                    sb.append(String.format("%-20s   ", jep.get("situacao").toString()));

                if (jep.containsKey("nome"))
                    sb.append(String.format("%s\r\n", jep.get("nome").toString()));

                return 0;
            }
        };

        IfaceJSONIter iterev = new IfaceJSONIter() {
            @Override
            public int perform(JSONObject jevt, Object []pars, int []count) {
                StringBuffer sb = (StringBuffer)pars[0];
                // Writes the NSR, last update and last event, skipping nsr and datahora when they
                // are null.
                if (jevt.containsKey("nsr") == false ||
                    jevt.get("nsr") == null) {
                }
                else {
                    sb.append(String.format("NSR: %s    ", jevt.get("nsr").toString()));
                }

                if (jevt.containsKey("dtcadastro"))
                    sb.append(String.format("ultima atualizacao: %s    ", jevt.get("dtcadastro").toString()));

                if (jevt.containsKey("datahora") == false ||
                    jevt.get("datahora") == null) {
                }
                else {
                    sb.append(String.format("ultimo evento: %s\r\n",
                                            jevt.get("datahora").toString()));
                }

                return 0;
            }
        };

        IfaceJSONIter iter = new IfaceJSONIter() {
            @Override
            public int perform(JSONObject jeq, Object []pars, int []count) {
                StringBuffer sb = (StringBuffer)pars[0];
                sb.append("########################################################################################\n");
                // numero and nome are read without checks, so every device entry must carry both.
                sb.append(String.format("%s - ", jeq.get("numero").toString()));
                sb.append(String.format("%s\r\n", jeq.get("nome").toString()));

                Util.jsonIter((JSONArray)jeq.get("evento_total"),
                              iterev, new Object[] { sb }, null);

                Util.jsonIter((JSONArray)jeq.get("sincronizado_total"),
                              iterevt, new Object[] { sb }, null);

                Util.jsonIter((JSONArray)jeq.get("pessoas"),
                              iterep, new Object[] { sb }, null);
                sb.append("\r\r\n\n");
                return 0;
            }
        };

        if (db == null) {
            db = new IfpontoDB(new String [] { }, null);
            db.init(new String[] { }, SIINServer.server);
            db.open(null, SIINServer.server);
        }

        JSONObject jres = db.statusDB();
        db.close();

        StringBuffer sb = new StringBuffer();
        Util.jsonIter((JSONArray)jres.get("equipamentos"), iter,
                      new Object[] { sb }, null);

        Date dt = new Date();
        String fileresult = Device.path_log+
            File.separator+"statusDB.txt";
        try {
            // FileWriter without append overwrites the previous report; an empty report is
            // replaced by the empty-database message.
            FileWriter file = new FileWriter(fileresult);
            if (sb.toString().length() != 0)
                file.write(dt.toString() + "\n\n" + sb.toString());
            else
                file.write("Banco de dados está vazio.");

            file.flush();
            file.close();
        }
        catch (IOException e) {
            System.err.println("Falha ao tentar criar o arquivo: " +
                               fileresult);
        }

        return "";

    }

    /**
     * Splits the file name on _ optionally followed by c or n, so off_c6_n200_x.json gives off, 6,
     * 200, x.json and fills cod_nro with 6 and 200. Fewer than three parts, or content that fails
     * to load, yields null and leaves cod_nro untouched.
     */
    private Object parseFile(Producer prod, String filename, String []cod_nro) {
        File f = new File(filename);
        String[] tk = f.getName().split("_[cn]?");

        if (tk.length < 3)
            return null;

        Object json = Util.loadJSONFile(prod, filename);

        if (json == null)
            return null;

        cod_nro[0] = tk[1];
        cod_nro[1] = tk[2];

        prod.sendMessage(Verbosity.DEBUG, "Process: " + filename);

        return json;
    }

    /**
     * Applies one device file to the database according to its prefix and then deletes it; status_
     * and acesso files hold a JSON object, the others an array.
     */
    IfaceFilePerform processFileIter = new IfaceFilePerform() {
        @Override
        public int filePerform(String filename, Object user_data)
            throws IOException {

            Object []pars = (Object [])user_data;
            Producer prod = (Producer)pars[0];

            String[] cod_nro = new String[] { "0", "0" };
            File f = new File(filename);
            String name = f.getName();
            Object j = parseFile(prod, filename, cod_nro);
            JSONObject jstatus = null;
            JSONArray json = null;

            if (j == null)
                return 0;


            if (name.startsWith(STATUS_PREFIX) || name.startsWith(ACESSO_PREFIX))
                jstatus = (JSONObject)j;
            else
                json = (JSONArray)j;

            String codigo = cod_nro[0];
            String nro = cod_nro[1];

            // Files whose code or number stayed "0", like those that failed to parse above, are
            // left on disk.
            if (codigo.equals("0") || nro.equals("0"))
                return 0;

            if (name.startsWith(OFF_PREFIX))
                idb.updateOffs(codigo, json);

            else if (name.startsWith(STATUS_PREFIX))
                idb.updateStatus(codigo, jstatus);

            else if (name.startsWith(ACESSO_PREFIX))
                idb.updateAcesso(jstatus);

            else {
                // result_ files update pending users and user_ files roll them back; in both
                // cases, any users still marked as processing for this device are rolled back
                // afterwards.
                if (name.startsWith(RESULT_PREFIX))
                    idb.updatePendingUsers(codigo, json);

                else if (name.startsWith(USER_PREFIX))
                    idb.rollbackPendingUsers(json);

                // Talvez tenham usuarios pendentes nos equipamentos
                JSONArray pendingUsers = idb.getProcessingUsers(codigo);
                if (pendingUsers != null && pendingUsers.size() > 0) {
                    idb.rollbackPendingUsers(pendingUsers);
                }
            }

            // Deletion happens only after the update call returns, so an exception thrown by it
            // leaves the file in place.
            f.delete();
            return 0;
        }
    };

    @Override
    public void run() {
        // Marks the loop alive, announces the start and registers itself as an observer when fewer
        // than two observers exist.
        alive = true;

        notifyLoop(alive);
        if (this.observers.length < 2)
            addObserver(this);

        while (alive) {
            this.progressPos = 1;
            this.notify = "Inicia loop";
            notifyProgress();

            // A null reply means the request, decryption or parsing failed; devices are then not
            // disabled, and only the failure is reported.
            JSONObject jdata = processSIIN(this.idb);

            if (jdata != null) {
                sendMessage(Verbosity.DEBUG, "Resp: " + jdata.toString());
                sendMessage(Verbosity.DEBUG, "Marca todos os equipamentos como inativos.");
                // Per the debug message, every device is marked inactive before processResponse
                // applies the reply's device list.
                this.idb.disableDevices();
                this.progressPos = 6;
                this.notify = "Processando resposta do sistema";
                notifyProgress();

                boolean r = processResponse(this.idb, jdata);
                if (r == true)
                    notifyFinalize(null);
                else
                    notifyFinalize("Falha sincronização.");

                // The off_ files sent in this request are deleted only after a successful reply;
                // otherwise they stay and are read again on the next pass.
                if (r == true)
                    for (final String e: delete_files)
                        (new File(e)).delete();
            }
            else {
                notifyFinalize("Falha comunicação com o sistema.");
            }
            delete_files.clear();

            // Handle list of files string prefix and the respective description message
            final String [][]prefix_title = new String [][] { { RESULT_PREFIX, "Process Result" },
                                                              { ACESSO_PREFIX, "Process Acesso" },
                                                              { USER_PREFIX, "Process Rollback" },
                                                              { STATUS_PREFIX, "Device Status" } };

            // Each prefix is scanned in turn, results first, then access, user rollbacks and
            // device status, and each scan is timed in the log.
            FiledirIter dir = new FiledirIter(SIIN.PATH_OFFS);
            long start = 0;
            for (final String[] pair: prefix_title) {
                start = System.currentTimeMillis();
                dir.perform(processFileIter, pair[0], SIIN.JSON_SUFFIX,
                            new Object[] { this });
                Util.logElapsed(this, pair[1], start);
            }

            start = System.currentTimeMillis();
            Util.logElapsed(this, "Status", start);
            start = System.currentTimeMillis();
            // Provides the pause between passes.
            notifyIdle();
            Util.logElapsed(this, "Idle", start);
            this.progressPos = 0;
            this.notify = "Fim do loop";
            notifyProgress();
        }
        // alive is false here, so listeners receive onStop.
        notifyLoop(alive);
    }

    public <T>Thread call(T ctx, ConcurrentListener<T> cl, String []args) {
        return concurrentCall(ctx, cl, args);
    }

    public boolean isEnabled() { return enabled; }

    /**
     * Does nothing while the current thread runs; otherwise a new thread replaces the one made by
     * getInstance, which is never started.
     */
    public void startSIINLoop() {
        if (SIIN.thread != null && SIIN.thread.isAlive())
            return;

        SIIN.thread = new Thread(this, "SIIN");
        SIIN.thread.start();
    }

    /**
     * Only clears the flag; the running pass finishes, idle wait included, before the thread
     * exits.
     */
    public void stopSIINLoop() {
        SIIN.alive = false;
    }

    // JSON comum
    public final static JSONObject getInfo(String modulo,
                                           HashMap<String, String> conf,
                                           Object androidContext) {
        // Unlike processSIIN, which puts these keys inside info, this places READERS, CHAVE,
        // CLIENTID and ID at the top level, and only those present in conf.
        JSONObject jdata = new JSONObject();
        JSONObject jinfo = Util.getInfo(androidContext);
        String []keys = new String [] { "READERS",
                                        "CHAVE",
                                        "CLIENTID",
                                        "ID" };

        for (final String key: keys) {
            if (conf.containsKey(key))
                jdata.put(key, conf.get(key));
        }

        jdata.put("modulo", modulo);
        jdata.put("versao", Version.getFormatedText());
        jdata.put("info", jinfo);
        return jdata;
    }

    // Testing
    public static void main(String [] args) {
        // Reads the offs for device code 6 and number 200 with a limit of 10 files, which also
        // queues those files in delete_files and updates the stored NSR.
        IfpontoDB db = new IfpontoDB(args, null);
        db.init(new String[] { }, null);
        db.open(null);
        SIIN siin = SIIN.getInstance(args, db, null);
        System.out.println(siin.getFileOffs("200", "6", 10));
    }
}
