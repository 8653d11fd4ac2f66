/*
 * Callbacks for a device run: loop start and stop, clock read and adjustment, user and biometric
 * transfers with progress, collected events and a final summary. DeviceProducer invokes them on
 * each registered listener.
 */
package com.pritadex.ifponto;

import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public interface DeviceListener {

  void onStart(JSONObject dev);
  void onStop(JSONObject dev);
  void onGetTime(JSONObject dev, Date datetime);
  void onSetTime(JSONObject dev, int timediff);
  void onSendUser(JSONObject dev, JSONObject user, JSONObject res, int progressPos, int progressTotal);
  void onGetBio(JSONObject dev, JSONObject userBios, int progressPos, int progressTotal);
  void onEvents(JSONObject dev, JSONArray offs);
  void onFinalize(JSONObject dev, boolean pushUsers, JSONArray jusers, JSONArray jevents);

}
