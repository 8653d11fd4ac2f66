/*
 * Declares the status callbacks an Observer receives for module enable, start, stop, idle,
 * failure, progress and synchronization.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.Observer;

public interface SIINListener extends Observer {

	public void onEnable(String c);
	public void onStart();
	public void onStop();
	public void onIdle();
	public void onFail(String msg);
	public void onProgress(int progressTotal, int progressPos, String notify);
	public void onSynchronized();

};
