/*
 * Runs batches of users through a device that needs an open session: each public method opens a
 * context of type T, iterates the array with Util.jsonIter and an anonymous callback, and then
 * calls closeContext. sendUsers deletes or updates each user, sendBio uploads biometrics and
 * getBio reads them, while subclasses supply the per-user operations. Callbacks receive the
 * context, and in the sending paths the results array, through pars, and keep running counts in
 * the int array passed as c.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.IfaceJSONIter;
import com.pritadex.utils.Util;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public abstract class DeviceExtended<T> extends Device {

  public DeviceExtended(JSONObject c) {
    super(c);
  }

  public abstract T openContext();
  public abstract void closeContext(T ctx);
  public abstract int updateUser(T ctx, JSONObject juser);
  public abstract int deleteUser(T ctx, JSONObject juser);
  public abstract int sendUserBio(T ctx, JSONObject juser);
  public abstract int deleteUserBio(T ctx, JSONObject juser);
  public abstract int getUserBio(T ctx, JSONObject juser);

  /**
   * Card callback used by sendUsers and sendBio: it skips cards whose ativo is "0" and cards
   * without nro, and otherwise writes nro into pars[0], which the callers pass as a one-slot
   * String array.
   */
  final IfaceJSONIter iterCracha = new IfaceJSONIter() {
    public int perform(JSONObject jcard, Object[] pars, int[] c) {
      if (jcard.containsKey("ativo")) {
        if (jcard.get("ativo").toString().equals("0"))
          return 0;
      }
      if (!jcard.containsKey("nro"))
        return 0;
      String[] cracha = (String[]) pars;
      cracha[0] = jcard.get("nro").toString();
      return 1;
    }
  };

  /**
   * Counts are {updates, deletions, total}. Each user's result is added with position
   * updates+deletions taken after the increment, so with three users the first reports 1 of 3.
   * Returns updates plus deletions, or 0 if no context could be opened.
   */
  public int sendUsers(JSONArray jusers, JSONArray results) {

    IfaceJSONIter iter = new IfaceJSONIter() {
      public int perform(JSONObject juser, Object[] pars, int[] c) {
        T ctx = (T) pars[0];
        JSONArray res = (JSONArray) pars[1];
        String[] cracha = new String[1];
        int ret;
        String action;

        // A cracha is derived from the card list only when the user has nro_cartao and no cracha
        // yet; if no card qualifies, cracha stays unset.
        if (juser.containsKey("nro_cartao") && !juser.containsKey("cracha")) {
          JSONArray jcards = (JSONArray) juser.get("nro_cartao");
          Util.jsonIter(jcards, iterCracha, cracha, null);
          if (cracha[0] != null)
            juser.put("cracha", cracha[0]);
        }

        /* Processa o usuario no equipamento. */
        if (juser.containsKey("tipo") &&
            juser.get("tipo").toString().equals("excluir")) {
          // Deletion removes the biometrics before the user record, and the message and result use
          // the code from deleteUser.
          ret = deleteUserBio(ctx, juser);
          ret = deleteUser(ctx, juser);
          action = "exclusao";
          c[1]++;
        }
        else {
          ret = updateUser(ctx, juser);
          action = "inclusao";
          c[0]++;
        }

        String msg = makeResultMsg(juser, action, ret);
        addResult(juser, res, msg, ret, c[0] + c[1], c[2]);

        return 0;
      }
    };

    T ctx = openContext();
    if (ctx == null)
      return 0;
    int[] count = {0, 0, jusers.size()};

    Util.jsonIter(jusers, iter, new Object[]{ ctx, results }, count);
    closeContext(ctx);
    return count[0] + count[1];
  }

  /* (non-Javadoc)
   * @see com.pritadex.ifponto.Device#sendBio(org.json.simple.JSONArray, org.json.simple.JSONArray)
   */
  @Override
  public int sendBio(JSONArray jusers, JSONArray results) {

    // Users marked excluir are skipped, and so are users for which sendUserBio returns the
    // BIO_NAO_ENCONTRADA code: neither gets a result nor is counted. c is {sent, total}, and the
    // position passed to addResult is the count before its increment, so the first result carries
    // 0.
    IfaceJSONIter iter = new IfaceJSONIter() {

      public int perform(JSONObject juser, Object[] pars, int[] c) {
        T ctx = (T) pars[0];
        JSONArray res = (JSONArray) pars[1];
        int ret;
        String msg;

        if (juser.containsKey("tipo") &&
            juser.get("tipo").toString().equals("excluir")) {
          return 0;
        }

        if (juser.containsKey("nro_cartao") && !juser.containsKey("cracha")) {
          String[] cracha = new String[1];
          JSONArray jcards = (JSONArray) juser.get("nro_cartao");
          Util.jsonIter(jcards, iterCracha, cracha, null);
          if (cracha[0] != null)
            juser.put("cracha", cracha[0]);
        }

        ret = sendUserBio(ctx, juser);
        if (ret == IFPONTO_config.valueOf("BIO_NAO_ENCONTRADA").codigo)
          return 0;

        msg = makeResultMsg(juser, "inclusao bio", ret);
        addResult(juser, res, msg, ret, c[0], c[1]);
        c[0]++;

        return 0;
      }
    };

    T ctx = openContext();
    if (ctx == null)
      return 0;
    int[] count = {0, jusers.size()};
    Util.jsonIter(jusers, iter, new Object[]{ ctx, results }, count);
    closeContext(ctx);
    // Counts every user that got a result, so any return code other than BIO_NAO_ENCONTRADA is
    // included.
    return count[0];
  }

  /* (non-Javadoc)
   * @see com.pritadex.ifponto.Device#getBio(org.json.simple.JSONArray)
   */
  @Override
  public int getBio(JSONArray jusers) {

    // Counts only the users for which getUserBio returns 0, and no results array is used.
    IfaceJSONIter iter = new IfaceJSONIter() {
      public int perform(JSONObject juser, Object[] pars, int[] c) {
        T ctx = (T) pars[0];
        int r;

        r = getUserBio(ctx, juser);

        if (r == 0)
          c[0]++;
        return 0;
      }
    };

    T ctx = openContext();
    if (ctx == null)
      return 0;
    int[] count = {0};
    Util.jsonIter(jusers, iter, new Object[]{ ctx }, count);
    closeContext(ctx);
    return count[0];
  }

}
