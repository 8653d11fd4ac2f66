package com.pritadex.utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Classe para interagir com o DB.
 * 
 */
public class DB {
  /**
   * Executa uma query DML atualizar/remover uma linha da tabela.
   *
   * @param prod Target para enviar mensagem de erro, se houver.
   * @param pstmt DML para executar atualizacao/remocao
   * @param fields lista de parametros para a DML PreparedStatement.
   * @throws SQlException gerado por pstmt.executeUpdate()
   * @return true atualizou/removeu true.
   */
  public static synchronized boolean executeUpdate(Producer prod, PreparedStatement pstmt, String[] fields) throws SQLException {
    // Parameters are bound by position, so fields[0] fills placeholder 1. Every value is bound as
    // a string. A null array binds nothing, and the statement keeps whatever values were bound
    // before.
    if(fields != null) {
      for(int i=0; i < fields.length; i++) {
        pstmt.setString(i+1, fields[i]);
      }
    }
    int updates = pstmt.executeUpdate();
    // Zero affected rows gives false. Any count of one or more gives true.
    if(updates < 1) {
      return false;
    }
    return true;
  }
  /**
   * Converte um ResultSet em uma HashMap<String,String>.
   * As colunas do ResultSet devem ser: <br>
   * - 1ª coluna <b>chave</b> <br>
   * - 2ª coluna <b>valor</b> <br>
   * @param rs result set para converter.
   * @throws SQlException gerado por rs.
   * @return HashMap
   */
  private static HashMap<String,String> resultset2Hash(ResultSet rs) throws SQLException {
    ResultSetMetaData meta = rs.getMetaData();
    int cols = meta.getColumnCount();
    // With fewer than two columns this returns null, not an empty map. Columns after the second
    // are ignored.
    if(cols < 2) { return null; }
    HashMap<String,String> map = new HashMap<String,String>();
    while(rs.next()) {
      // When a key repeats, the later row overwrites the earlier one.
      map.put(rs.getString(1), rs.getString(2));
    }
    return map;
  }

  /**
   * Executa um SQL seleção e o retorna como um HashMap<String,String>.
   *
   * @param prod producer para enviar mensagem de erro.
   * @param ps instancia de um PreparedStatement.
   * @param fields lista de parametros para a DML.
   * @return ResultSet em formato HashMap<String,String>.
   */
  static public synchronized HashMap<String,String> getHash(Producer prod, PreparedStatement ps, String fields[]) {
    ResultSet rs;
    try {
      if(fields != null) {
        for(int i=0; i < fields.length; i++) {
          ps.setString(i+1, fields[i]);
        }
      }
      rs = ps.executeQuery();
      HashMap<String,String> map = resultset2Hash(rs);
      rs.close();
      return map;
    } catch(SQLException sqle) {
      // Failure is reported to prod and returns null. A query with no rows returns an empty map
      // instead, so callers can tell the two apart.
      prod.sendMessage(Verbosity.ERROR, sqle.getMessage());
      return null;
    }
  }

  /**
   * Converte um ResultSet em um array com os resultados no formato JSON.
   * @param rs esultSet para converter.
   * @retorn JSONArray
   */
  private static JSONArray resultset2json(ResultSet rs) throws SQLException {
      JSONArray res = new JSONArray();
      ResultSetMetaData meta = rs.getMetaData();
      // Without metadata the column names are unknown, so an empty array is returned.
      if(meta == null) { return res; }
      int cols = meta.getColumnCount();

      while(rs.next()) {
        JSONObject e = new JSONObject();
        res.add(e);
        for(int j=1; j <= cols; j++) {
           // Keys are column names, so two columns with the same name collapse into one key, and
           // the last one wins.
           String col = meta.getColumnName(j);
           e.put(col, rs.getString(j));
        }
      }
      return res;
  }
  
    /**
   * Executa um SQL seleção e o retorna como resultado um JSONArray.
   *
   * @param prod Producer para enviar mensagem de erro.
   * @param pstmt instancia de um PreparedStatement.
   * @param fields lista de parametros para a DML.
   * @return JSONArray.
   */
  static public synchronized JSONArray executeQuery(Producer prod, 
      PreparedStatement pstmt, String fields[]) {
    JSONArray res = null;
    ResultSet rs;
    try {
      if(fields != null) {
        for(int i=0; i < fields.length; i++) {
          pstmt.setString(i+1, fields[i]);
        }
      }
      rs = pstmt.executeQuery();
      res = resultset2json(rs);
      rs.close();
      return res;
    } catch(SQLException sqle) {
      // The statement text goes into the message along with the error.
      prod.sendMessage(Verbosity.ERROR,pstmt.toString()+"\n"+sqle.getMessage());
      return null;
    }
  }
}
