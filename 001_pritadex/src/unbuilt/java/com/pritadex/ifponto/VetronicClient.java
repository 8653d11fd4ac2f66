/*
 * Serves one reader connection accepted by the Vetronic server. It collects pending events once,
 * then loops up to ten times, calling updateStatus and sleeping for the native delay in seconds.
 * The loop stops early if the delay goes negative or disconnect clears the flag, and then the
 * socket is closed.
 */
package com.pritadex.ifponto;

import java.io.IOException;
import java.net.Socket;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class VetronicClient extends Vetronic {
	private Socket sock = null;
	/**
	 * Cleared by disconnect and checked before each loop pass, so a sleeping client stops only
	 * after its current delay.
	 */
	private boolean connected = true;
	
	public VetronicClient(JSONObject config, Socket sock) {
		super(config);
		this.sock = sock;
		this.setId(getNro());
	}
	
	public void disconnect() {
		this.connected = false;
	}
	
	@Override
	public void run() {
	    JSONArray events = new JSONArray();
		try {
			long descriptor = getDescriptor(this.sock.getInputStream());
			int delay;
			
			this.getEvents(descriptor);
		    this.verboseINFO("Start... " + Thread.currentThread().getName());


			for (int i=0; i < 10 && this.connected; i++) {
				delay = getEndIterDelayC(this.nativeptr);
				if (delay < 0)
					break;
	
				updateStatus(events, 0);
				Thread.sleep(delay * 1000);
			}
			
			this.sock.close();

	 	    this.verboseDEBUG("Close... " + Thread.currentThread().getName());
	 	    
		} catch (NumberFormatException e) {
			this.verboseERROR(e.getMessage());
			return;
		} catch (InterruptedException e) {
			this.verboseERROR(e.getMessage());
			return;
		} catch (IOException e) {
			this.verboseERROR(e.getMessage());
			return;
		}
	}
}
