/*
 * Declares the operations a device engine offers: loading, starting and stopping devices with an
 * observer and listener, and reading users, events, devices, pending users, NSR values and
 * timestamps from its database.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.ConcurrentListener;
import com.pritadex.utils.Observer;

import org.json.simple.JSONArray;

public interface VirtualEngine
{
    int initDevices(JSONArray devices);
    int startAllDevices(Observer obs, DeviceListener listener);
    void stopAllDevices();
    boolean startDevice(int codigo, Observer obs, DeviceListener listener, int nsr);
    boolean stopDevice(int codigo);
    JSONArray getDeviceUsers(String codigo);
    JSONArray getDBUsers(String nro);
    JSONArray getDBEvents(String nro, int qty);
    JSONArray getDBDevices();
    JSONArray getDBPendingUsers(String codigo, int limit);
    int getDBNsr(String nro);
    void setDBNsr(String nro, int nsr);
    long getDBLastTimeStamp(String nro);
    /**
     * The default does nothing and returns null instead of a thread, so callers must handle a null
     * return.
     */
    default<T> Thread call(T context, ConcurrentListener<T> cl, String args[])
    {
        return null;
    }
}
