/*
 * Provides database access on Android with SQLite through SQLiteOpenHelper: the helper builds the
 * schema from the consumer's SQL on first use and replays the consumer's change statements when
 * the stored version is older. Each session from getNewSession opens the writable database and
 * compiles the consumer's key/SQL pairs into parallel arrays. execute then routes each call by the
 * key's prefix to a query, an update or insert, or an update-then-insert upsert. Row work goes to
 * the DBAndroid helpers, and writes return a one-element JSON array holding an error code.
 */
package com.pritadex.utils;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Classe que conecta ao banco de dados android.
 */
public class ConnectDBAndroid extends SQLiteOpenHelper implements ConnectDB
{
    protected ConsumerDB consumer = null;
    protected String dbname = null;
    protected int revision = 0;
    
    /**
     * The revision is passed to the helper as the database version, which decides whether onCreate
     * or onUpgrade runs when the database is first opened.
     */
    public ConnectDBAndroid(Context ctx, String db, int rev, ConsumerDB cons) {
        super(ctx, db, null, rev);
        dbname = db;
        revision = rev;
        consumer = cons;
    }
    
    public void onCreate(SQLiteDatabase db) {
        String sql = consumer.getSQLSchema();
        // The -1 limit keeps trailing empty pieces, and the loop skips the last piece, so only
        // text ended by a semicolon runs: "A;B;" yields A, B and an empty tail, and two statements
        // execute.
        String [] array = sql.split(";", -1);
        for(int i = 0; i < array.length-1; i++) {
            array[i] += ";"; // resposeble for split
            db.execSQL(array[i]);
        }
    }

    /**
     * The empty body lets an older version open without running any SQL, where the base helper's
     * default would reject the downgrade.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The consumer gets the old version and returns every statement needed from there, or null
        // for none; newVersion is not consulted.
        String [] sql = consumer.getSQLChangeSchema(oldVersion);
        if (sql == null)
            return;
        for(String ch : sql)
            db.execSQL(ch);
    }
    
    private class SessionAndroid extends SessionDB {    
        ConnectDBAndroid ca = null;
        ConsumerDB cons = null;
        SQLiteDatabase dbw = null;
        String []stmtkeys = null;
        SQLiteStatement []pstmts = null;
        
        public SessionAndroid(ConsumerDB consumer, ConnectDBAndroid c, Observer obs) {
            super(obs);
            ca = c; cons = consumer;
        }
        
        @Override
        public boolean open() {
            if (dbw !=null && dbw.isOpen())
                return true;
            dbw = ca.getWritableDatabase();
            // Statements are compiled only once per open; close clears pstmts, so the next open
            // compiles them again against the new database handle.
            if (pstmts!=null)
                return true;
            String []stmts = cons.getStatements();
            pstmts = new SQLiteStatement[stmts.length/2];
            stmtkeys = new String[pstmts.length];
            // Entries are read as key then SQL, and an odd trailing element is ignored, so five
            // entries yield two statements.
            for(int i = 0, k = 0; i+1 < stmts.length; i+=2, k++) {
                stmtkeys[k] = stmts[i+0];
                /* TODO: define desconnect */
                pstmts[k] = dbw.compileStatement(stmts[i+1]);
            }
            return true;
        }
        
        @Override
        public void close() {
            dbw.close();
            pstmts = null;
        }
        
        @Override
        public synchronized JSONArray execute(String stmtKey, String[] fields, 
                    String iStmtKey, String []iFields) {
            int error = 0;
            JSONArray res = new JSONArray();
            JSONObject ret = new JSONObject();
            
            if (!open())
                return res;
            // Keys starting with Select return the query result directly, which is null for an
            // unknown key; a key that matches none of the prefixes leaves error at 0.
            if (stmtKey.startsWith("Select")) {
                res = executeQuery(stmtKey, fields);
                return res;
            } else if (iStmtKey!=null && iFields!=null) {
                error = executeUpsert(stmtKey, iStmtKey, fields, iFields);
            } else if (stmtKey.startsWith("Update") ||
                    stmtKey.startsWith("Insert") ||
                    stmtKey.startsWith("Delete"))
                error = executeUpdate(stmtKey, fields);
            
            ret.put("error", error);
            res.add(ret);
            return res;
        }
        
        @Override
        public int executeUpsert(String uStmtKey, String iStmtKey, String []uFields, String []iFields) {
            boolean update = false;

            SQLiteStatement uStmt = getStatement(uStmtKey);
            SQLiteStatement iStmt = getStatement(iStmtKey);

            if (uStmt == null ||  iStmt == null)
                return -1;

            // An update that changes nothing, or that fails with anything other than a constraint
            // violation, falls through to the insert; a constraint violation counts as success.
            try {
                update = DBAndroid.executeUpdate(this, uStmt, uFields);
                    if (update)
                        return 0;
            } catch(SQLException se) {
                sendMessage(Verbosity.DEBUG, se.getMessage());
                if (se instanceof SQLiteConstraintException)
                    return 0; // ignore this error
            }

            try {
                update = DBAndroid.executeInsert(this, iStmt, iFields);
                if (update)
                    return 0;
                return -1;
            } catch(SQLException se) {
                sendMessage(Verbosity.DEBUG, se.getMessage());
                if (se instanceof SQLiteConstraintException)
                    return 0;
            }

            return -1;
        }

        @Override
        public int executeUpdate(String stmtKey, String[] fields) {
            SQLiteStatement stmt = getStatement(stmtKey);
            if (stmt == null)
                return -1;
            try {
                boolean update = false;
                // Insert keys go to the insert helper, and all others (Update, Delete) go to the
                // update helper; a constraint violation is logged and still returns 0.
                if (stmtKey.startsWith("i") || stmtKey.startsWith("I")) {
                    update = DBAndroid.executeInsert(this, stmt, fields);
                    if (update)
                        return 0;
                    return -1;
                }
                update = DBAndroid.executeUpdate(this, stmt, fields);
                if (!update)
                    return -1;
                return 0;
            } catch(SQLException se) {
                sendMessage(Verbosity.FATAL, se.getMessage());
                if (se instanceof SQLiteConstraintException)
                    return 0; // ignore this error
            }
            return -1;
        }

        @Override
        public JSONArray executeQuery(String stmtKey, String[] fields) {
            SQLiteStatement stmt = getStatement(stmtKey);
            // Unlike getHash this does not call open, so the statement arrays must already be
            // filled, as execute does before calling it.
            if (stmt == null)
                return null;
            return DBAndroid.executeQuery(this, dbw, stmt, fields);
        }

        @Override
        public HashMap<String, String> getHash(String stmtKey, String[] fields) {
            if (!open())
                return null;
            SQLiteStatement stmt = getStatement(stmtKey);
            if (stmt == null)
                return null;
            return DBAndroid.getHash(this, dbw, stmt, fields);
        }
        
        protected SQLiteStatement getStatement(String key) {
            // Linear search by exact key; if keys repeat the first match wins, and an unknown key
            // yields null.
            for(int i = 0; i < stmtkeys.length; i++) {
                if (stmtkeys[i].equals(key))
                    return pstmts[i];
            }
            return null;
        }
    }

    @Override
    public SessionDB getNewSession(ConsumerDB consumer, Observer obs) {
        return new SessionAndroid(consumer, this, obs);
    }
}
