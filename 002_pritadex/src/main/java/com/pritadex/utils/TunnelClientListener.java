package com.pritadex.utils;

public interface TunnelClientListener<T> extends Observer {

  public void onMessage(T ctx, TunnelServer<T> tunnel, TunnelPeer<T> peer, String[] msg);

  public default void onMessage(T ctx, TunnelServer<T> tunnel, TunnelPeer<T> peer, byte[][] msg) {return;}

  public default void onConnect(T ctx, TunnelPeer<T> peer) {return;}

  public default void onClose(T ctx, TunnelPeer<T> peer) {return;}
}
