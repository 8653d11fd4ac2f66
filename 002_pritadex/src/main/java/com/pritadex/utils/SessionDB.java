package com.pritadex.utils;

import java.util.HashMap;

import org.json.simple.JSONArray;

public abstract class SessionDB extends Producer {

    public SessionDB(Observer obs) {
        super(obs);
    }

    public abstract boolean open();

    public abstract void close();

    public abstract JSONArray execute(String stmtKey, String[] fields, String iStmtKey, String[] iFields);

    public abstract int executeUpsert(String uStmtKey, String iStmtKey, String[] uFields, String[] iFields);

    public abstract int executeUpdate(String query, String[] values);

    public abstract JSONArray executeQuery(String query, String[] values);

    public abstract HashMap<String, String> getHash(String query, String[] values);
}
