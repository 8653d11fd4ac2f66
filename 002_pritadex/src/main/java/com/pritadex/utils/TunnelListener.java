package com.pritadex.utils;

public interface TunnelListener<T> extends TunnelClientListener<T> {

  public default T onAccept(T ctx, TunnelPeer<T> peer) {return null;}

  public default void onFail(T ctx, String msg) {return;}

  public default boolean idle(T ctx) {return true;}

  public default void peerIter(T ctx, TunnelPeer<T> peer, Object user_data) {return;}

  public default void onBroadcast(T ctx, TunnelPeer<T> from, TunnelPeer<T> to, String[] msg) {return;}
}
