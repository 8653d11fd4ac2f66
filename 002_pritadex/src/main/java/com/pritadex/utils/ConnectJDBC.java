/*
 * Connects to a database through JDBC using the URL held in dbname. The constructor runs init,
 * which for SQLite URLs either creates the file from the consumer's full schema or applies the
 * consumer's change statements since the version recorded in version.txt, and on success rewrites
 * that file. Sessions from getNewSession open a connection, prepare the consumer's key/SQL pairs
 * and route execute calls by key prefix to a query, an update or an upsert through the DB helpers.
 * Each execute and getHash that opens the connection also closes it at the end, so the next call
 * reconnects and prepares again. main starts several threads against one IfpontoDB to test
 * concurrent access.
 */
package com.pritadex.utils;

import com.pritadex.ifponto.IfpontoDB;
import com.pritadex.ifponto.Version;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Classe para conexão com bancos utilizando JDBC.
 * Estas classes serão utilizadas quando a aplicação ifponto será utilizada na forma
 * desktop. Sendo assim devem implementar uma forma de manipulação de bancos das 
 * versões do sistema. Pois bancos como Sqlite utilizados pela conexão para android
 * estão implementados para cuidar da manipulação de versões dos bancos.
 */
public class ConnectJDBC extends Producer implements ConnectDB {
    
    
    /**
     * Matches SQLite's result code for a constraint violation and is compared against
     * SQLException.getErrorCode.
     */
    public static final int SQLITE_CONSTRAINT = 19;
    protected final ConsumerDB consumer;
    /**
     * Localização do banco, podendo ser a pasta do disco, pasta da rede, etc.
     */
    protected final String dbname;
    protected final int version;
    
    public ConnectJDBC(String db, int ver, ConsumerDB cons, Observer obs) {
        super(obs);
        dbname = db;
        version = ver;
        consumer = cons;
        init();
    }
    
    /**
     * Obtem a versão do último sincronismo.
     * @return Versão da última sincronização.
     */
    public int getVersion() {
        // version.txt is read relative to the working directory; a missing file or any non-integer
        // content counts as version 0, which init treats as unknown.
        String content = Util.getContent("version.txt");
        int ver;
        if (content == null)
            return 0;
        try
        {
           ver = Integer.parseInt(content.trim());
        } catch(NumberFormatException nfe) {
            return 0;
        }
        return ver;
    }
    
    public void saveVersion() throws IOException {
        FileWriter fw = new FileWriter("version.txt");
        // Records the revision reported by Version, not the version field passed to the
        // constructor, followed by a newline.
        fw.write(Version.getRevision()+"\n");
        fw.close();
    }
    
    /**
     * Tenta aplicar todos os comandos armazenados na lista {@code changes}.
     * @param stmt Objeto Statement para aplicar alterações.
     * @param changes Comandos sql para atualização.
     * @return Retorna a quantidade de comandos aplicados.
     */
    private int applyChanges(Statement stmt, String []changes) {
        int n = 0;
        // Each statement runs on its own: a failure is logged as fatal and the rest still run, so
        // the count is the number that succeeded.
        for(String ch: changes) {
            try {
               stmt.executeUpdate(ch);
               n++;
            } catch(SQLException e) {
                sendMessage(Verbosity.FATAL, e.getMessage());
            }
        }
        return n;
    } 
    
    /**
     * Faz a inicialização da classe de conexão verificando a versão do banco sendo usado e
     * se necessario atualiza a mesma.
     * @return Retorna o sucesso da inicialização.
     */
    public boolean init() {
        int last = getVersion();
        String sql = null;
        String []changes = null;
        // Only SQLite URLs get schema handling; any other URL returns true at once with nothing
        // applied.
        if (dbname.startsWith("jdbc:sqlite:")) {
            // The limit of 3 keeps any further colons inside the path: jdbc:sqlite:conf/ifponto.db
            // splits into jdbc, sqlite and conf/ifponto.db.
            String []file = dbname.split(":", 3);
            File f = new File(file[2]);
            if (f.exists()) {
                // An existing file with no recorded version is left unchanged; with version 5 and
                // a recorded 3, the consumer's changes from version 3 are applied.
                if (last==0) {
                    sendMessage(Verbosity.WARN, "Versão não encontrada.");
                    return true;
                }   else if (version == last) {
                     sendMessage(Verbosity.INFO, "Sem novas atualizações.");
                     return true;
                } else {
                    changes = consumer.getSQLChangeSchema(last);
                }
            }

            else {   
                // A new file gets its parent directories created, then the full schema and every
                // change from version 0.
                f.getAbsoluteFile().getParentFile().mkdirs();
                sql = consumer.getSQLSchema();
                changes = consumer.getSQLChangeSchema(0);
            }
            if (sql == null && changes == null) {
                sendMessage(Verbosity.WARN, "Sem atualizações.");
                return true;
            }
            try {
                // The whole schema text goes through a single executeUpdate call, while the
                // changes run one at a time so a failing change does not stop the others.
                Connection conn = DriverManager.getConnection(dbname);
                Statement stmt = conn.createStatement();
                /* TODO: Mantar versão quando aplicar as novas alterações */
                if (sql!=null)
                    stmt.executeUpdate(sql);
                if (changes!=null) {
                    applyChanges(stmt, changes);
                }
                stmt.close();
                conn.close();
                // version.txt is rewritten only after the statement and connection close without
                // error; an SQL or IO failure returns false.
                saveVersion();
                return true;
            } catch(SQLException se) {
                sendMessage(Verbosity.FATAL, se.getMessage());
                return false;
            } catch(IOException ioe) {
                sendMessage(Verbosity.FATAL, ioe.getMessage());
                return false;
            }
        }
        return true;    
    }
    
    
    private class SessionJDBC extends SessionDB {
        ConsumerDB cons = null;
        Connection conn = null;
        /**
         * Parallel arrays: pstmts[k] is the prepared statement for stmtkeys[k].
         */
        String []stmtkeys = null;
        PreparedStatement []pstmts = null;
        public SessionJDBC(ConsumerDB consumer, ConnectJDBC c, Observer obs) {
            super(obs);
            cons = consumer;
        }
        
        @Override
        public boolean open() {
            /* Prepared Statements already loaded */
            if (pstmts != null) {
                return true;
            }
            try {
                conn = DriverManager.getConnection(dbname);
                String []stmts = cons.getStatements();
                // With no statements the connection is open but nothing is prepared.
                if (stmts == null)
                    return true;
                pstmts = new PreparedStatement[stmts.length/ 2];
                stmtkeys = new String[pstmts.length];
                for(int i = 0, k = 0; i+1 < stmts.length; i+=2, k++) {
                    stmtkeys[k] = stmts[i+0];
                    pstmts[k] = conn.prepareStatement(stmts[i+1]);
                }

                return true;
            } catch(SQLException se) {
                sendMessage(Verbosity.FATAL, se.getMessage());
                return false;
            }
        }
        
        /**
         * Fecha a conexão.
         */
        @Override
        public void close() {
            try {
                if (conn == null)
                    return;
                // Statements are closed before their connection, and pstmts is cleared so the next
                // open builds a new connection.
                if (pstmts!=null)
                    for(PreparedStatement ps : pstmts)
                        ps.close();
                conn.close();
                pstmts = null;
            } catch(SQLException se) {
                sendMessage(Verbosity.FATAL, se.getMessage());
            } 
        }
        
        @Override
        public synchronized JSONArray execute(String stmtKey, String[] fields, String iStmtKey, String []iFields) {
            int error = 0;
            JSONArray res = new JSONArray();
            JSONObject ret = new JSONObject();
            
            if (open()==false)
                return res;
            // Select keys return the query result, which is null for an unknown key, after
            // closing; other keys yield [{"error": code}], where a key that matches no branch
            // keeps 0.
            if (stmtKey.startsWith("Select")) {
                res = executeQuery(stmtKey, fields);
                /* TODO: gerenciamento de conexoes do banco */
                close();
                return res;
            } else if (iStmtKey!=null && iFields!=null) {
                error = executeUpsert(stmtKey, iStmtKey, fields, iFields);
            } else if (stmtKey.startsWith("Update") ||
                    stmtKey.startsWith("Insert") ||
                    stmtKey.startsWith("Delete"))
                error = executeUpdate(stmtKey, fields);
            ret.put("error", error);
            res.add(ret);
            /* TODO: gerenciamento de conexoes do banco */
            close();
            return res;
        }
        
        @Override
        public int executeUpsert(String uStmtKey, String iStmtKey, String []uFields, String []iFields) {
            boolean update = false;
            
            PreparedStatement uPs = getStatement(uStmtKey);
            if (uPs == null)
                return -1;
            
            try {
                // A successful update ends the upsert, and a SQLite constraint violation also
                // counts as success; any other exception is logged with the key and fields joined
                // as key, newline, a|b| before the insert is tried.
                update = DB.executeUpdate(this, uPs, uFields);
                if (update)
                    return 0;
            } catch(SQLException e) {
                if (e.getErrorCode() == SQLITE_CONSTRAINT)
                    return 0; // ignore this error
                sendMessage(Verbosity.DEBUG, e.getMessage());
                String msg = uStmtKey+"\n";
                for(String s : uFields)
                    msg += s+"|";
                sendMessage(Verbosity.DEBUG, msg);
            }
            // The insert runs through executeUpdate, so it gets the same constraint handling and
            // error codes.
            return executeUpdate(iStmtKey, iFields);
        }
        
        @Override
        public int executeUpdate(String stmtKey, String []fields) {
            PreparedStatement ps = getStatement(stmtKey);
            if (ps == null)
                return -1;
            // Callers get 0 on success, and -1 when the key is unknown or the helper reports
            // false.
            try {
                boolean ret = DB.executeUpdate(this, ps, fields);
                if (!ret)
                    return -1;
                return 0;
            } catch(SQLException e) {
                // A constraint violation is recognised either by SQLite's code 19 or by an
                // SQLState in class 23; String.valueOf turns a null SQLState into the text null,
                // so the check cannot throw.
                if (e.getErrorCode() == SQLITE_CONSTRAINT || String.valueOf(e.getSQLState()).startsWith("23")) {
                    sendMessage(Verbosity.DEBUG, e.getMessage());
                    return 0; // ignore this error
                }
                sendMessage(Verbosity.ERROR, stmtKey+"\n"+e.getMessage());
                String msg = stmtKey+"\n";
                if (fields!= null)
                    for(String s : fields)
                        msg += s+"|";
                sendMessage(Verbosity.ERROR, msg);
                // Other failures return the driver's vendor code, which lets callers tell them
                // apart from -1.
                return e.getErrorCode() != 0 ? e.getErrorCode() : -1; // PostgreSQL: errorCode 0
            }
        }
        
        @Override
        public JSONArray executeQuery(String stmtKey, String []fields) {
            // This does not open the session itself; execute opens it before calling, because
            // getStatement reads the arrays that open fills.
            PreparedStatement ps = getStatement(stmtKey);
            if (ps == null)
                return null;
            return DB.executeQuery(this, ps, fields);
        }
        
        @Override
        public synchronized HashMap<String, String> getHash(String stmtKey, String[] fields) {
            if (!open())
                return null;
            PreparedStatement ps = getStatement(stmtKey);
            if (ps == null)
                return null;
            HashMap<String,String> map=DB.getHash(this, ps, fields);
            /* TODO: gerenciamento de conexoes do banco */
            close();
            return map;
        }
        
        private PreparedStatement getStatement(String key) {
            // Linear search by exact key; the first match wins, and an unknown key gives null.
            for(int i = 0; i < stmtkeys.length; i++) {
                if (stmtkeys[i].equals(key))
                    return pstmts[i];
            }
            return null;
        }
    }

    @Override
    public SessionDB getNewSession(ConsumerDB consumer, Observer obs) {
        return new SessionJDBC(consumer, this, obs);
    }
    
    /**
     * Teste de acesso concorrente ao banco de dados.
     * @param args
     * args[0]->arquivo do banco, ou "-" para usar "./conf/ifponto.db"
     * args[1]->numero de threads.
     */
    public static final void main(String []args) {
        // The four-argument handler only prints the message, and the three-argument form delegates
        // to it with code 0.
        final Observer obs = new Observer() {
            public void onMessage(Producer prod, int level, String msg, int code) {
                System.out.println(msg);
            }

            public void onMessage(Producer prod, int level, String msg) {
                onMessage(prod, level, msg, 0);
            }
        };
        final IfpontoDB idb = new IfpontoDB(null, obs);
        String dbfile = "./conf/ifponto.db";
        // Both arguments are required: args[0] is read even when it is -, and args[1] gives the
        // thread count.
        if (!args[0].equals("-"))
            dbfile = args[0];

        idb.init(new String[]{"DB", dbfile}, null);
        // Every thread shares the one IfpontoDB and observer, so these calls run concurrently
        // against the same object and database file.
        Runnable run = new Runnable() {
             public void run() {
               if (!idb.open(obs)) {
                   System.err.println("Falha ao tentar inicializar banco de dados.");
                   return;
               }
               JSONArray off = idb.getNotSyncEvents(2,1);
               idb.updateOffs("2", off);
               System.err.println(Thread.currentThread());
            }
        };
        for(int i = 0; i < Integer.parseInt(args[1]); i++) {
            Thread th = new Thread(run);
            th.start();
        }       
    }
}
