/*
 * Keeps a growable array of DeviceListener objects and passes each device stage to all of them.
 * Every notify method first records a progress position, a total and a label in the public fields,
 * even when no listener is registered, so these fields always show the last stage reached. Fixed
 * stages use a total of 6: time read is 1, time set 2, events 3 and finalize 6. User and biometric
 * transfers pass their own position and total.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.Observer;
import com.pritadex.utils.Verbosity;

import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Extensão de um produtor genérico para o dispositivo.
 * A extensão faz a notificação de eventos relacionados ao dispositivo.
 */
public abstract class DeviceProducer extends Verbosity {

  /* Texto para a notificação default de progresso. */
  public String notify = "";

  /* Pos e total informado nas notificações de progresso. */
  public int progressPos = 0;
  public int progressTotal = 0;

  private DeviceListener[] listeners = null;

  /**
   * Registers dl at once, and a null dl is ignored by addListener.
   */
  public DeviceProducer(Observer obs, DeviceListener dl) {
    super(obs);
    addListener(dl);
  }

  /**
   * Leaves listeners null, so notifications only update the progress fields until addListener is
   * called.
   */
  public DeviceProducer(long[] ctx, String[] args) {
    super(ctx, args);
  }

  public DeviceProducer() {
  }

  /**
   * Returns the listener count after the call: 0 for null, the unchanged length when the same
   * object (by identity) is already present, and otherwise the old length plus one. The array is
   * replaced by a copy one slot longer, so adding a third listener to two gives a new array and
   * returns 3.
   */
  public int addListener(DeviceListener dl) {
    if (dl == null)
      return 0;
    if (listeners == null) {
      listeners = new DeviceListener[] {dl};
      return 1;
    }
    int len = listeners.length;
    for (DeviceListener e : listeners)
      if (e == dl)
        return len;
    DeviceListener[] list = new DeviceListener[len + 1];
    for (int i = 0; i < len; i++)
      list[i] = listeners[i];
    list[len] = dl;
    listeners = list;
    return len + 1;
  }

  /** Notifica os listeners do início ou parada do loop.
   */
  protected void notifyLoop(JSONObject dev, boolean alive) {
    if (listeners == null)
      return;
    for (int i = 0; i < listeners.length; i++) {
      if (alive)
        listeners[i].onStart(dev);
      else
        listeners[i].onStop(dev);
    }
  }

  protected void notifyGetTime(JSONObject dev, Date dt) {
    this.progressPos  = 1;
    this.progressTotal =  6;
    this.notify = "Get Time";
    if (listeners == null)
      return;
    for (int i = 0; i < listeners.length; i++)
      listeners[i].onGetTime(dev, dt);
  }

  protected void notifySetTime(JSONObject dev, int timediff) {
    this.progressPos = 2;
    this.progressTotal =  6;
    this.notify = "Set Time";
    if (listeners == null)
      return;
    for (int i = 0; i < listeners.length; i++)
      listeners[i].onSetTime(dev, timediff);
  }

  protected void notifyEvents(JSONObject dev, JSONArray offs) {
    this.progressPos = 3;
    this.progressTotal =  6;
    this.notify = "Events";
    if (listeners == null)
      return;
    for (int i = 0; i < listeners.length; i++)
      listeners[i].onEvents(dev, offs);
  }

  protected void notifySendUser(JSONObject dev, JSONObject user, JSONObject res, int pos, int total) {
    this.progressPos = pos;
    this.progressTotal =  total;
    this.notify = "Send User";
    if (listeners == null)
      return;
    for (int i = 0; i < listeners.length; i++)
      listeners[i].onSendUser(dev, user, res, pos, total);
  }

  protected void notifyGetBio(JSONObject dev, JSONObject userBios, int pos, int total) {
    this.progressPos = pos;
    this.progressTotal =  total;
    this.notify = "Get Bio";
    if (listeners == null)
      return;
    for (int i = 0; i < listeners.length; i++)
      listeners[i].onGetBio(dev, userBios, pos, total);
  }

  protected void notifyFinalize(JSONObject dev, boolean pushUsers, JSONArray jusers, JSONArray jevents) {
    this.progressPos = 6;
    this.progressTotal =  6;
    this.notify = "finalize";
    if (listeners == null)
      return;
    for (int i = 0; i < listeners.length; i++)
      listeners[i].onFinalize(dev, pushUsers, jusers, jevents);
  }

}
