/*
 * Device with no hardware behind it: it reports fixed info and the current clock, accepts any time
 * change, and returns 0 from deletion and biometric calls. It produces one punch record, and only
 * on its first getEvents call.
 */
package com.pritadex.ifponto;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DummyDevice extends DeviceExtended<Object> {

  /**
   * Counts getEvents calls. A record is produced only while the value is 1, so only the first call
   * yields one.
   */
  private int last = 1;

  public DummyDevice(JSONObject config) {
    super(config);
  }

  @Override public void getInfo(JSONObject conf) {
    long now = new Date().getTime() / 1000;
    String[] values = new String[] {
        "msg", "Teste OK",
        "notificacoes", "Teste ok",
        "unixtime", now + "",
    };
    for (int i = 0; i + 1 < values.length; i+=2)
      conf.put(values[i], values[i+1]);
  }


  @Override public Date getTime() {
    return new Date();
  }


  @Override public boolean setTime(int timediff) {
    return true;
  }


  @Override public int getEvents(JSONArray offs) {

    if (last > 1)
      return 0;
    last++;

    // Low 16 bits of the Unix seconds. The record carries nsr+1 while the method returns nsr, so
    // bits worth 4660 give record 4661 and a return of 4660.
    int nsr = (int) (new Date().getTime() / 1000) & 0xFFFF;

    SimpleDateFormat format_date = new SimpleDateFormat ("ddMMyyyy");
    SimpleDateFormat format_hour = new SimpleDateFormat ("HHmm");
    Date date = new Date(System.currentTimeMillis());
    String data = format_date.format(date);
    String hora = format_hour.format(date);

    String[][] voffs = new String[][] {
        {
          "data", data,
          "hora", hora,
          "pis", "021009632215",
          "nsr", (nsr + 1) + "",
          "tipo_registro", "3",
          "afd", "000" + (nsr + 1) + "3" + data + hora + "0210096322158ADA"
        }
    };

    for (String[] reg : voffs) {
      JSONObject jreg = new JSONObject();
      offs.add(jreg);
      for (int i = 0; i + 1 < reg.length; i+=2)
        jreg.put(reg[i], reg[i+1]);
    }

    return nsr;
  }


  @Override public JSONArray getUsers() {
    return null;
  }


  /**
   * The context is a one-element counter array that all updateUser calls of one batch share.
   */
  @Override public Object openContext() {
    int[] the_dev = new int[] {0};
    return the_dev;
  }


  @Override public void closeContext(Object dev) {
  }


  @Override public int updateUser(Object dev, JSONObject juser) {
    int[] the_dev = (int[]) dev;
    // Returns 0 while the counter is even. When it is odd, the counter is incremented and
    // ERRO_INTERNO is returned.
    if (the_dev[0] % 2 == 0)
      return 0;
    the_dev[0]++;
    return IFPONTO_config.valueOf("ERRO_INTERNO").codigo;
  }


  @Override public int deleteUser(Object dev, JSONObject juser) {
    return 0;
  }


  @Override public int sendUserBio(Object dev, JSONObject juser) {
    return 0;
  }


  @Override public int deleteUserBio(Object dev, JSONObject juser) {
    return 0;
  }


  @Override public int getUserBio(Object dev, JSONObject juser) {
    return 0;
  }

}
