/*
 * Callbacks for server and tunnel lifecycle events. Each has a default that prints only the event
 * name, plus the port for onServerOpen, so an implementer overrides just the events it needs.
 */
package com.pritadex.ifponto;

public interface ServerListener  {
	public default void onTunnelConnect() {
		System.out.println("onTunnelConnect");
	}
	
	public default void onTunnelFail(String msg) {
		System.out.println("onTunnelFail");
	}
	
	public default void onTunnelClose() {
		System.out.println("onTunnelClose");
	}
	
	public default void onServerOpen(int port) {
		System.out.println("onServerOpen - port: "+port);
	}
	
	public default void onServerFail(String msg) {
		System.out.println("onServerFail");
	}
	
	public default void onServerClose() {
		System.out.println("onServerClose");
	}
}
