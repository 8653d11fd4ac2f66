package com.pritadex.utils;

public interface Observer {

    public void onMessage(Producer prod, int level, String msg, int code);

    public void onMessage(Producer prod, int level, String msg);
}
