package com.pritadex.utils;

import java.util.HashMap;

import org.json.simple.JSONArray;

public abstract class SessionDB extends Producer {

    public SessionDB(Observer obs) {
        super(obs);
    }

    public abstract boolean open();

    public abstract void close();

    public abstract JSONArray execute(String table, String[] columns, String condition, String[] values);

    public abstract int executeUpsert(String table, String key, String[] columns, String[] values);

    public abstract int executeUpdate(String query, String[] values);

    public abstract JSONArray executeQuery(String query, String[] values);

    public abstract HashMap<String, String> getHash(String query, String[] values);
}
