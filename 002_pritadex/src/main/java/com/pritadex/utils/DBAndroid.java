package com.pritadex.utils;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Static SQLite helpers. All of them synchronize on DBAndroid.class, so calls from different
 * threads run one at a time.
 */
public class DBAndroid {

    /**
     * Executa uma query DELETE/UPDATE na tabela.
     *
     * @param prod Target para enviar mensagem de erro, se houver.
     * @param sqlstmt DML para executar atualizacao/remocao
     * @param fields lista de parametros para a DML.
     * @throws SQlException gerado por sqlstmt.executeUpdateDelete()
     * @return true acao foi executado com sucesso
     */
    public static synchronized boolean executeUpdate(Producer prod, SQLiteStatement sqlstmt, String[] fields) throws SQLException {
        if (fields != null) {
            for (int i = 0; i < fields.length; i++) {
                // A null field is bound as SQL NULL rather than passed to bindString.
                if (fields[i] == null)
                    sqlstmt.bindNull(i + 1);
                else
                    sqlstmt.bindString(i + 1, fields[i]);
            }
        }
        int updates = sqlstmt.executeUpdateDelete();
        // Zero affected rows gives false, for example when the WHERE clause matched nothing.
        if (updates < 1) {
            return false;
        }
        return true;
    }

    /**
     * Executa uma query INSERT
     *
     * @param prod Target para enviar mensagem de erro, se houver.
     * @param sqlstmt DML para executar a insercao
     * @param fields lista de parametros para a DML
     * @return true se a linha foi inserida, false em caso de falha ou violacao de restricao
     * @throws SQLException gerada por sqlstmt.executeInsert()
     */
    public static synchronized boolean executeInsert(Producer prod, SQLiteStatement sqlstmt, String[] fields) throws SQLException {
        if (fields != null) {
            for (int i = 0; i < fields.length; i++) {
                if (fields[i] == null)
                    sqlstmt.bindNull(i + 1);
                else
                    sqlstmt.bindString(i + 1, fields[i]);
            }
        }
        try {
            long rowId = sqlstmt.executeInsert();
            // A row id below 1, including the -1 returned on failure, counts as not inserted.
            if (rowId < 1) {
                return false;
            }
            return true;
        } catch (SQLiteConstraintException sce) {
            return false;
        }

    }

    /**
     * Converte um Cursor SQLite em um JSONArray, um objeto por linha.
     *
     * @param cursor cursor com resultado SQLite.
     * @return JSONArray com resultados do cursor.
     */
    private static synchronized JSONArray cursor2json(Cursor cursor) throws SQLException {
        JSONArray res = new JSONArray();
        String[] column_names = cursor.getColumnNames();
        // This method closes the cursor on both return paths, so the caller must not use it
        // afterwards.
        if (cursor.moveToFirst() == false) {
            /**
             * Cursor está vazio...
             */
            cursor.close();
            return res;
        }
        do {
            JSONObject e = new JSONObject();
            res.add(e);
            for (int i = 0; i < column_names.length; i++) {
                // getString(i) reads the column at the same index as column_names[i].
                e.put(column_names[i], cursor.getString(i));
            }
        } while (cursor.moveToNext() == true);
        cursor.close();
        return res;
    }

    /**
     * Executa um SQL seleção e o retorna como resultado um JSONArray.
     *
     * @param prod Producer que receberá mensagem de erro.
     * @param sqlstmt instancia de um Statement.
     * @param fields lista de parametros para a DML.
     * @param db instancia de um conexão com SQLite.
     * @return JSONArray
     */
    public static synchronized JSONArray executeQuery(Producer prod, SQLiteDatabase db,
            SQLiteStatement sqlstmt, String[] fields) {
        JSONArray res = null;
        // Only the SQL text of sqlstmt is used; its "SQLiteProgram: " prefix is stripped. The
        // values come from fields as selection arguments, not from bindings on sqlstmt.
        Cursor cursor = db.rawQuery(sqlstmt.toString().replace("SQLiteProgram: ", ""), fields);
        try {
            res = cursor2json(cursor);
            return res;
        } catch (SQLException sqle) {
            prod.sendMessage(Verbosity.ERROR, sqle.getMessage());
            return null;
        }
    }

    /**
     * Executa um SQL seleção e o retorna como um HashMap<String,String>:
     * 1ª coluna chave, 2ª coluna valor.
     *
     * @param prod Producer que receberá mensagem de erro.
     * @param db instancia de um conexão com SQLite.
     * @param sqlstmt instancia de um Statement.
     * @param fields lista de parametros para a DML.
     * @return HashMap, ou null com menos de 2 colunas ou em caso de falha.
     */
    public static synchronized HashMap<String, String> getHash(Producer prod, SQLiteDatabase db,
            SQLiteStatement sqlstmt, String[] fields) {
        Cursor cursor = db.rawQuery(sqlstmt.toString().replace("SQLiteProgram: ", ""), fields);
        try {
            // The finally block closes the cursor on every path, including this early return of
            // null.
            if (cursor.getColumnCount() < 2)
                return null;
            HashMap<String, String> map = new HashMap<String, String>();
            // The cursor starts before the first row, so moveToNext visits every row. A repeated
            // key keeps the last value.
            while (cursor.moveToNext())
                map.put(cursor.getString(0), cursor.getString(1));
            return map;
        } catch (SQLException sqle) {
            prod.sendMessage(Verbosity.ERROR, sqle.getMessage());
            return null;
        } finally {
            cursor.close();
        }
    }

    public void main(final String[] args) {
    }
}
