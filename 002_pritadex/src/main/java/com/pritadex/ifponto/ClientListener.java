/*
 * Callback interface through which SIINClient reports connection, progress, synchronisation and
 * device events to a listener; T is the connection type handed back in every call. Each method has
 * an empty default body, so an implementation overrides only the events it needs.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.Observer;
import com.pritadex.utils.TunnelPeer;

import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public interface ClientListener<T> extends Observer {
	default void onAvailable(SIINClient<T> cli,T conn,JSONArray servers) {}
	default void onEnable(SIINClient<T> cli,T conn,String key) {}
	default void onStart(SIINClient<T> cli,T conn) {}
	default void onStop(SIINClient<T> cli,T conn) {}
	default void onFail(SIINClient<T> cli,T conn,String msg) {}
	default void onProgress(SIINClient<T> cli,T conn,int total,int pos,String msg) {}
	default void onSynchronized(SIINClient<T> cli,T conn) {}
	default void onStart(SIINClient<T> cli,T conn,JSONObject device) {}
	default void onStop(SIINClient<T> cli,T conn,JSONObject device) {}
	default void onGetTime(SIINClient<T> cli,T conn,JSONObject device,Date mydate) {}
	default void onSetTime(SIINClient<T> cli,T conn,JSONObject device,int timediff) {}
	default void onSendUser(SIINClient<T> cli,T conn,JSONObject device,JSONObject json,JSONObject res,int n,int total) {}
	default void onGetBio(SIINClient<T> cli,T conn,JSONObject device,JSONObject jbio,int n,int nBio) {}
	default void onEvents(SIINClient<T> cli,T conn,JSONObject device,JSONArray offs) {}
	default void onFinalize(SIINClient<T> cli,T conn,JSONObject device,boolean flag,JSONArray users,JSONArray res) {}
	default void onResponse(SIINClient<T> cli,T conn,String[] params) {}

	default void onConnect(SIINClient<T> cli,T conn,TunnelPeer<T> peer) {}
	default void onClose(SIINClient<T> cli,T conn,TunnelPeer<T> peer) {}	
	default void onMessage(SIINClient<T> cli,T conn,int level,String message,int code) {}
	/**
	 * Forwards to the five-argument form with code 0, so overriding that one method receives
	 * messages from both forms.
	 */
	default void onMessage(SIINClient<T> cli,T conn,int level,String message) {this.onMessage(cli, conn, level,message,0);};
}
