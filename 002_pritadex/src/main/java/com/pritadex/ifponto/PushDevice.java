/*
 * Base class for devices that contact this program over HTTP instead of being polled. Subclasses
 * implement the two handler overloads, which answer requests with raw response bytes. They
 * coordinate through shared fields: cmdQueue holds pending commands, confirmList holds ids still
 * awaiting confirmation, and last, packidx and packcnt track progress. waitData starts the HTTP
 * server and polls those fields until the exchange finishes or times out. makeResponse wraps reply
 * content in an HTTP header.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.HttpServer;
import com.pritadex.utils.Util;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.TimeZone;

import org.json.simple.JSONObject;

public abstract class PushDevice<T> extends DeviceExtended<Object> {

    public static final int TIMEOUT = 20;

    public T user_data;

    public Queue<String> cmdQueue;
    public ArrayList<Integer> confirmList;

    protected long last = 0;
    protected int packcnt = 0;
    protected int packidx = 0;
    protected int session = 0;
    /**
     * Starts command ids at the current milliseconds modulo 1000, so the first id falls between 0
     * and 999.
     */
    protected int cmdid = (int) (new Date().getTime() % 1000);

    private void init() {
        cmdQueue = new LinkedList<String>();
        confirmList = new ArrayList<Integer>();
    }

    public PushDevice(JSONObject c) {
        super(c);
        user_data = null;
        init();
    }

    public PushDevice(T ud, JSONObject c) {
        super(c);
        user_data = ud;
        init();
    }

    public abstract byte[] handler(String[] dataIn, String type, String path, String[] args, String content);

    public abstract byte[] handler(String[] dataIn, String type, String path, String[] args, JSONObject content);

    public abstract boolean checkDevice(String ip, String[] dataIn);

    /**
     * A request matches this device if it comes from the configured IP or carries the configured
     * serial number under the given query key.
     */
    public boolean checkDevice(String ip, String[] dataIn, String key) {
        String sn = getSN(dataIn, key);
        if (this.ip.equals(ip)) {
            return true;
        }
        if (sn != null) {
            if (SN.equals(sn)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Polls every 100 ms, up to 600 times. It keeps waiting while last has not passed the start
     * time, while packets remain, or while confirmations are pending. Returns the number of polls,
     * -1 on timeout or -2 if interrupted.
     */
    protected int waitData() {
        int to = 600; // 60 segundos * 10

        HttpServer.initServer(config);

        long now = new Date().getTime();
        int r = 0;
        int i = 0;
        try {
            while (i < to && (last <= now || packidx < packcnt || !confirmList.isEmpty())) {
                Thread.sleep(100);
                i++;
            }
            if (i >= to) {
                r = -1;
                System.err.println("TIMEOUT");
            } else {
                r = i;
            }
        } catch (InterruptedException ie) {
            r = -2;
        }
        return r;
    }

    /**
     * Expects dataIn[0] to be a request line like "GET /path?sn=X HTTP/1.1". It returns null when
     * that line has fewer than three space-separated parts or the target has no query.
     */
    public static String getSN(String[] dataIn, String key) {
        String[] tk;

        tk = dataIn[0].split(" ");
        if (tk.length < 3) {
            return null;
        }
        tk = tk[1].split("\\?");
        if (tk.length < 2) {
            return null;
        }

        String query = tk[1];
        String[] GET = HttpServer.splitParameters(query, "&", "=");

        return Util.getValueFromArgs(GET, key);
    }

    protected byte[] makeResponse(String content) {
        SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
        TimeZone gmtTime = TimeZone.getTimeZone("GMT");
        fmt.setTimeZone(gmtTime);

        Date now = new Date();
        String resp = null;
        if (content == null) {
            resp = HttpServer.HTTP_HEADER_ERROR;
        } else {
            resp = HttpServer.HTTP_HEADER;
            resp += "Date: " + fmt.format(now) + "\r\n";
            // Content-Length counts UTF-8 bytes rather than chars, so non-ASCII content is
            // measured correctly.
            resp += "Content-Length: " + content.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n";
            resp += content;
        }
        return resp.getBytes(StandardCharsets.UTF_8);
    }

}
