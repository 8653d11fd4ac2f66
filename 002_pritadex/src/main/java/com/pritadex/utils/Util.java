/*
 * Collects host and network details, performs HTTP(S) GET/POST requests, and provides helpers for
 * files, JSON, images, encodings and symmetric ciphers. Many helpers take a flat String[] of
 * alternating keys and values ("args"); getValueFromArgs, setValueInArgs and checkKeysInArgs read
 * and edit that layout, and sendFORM and sendDigest use it for form fields, challenge fields and
 * headers. Requests go sendFORM → sendPOST → getResponse, with an optional digest retry through
 * sendDigest that calls sendPOST again. Each request reports progress and outcome to an
 * HTTPListener and log messages to a Producer. Before each request, sendPOST calls VerifySSL,
 * which replaces the JVM-wide default HTTPS socket factory and hostname verifier.
 */
package com.pritadex.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Base64;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Holds only static members, so its state is limited to the static fields below, shared by every
 * caller in the JVM.
 */
public class Util {
    public static final String[] acceptedHostPrefixes = { "172.", "192.", "10.", "127." };
    /**
     * Algorithm names for the RC4 and AES cipher helpers further down.
     */
    public static final String TYPE_RC4 = "RC4";
    public static final String TYPE_AES = "AES";
    /**
     * Listener used by the sendFORM and sendPOST overloads that take none; the anonymous subclass
     * overrides nothing, so every callback has the behaviour HTTPListener defines.
     */
    public static HTTPListener<String> httpListener = new HTTPListener<String>() {};

    /**
     * Builds a JSON description of the running host with an "ifaces" array of per-interface
     * objects, using the Android branch when android.os.Build can be loaded and the JVM branch
     * otherwise. Returns null only when the JVM branch fails to resolve the host or list
     * interfaces.
     */
    public static JSONObject getInfo(Object androidContext) {
        JSONArray jifaces;
        JSONObject jinfo;
        jinfo = new JSONObject();
        jifaces = new JSONArray();
        // Epoch milliseconds divided by 1000, so "unixtime" is in whole seconds.
        jinfo.put("unixtime", (new Date().getTime()) / (long) 1E3);
        jinfo.put("model", System.getProperty("os.arch"));
        jinfo.put("vendor", System.getProperty("java.vm.name"));
        jinfo.put("so", System.getProperty("os.name") + " " + System.getProperty("os.version"));
        jinfo.put("ifaces", jifaces);
        // The keys set above are defaults; on Android, "model" and "so" are overwritten below.
        try {
            // Detecta se esta rodando no Android
            Class.forName("android.os.Build");
            // The argument must be an Android Context on this branch, or the cast throws
            // ClassCastException.
            Context ctx = (Context) androidContext;
            String android_id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            jinfo.put("hostname", Build.MODEL);
            jinfo.put("platform", "Android");
            jinfo.put("version", System.getProperty("os.version"));
            jinfo.put("so", System.getProperty("os.name"));
            jinfo.put("id", android_id);
            // The Android ID is stored as both "id" and "macaddress", so these keys have the same
            // value on Android.
            jinfo.put("macaddress", android_id);
            jinfo.put("model", Build.HARDWARE);
            jinfo.put("device", Build.DEVICE);
            jinfo.put("product", Build.PRODUCT);
            jinfo.put("manufacturer", Build.MANUFACTURER);
            WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            int ip = wifiManager.getConnectionInfo().getIpAddress();
            // getIpAddress() devolve o endereco em little-endian
            String ipAddressString = (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "."
                    + ((ip >> 24) & 0xff);
            JSONObject iface = new JSONObject();
            iface.put("ip", ipAddressString);
            jifaces.add(iface);
        }
        catch (ClassNotFoundException e) {
            // JVM branch: one iface object per network interface, in the order NetworkInterface
            // reports them.
            try {
                jinfo.put("hostname", InetAddress.getLocalHost().getHostName());
                Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
                // The object is added to jifaces before it is filled; later puts still show up
                // because the array holds the same reference.
                for (NetworkInterface netint : Collections.list(nets)) {
                    byte[] mac;
                    String smac = "";
                    // getHardwareAddress returns null for interfaces without a MAC, e.g. loopback,
                    // and those get an empty "macaddress".
                    mac = netint.getHardwareAddress();
                    JSONObject iface = new JSONObject();
                    jifaces.add(iface);
                    if (mac != null) {
                        for (int i = 0; i < mac.length; i++)
                            smac += String.format("%02X", mac[i]);
                        // The top-level "macaddress" and "id" get the MAC without separators and
                        // are overwritten by each later interface that has one, so the last such
                        // interface wins.
                        jinfo.put("macaddress", smac);
                        jinfo.put("id", smac);

                        // smac no formato XX:XX:...
                        smac = String.format("%02X", mac[0]);
                        // Builds the colon form for the iface entry, e.g. bytes 00 1A 2B become
                        // "00:1A:2B".
                        for (int i = 1; i < mac.length; i++) {
                            smac += String.format(":%02X", mac[i]);
                        }
                    }
                    iface.put("macaddress", smac);
                    iface.put("display", netint.getDisplayName());
                    iface.put("name", netint.getName());
                    // Only IPv4 addresses are kept, and a later one on the same interface replaces
                    // an earlier one.
                    Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
                    for (InetAddress inetAddress : Collections.list(inetAddresses)) {
                        // ignora IPV6
                        if (inetAddress.toString().indexOf(":") > 0)
                            continue;
                        // substring(1) drops the leading '/' that InetAddress.toString puts before
                        // the numeric address.
                        iface.put("ip", inetAddress.toString().substring(1));
                    }
                }
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
                // Either lookup failure discards the partly built object and returns null.
                return null;
            } catch (SocketException e2) {
                e2.printStackTrace();
                return null;
            }
        }
        return jinfo;
    }

    /**
     * Opens in append mode, creating the file if absent, and writes msg as given without adding a
     * line break.
     */
    public static void createLogFile(String fileName,String msg) throws IOException {
        FileWriter logWriter = new FileWriter(fileName , true);// true: append ao final do arquivo
        logWriter.write(msg);
        logWriter.close();
    }

    /**
     * Returns the first interface IP that is non-empty and does not start with "127", in getInfo's
     * interface order, or null when none qualifies or getInfo failed.
     */
    public static String getLocalIP(Object androidContext)
    {
        JSONObject info = getInfo(androidContext);
        if (info == null || !info.containsKey("ifaces") || ((JSONArray)info.get("ifaces")).size() < 1)
            return null;
        JSONArray ifaces = (JSONArray)info.get("ifaces");
        for (int i = 0; i < ifaces.size(); i++) {
            JSONObject iface = (JSONObject)ifaces.get(i);
            if (!iface.containsKey("ip") || iface.get("ip").toString().equals("") || iface.get("ip").toString().startsWith("127"))
                continue;
            return iface.get("ip").toString();
        }
        return null;
    }
    /**
     * Adds key/value pairs from key_val only for keys the object lacks, so existing values win;
     * e.g. {"a","1","b","2"} on an object already holding "a" adds just "b". An unpaired trailing
     * key is ignored.
     */
    public static void fillObject(JSONObject obj, String[] key_val)
    {
        if (obj == null || key_val == null) return;
        for (int i = 0; i+1 < key_val.length; i+=2)
            if (!obj.containsKey(key_val[i])) obj.put(key_val[i], key_val[i+1]);
    }
    /**
     * Builds one output slot per key: a null key takes the next unused entry of values in order,
     * or "" when values runs out, and a non-null key takes obj's value as a string, or "" when
     * missing or null. E.g. keys {"x",null,"y",null} with values {"v1"} give {obj.x, "v1", obj.y,
     * ""}.
     */
    public static String[] fillStringArray(JSONObject obj, String[] keys, String[] values)
    {
        String[] out;

        if (keys == null) {
            return null;
        }
        int v_len = 0;
        if (values != null) v_len = values.length;
        int i, j;
        out = new String[keys.length];
        String val = "";
        // j only advances on null keys, so values is consumed in order of the null slots, not by
        // key position.
        for (j = 0, i = 0; i < keys.length && i < out.length; i++) {
            if (keys[i] == null) {
                if (j < v_len) out[i] = values[j++];
                else out[i] = "";
            }
            else {
                val = "";
                // A key that is missing and a key mapped to null both give "".
                if (obj.containsKey(keys[i])) {
                    if (obj.get(keys[i]) == null) {
                        val = "";
                    } else {
                        val = obj.get(keys[i]).toString();
                        if (val == null) val = "";
                    }
                }
                out[i] = val;
            }
        }
        return out;
    }
    /**
     * Hex-decodes the value for key; null when the key is absent or the text is not valid hex, per
     * hex2byte.
     */
    public static byte[] getBytesFromArgs(String[] args, String key)
    {
        String val = getValueFromArgs(args, key);
        if (val == null) return null;
        return hex2byte(val);
    }
    /**
     * Returns 0 both when the key is absent and when the value does not parse, so callers cannot
     * tell these from a real 0.
     */
    public static double getDoubleFromArgs(String[] args, String key)
    {
        String val = getValueFromArgs(args, key);
        if (val == null) return 0;
        try {
            return Double.parseDouble(val);
        }
        catch (NumberFormatException nfe) {
            return 0;
        }
    }
    /**
     * Same rule as getDoubleFromArgs: an absent or unparsable value gives 0L.
     */
    public static long getLongFromArgs(String[] args, String key)
    {
        String val = getValueFromArgs(args, key);
        if (val == null) return 0L;
        try {
            return Long.parseLong(val);
        }
        catch (NumberFormatException nfe) {
            return 0L;
        }
    }
    /**
     * Same rule as getDoubleFromArgs: an absent or unparsable value gives 0.
     */
    public static int getIntFromArgs(String[] args, String key)
    {
        String val = getValueFromArgs(args, key);
        if (val == null) return 0;
        try {
            return Integer.parseInt(val);
        }
        catch (NumberFormatException nfe) {
            return 0;
        }
    }
    /**
     * Parses the value with json-simple, so the result may be a JSONObject, JSONArray, String,
     * Number, Boolean or null; invalid JSON and an absent key both give null.
     */
    public static Object getJSONFromArgs(String[] args, String key)
    {
        Object jobj;
        JSONParser parser = new JSONParser();

        String val = getValueFromArgs(args, key);
        if (val == null) return null;
        try {
            jobj = parser.parse(val);
            return jobj;
        }
        catch (ParseException pe) {
            return null;
        }
    }
    /**
     * Scans only even indices as keys and returns the value after the first match; an unpaired
     * trailing key is never matched.
     */
    public static String getValueFromArgs(String[] args, String key)
    {
        if (args == null || key == null) return null;
        // i+1 < length guarantees args[i+1] exists for every key that is compared.
        for (int i = 0; i+1 < args.length; i += 2) {
            if (args[i] == null || !args[i].equals(key)) continue;
            return args[i+1];
        }
        return null;
    }
    /**
     * Returns the args array itself with every matching key's value replaced, or, when the key is
     * absent, a new array with the pair prepended; e.g. {"a","1"} with "b","2" gives
     * {"b","2","a","1"}.
     */
    public static String[] setValueInArgs(String[] args, String key, String value)
    {
        if (args == null || key == null) return null;
        String[] out = args;
        // Presence is checked first so the in-place branch only runs when at least one match
        // exists.
        if (!checkKeysInArgs(args, new String[] { key } )) {
            // New array: two slots for the new pair followed by a copy of every old entry.
            out = new String[args.length + 2];
            int i = 0;
            out[i++] = key;
            out[i++] = value;
            for (String e: args)
                out[i++] = e;
        }
        else {
            // Updates every occurrence of the key, not just the first.
            for (int j = 0; j+1 < out.length; j += 2) {
                if (out[j].equals(key)) out[j+1] = value;
            }
        }
        return out;
    }
    /**
     * True only when every key in keys appears at an even index of args; an empty keys array gives
     * true, and null for either argument gives false.
     */
    public static boolean checkKeysInArgs(String[] args, String[] keys)
    {
        if (args == null || keys == null) return false;
        boolean found;
        for (String k: keys) {
            found = false;
            for (int i = 0; i < args.length; i += 2) {
                if (args[i].equals(k)) {
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        return true;
    }

    /**
     * Loads the native library named by the "library" entry; System.loadLibrary maps the name to
     * the platform's file name and throws UnsatisfiedLinkError when it cannot be loaded. Returns
     * false, after logging, when the entry is absent.
     */
    public static boolean loadLibrary(JSONObject jconf) throws UnsatisfiedLinkError {
        String lib = "";
        if (jconf == null || !jconf.containsKey("library")) {
            Verbosity.println("library indefinida.");
            return false;
        }
        lib = jconf.get("library").toString();
        System.loadLibrary(lib);
        return true;
    }

    /**
     * Sizes the buffer from File.length() and reads into it once, returning null after logging
     * when the file cannot be opened or read.
     */
    public static byte[] getFileContent(String path)
    {
        String data = null;
        try {
            File f = new File(path);
            int len = (int) f.length();
            InputStream is = new FileInputStream(f);
            byte [] buf = new byte[len];
            is.read(buf);
            is.close();
            return buf;
        }
        catch (FileNotFoundException fnfe) {
            System.err.println("Arquivo nao encontrado: '" + path +"'");
        }
        catch (IOException ioe) {
            System.err.println("Falha ao tentar ler: " + path);
        }
        return null;
    }
    /**
     * Reads the whole file as text through getContent(InputStream); returns null when the file
     * cannot be opened or read.
     */
    public static String getContent(String file)
    {
        String data = null;
        try {
            InputStream is = new FileInputStream(file);
            data = getContent(is);
            is.close();
        }
        catch (FileNotFoundException fnfe) {
            System.err.println("Arquivo nao encontrado: '" + file +"'");
        }
        catch (IOException ioe) {
            System.err.println("Falha ao tentar ler: " + file);
        }
        return data;
    }

    /**
     * Reads the stream line by line with the platform default charset and closes it; every line,
     * including the last, gets a "\n" appended, so CRLF input comes out with LF endings. Returns
     * null on a read failure.
     */
    public static String getContent(InputStream is)
    {
        StringBuilder sb;
        sb = new StringBuilder();
        String line;
        String json = null;
        try {
            BufferedReader buf = new BufferedReader(new InputStreamReader(is));
            line = buf.readLine();
            while(line != null) {
                sb.append(line).append("\n");
                line = buf.readLine();
            }
            buf.close();
            json = sb.toString();
        }
        catch (IOException ioe) {
            System.err.println("Falha ao tentar ler stream.");
        }
        return json;
    }

    /**
     * Reads the response body line by line, appending linefeed after each line when it is
     * non-null. cl is the expected length from the server, or -1 when unknown. The listener sees
     * progress (cl, 0) first, then after each line, then (cl, cl) at the end.
     */
    public static <T> String getResponse(HttpURLConnection con, String linefeed, int cl, HTTPListener<T> hl, T ctx) throws IOException, SocketTimeoutException
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
        String inputLine;
        StringBuffer response = new StringBuffer();
        int read = 0;

        hl.onProgress(ctx, cl, read);
        while ((inputLine = in.readLine()) != null) {
            // Counts only the characters of each line, not the stripped line terminators.
            read += inputLine.length();
            hl.onProgress(ctx, cl, read);
            response.append(inputLine);
            if (linefeed != null) response.append(linefeed);
            // Stops once the count reaches a non-negative cl; with cl of -1 it reads until the
            // stream ends.
            if (cl >= 0 && read >= cl) break;
        }
        in.close();
        // Reports completion as (cl, cl) even when fewer characters were read; with an unknown
        // length this is (-1, -1).
        hl.onProgress(ctx, cl, cl);
        return response.toString();
    }

    /**
     * The sendFORM overloads fill in a 60-second read timeout and the default listener with a null
     * context.
     */
    public static String sendFORM(Producer prod, URL url, String[] args) {
        return sendFORM(prod, url, args, 60);
    }
    public static String sendFORM(Producer prod, URL url, String[] args, int timeout) {
        return sendFORM(prod, url, args, httpListener, null, timeout);
    }
    public static <T> String sendFORM(Producer prod, URL url, String[] args, HTTPListener<T> hl, T ctx) {
        return sendFORM(prod, url, args, hl, ctx, 60);
    }

    /**
     * URL-encodes args as UTF-8 "key=value" pairs joined with '&', e.g. {"a","1 2","b","x"} gives
     * "a=1+2&b=x", and posts them as a form. An unpaired trailing key is dropped.
     */
    public static <T> String sendFORM(Producer prod, URL url, String[] args, HTTPListener<T> hl, T ctx, int timeout)
    {
        String ret = null;

        // A null args array passes null data, so sendPOST issues a GET instead of a POST.
        if (args == null) {
            ret = sendPOST(prod, url, null, "application/x-www-form-urlencoded", null, null, null, hl, ctx, timeout);
            return ret;
        }
        String post = "";
        // i only advances after both halves of a pair are encoded; an encoding failure returns
        // null before any request.
        for (int i = 0; i+1 < args.length; ) {
            if (i > 0) post += "&";
            try {
                post += URLEncoder.encode(args[i], StandardCharsets.UTF_8.toString());
                post += "=" + URLEncoder.encode(args[i+1], StandardCharsets.UTF_8.toString());
                i += 2;
            }
            catch (UnsupportedEncodingException uee) {
                prod.sendMessage(Verbosity.ERROR, uee.getMessage());
                return null;
            }
        }
        // The encoded text is pure ASCII, so the default-charset getBytes does not change it.
        ret = sendPOST(prod, url, post.getBytes(), "application/x-www-form-urlencoded", null, null, null, hl, ctx, timeout);
        return ret;
    }

    /**
     * Each overload fills the remaining parameters with nulls, the default listener and a
     * 60-second read timeout.
     */
    public static String sendPOST(Producer prod, URL url) {
        return sendPOST(prod, url, null, null, null, null, null, httpListener, null);
    }
    public static String sendPOST(Producer prod, URL url, byte[] data, String contentType) {
        return sendPOST(prod, url, data, contentType, null, null, null, httpListener, null);
    }
    public static String sendPOST(Producer prod, URL url, byte[] data, String contentType, String[] headers) {
        return sendPOST(prod, url, data, contentType, headers, null, null, httpListener, null);
    }
    public static String sendPOST(Producer prod, URL url, byte[] data, String contentType, String[] headers, String user, String pass) {
        return sendPOST(prod, url, data, contentType, headers, user, pass, httpListener, null);
    }
    public static <T> String sendPOST(Producer prod, URL url, byte[] data, String contentType, String[] headers, String user, String pass, HTTPListener<T> hl, T ctx)
    {
        return sendPOST(prod, url, data, contentType, headers, user, pass, hl, ctx, 60);
    }

    /**
     * Performs one request: GET when data is null, POST otherwise, with a 5-second connect
     * timeout, a read timeout of timeout seconds, and headers given as alternating name/value
     * entries. Returns the body only for status 200, null otherwise. When user and pass are set
     * and the server sent a WWW-Authenticate header, the result is replaced by a
     * digest-authenticated retry.
     */
    public static <T> String sendPOST(Producer prod, URL url, byte[] data, String contentType, String[] headers, String user, String pass, HTTPListener<T> hl, T ctx, int timeout)
    {
        HttpURLConnection con = null;
        String resp = null, auth = null;

        // Runs before every request and replaces the process-wide defaults that each later
        // HttpsURLConnection picks up.
        try {
            // Bypass SSL verification.
            VerifySSL();
        }
        catch (Exception e) {
            prod.sendMessage(Verbosity.FATAL, e.getMessage());
            return null;
        }

        try {
            con = (HttpURLConnection) url.openConnection();
            // The read timeout is given in seconds and converted to milliseconds; e.g. 60 becomes
            // 60000.
            con.setConnectTimeout(5000); // 5 segundos para conectar
            con.setReadTimeout(timeout*1000); // timeout segundos ler os dados
            hl.onStart(ctx);
            con.setRequestProperty("User-Agent", "pritaDex SIIN");
            if (contentType != null) con.setRequestProperty("Content-Type", contentType);
            if (headers != null) {
                for (int i = 0; i+1 < headers.length; i+=2) {
                    con.setRequestProperty(headers[i], headers[i+1]);
                }
            }
            // Request properties must be set before getOutputStream, which is why all headers are
            // set above this branch.
            if (data == null) {
                con.setRequestMethod("GET");
                hl.onHeaderRequest(ctx);
            }
            else {
                // Content-Length is the byte count of data, and the listener gets (length, 0)
                // before the write and (length, length) after it.
                con.setRequestMethod("POST");

                con.setRequestProperty("Content-Length", "" + data.length);
                con.setDoOutput(true);
                hl.onHeaderRequest(ctx);
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                hl.onProgress(ctx, data.length, 0);
                wr.write(data);
                wr.flush();
                wr.close();
                hl.onProgress(ctx, data.length, data.length);
            }

            // Reading header fields sends the request and waits for the response. Index 0 is the
            // status line, so the loop starts at 1 and stops at the first missing field.
            for (int i = 1; con.getHeaderField(i) != null; i++) {
                String key = con.getHeaderFieldKey(i);
                String val = con.getHeaderField(i);
                // Captured before the status is checked, so a challenge is kept even when a 4xx
                // status later makes getInputStream throw IOException.
                if (key.equals("WWW-Authenticate")) auth = val;
                prod.sendMessage(Verbosity.DEBUG, key + ": " + val);
            }
            hl.onHeaderResponse(ctx);
            // The body is read for every status that getInputStream accepts and is then dropped
            // below unless the status is 200.
            int retcode = con.getResponseCode();
            int cl = con.getContentLength();
            resp = getResponse(con, "\n", cl, hl, ctx);

            if (retcode != 200) {
                prod.sendMessage(Verbosity.ERROR, "Falha ao tentar acessar: " + url + " (" + retcode + ")");
                resp = null;
            }
        }
        catch (SocketTimeoutException ste) {
            prod.sendMessage(Verbosity.WARN, ste.getMessage());
            hl.onFail(ctx, ste.getMessage());
        }
        catch (IOException ioe) {
            prod.sendMessage(Verbosity.ERROR, ioe.getMessage());
            hl.onFail(ctx, ioe.getMessage());
        }
        finally {
            // The listener's onFinished runs on every path, after any onFail.
            con.disconnect();
            hl.onFinished(ctx);
        }
        // The retry runs outside the try, so it also happens when reading the body of a 401
        // response threw IOException after the challenge header was captured.
        if (user != null && pass !=null && auth != null) {
            resp = sendDigest(prod, url, data, contentType, auth, user, pass);
        }
        return resp;
    }
    /**
     * Answers a digest challenge: it extracts realm, qop, nonce and opaque from the
     * WWW-Authenticate value, computes the MD5 response and resends the request with only an
     * Authorization header, using the default listener and timeout.
     */
    private static String sendDigest(Producer prod, URL url, byte[] data, String contentType, String auth, String user, String pass)
    {
        String method, uri, opaque, realm, nonce, qop, resp, cnonce;
        String[] fields = { "realm", null, "qop", null, "nonce", null, "opaque", null };
        String[] headers = { "Authorization", null };
        String authorization;
        int begin, end, nc;
        // Each value starts after the field name plus the two characters =" and runs to the next
        // quote; e.g. in realm="r1", realm takes "r1". Every one of the four fields must appear
        // quoted, or indexOf/substring throws.
        for (int i = 0; i+1 < fields.length; i += 2) {
            begin = auth.indexOf(fields[i]) + fields[i].length() + 2;
            end = auth.indexOf("\"", begin);
            fields[i+1] = auth.substring(begin, end);
        }
        // Holds "user:realm:pass", the input to HA1.
        StringBuffer tmp = new StringBuffer();
        tmp.append(user);
        tmp.append(':');
        tmp.append(getValueFromArgs(fields, "realm"));
        tmp.append(':');
        tmp.append(pass);
        try {
            method = "GET";
            if (data != null) method = "POST";
            opaque = getValueFromArgs(fields, "opaque");
            qop = getValueFromArgs(fields, "qop");
            realm = getValueFromArgs(fields, "realm");
            nonce = getValueFromArgs(fields, "nonce");
            uri = url.getFile();
            nc = 1;
            // digest() resets the MessageDigest, so one instance is reused for HA1, HA2 and the
            // final response.
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(tmp.toString().getBytes(), 0, tmp.length());
            byte[] hash = md.digest();
            // Lowercase hex from byte2hex is used for HA1, HA2 and the response.
            String HA1 = Util.byte2hex(hash, false);
            // HA2
            String tmp2 = method + ":" + uri;
            // The method is POST when data is present and GET otherwise, paired with the path and
            // query from url.getFile().
            md.update(tmp2.getBytes(), 0, tmp2.length());
            hash = md.digest();
            String HA2 = Util.byte2hex(hash, false);

            // 16 random bytes, Base64 encoded, serve as cnonce; the request count nc stays 1
            // because each challenge is answered once.
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            byte[] cnonceBytes = new byte[16];
            random.nextBytes(cnonceBytes);
            cnonce = Util.byte2base64(cnonceBytes);
            tmp = new StringBuffer();
            tmp.append(HA1);
            tmp.append(':');
            tmp.append(nonce);
            tmp.append(':');
            tmp.append(nc);
            tmp.append(':');
            tmp.append(cnonce);
            tmp.append(':');
            tmp.append(qop);
            tmp.append(':');
            tmp.append(HA2);
            // Final response = MD5 of HA1:nonce:nc:cnonce:qop:HA2, all joined with colons.
            md.update(tmp.toString().getBytes(), 0, tmp.length());
            hash = md.digest();
            resp = Util.byte2hex(hash, false);
            authorization = "Digest";
            authorization += " username=\"" + user + "\"";
            authorization += ", realm=\"" + realm + "\"";
            authorization += ", nonce=\"" + nonce + "\"";
            authorization += ", uri=\"" + uri + "\"";
            authorization += ", qop=" + qop;
            authorization += ", nc=" + nc;
            authorization += ", cnonce=\"" + cnonce + "\"";
            authorization += ", opaque=\"" + opaque + "\"";
            authorization += ", response=\"" + resp + "\"";
            // headers already holds the key "Authorization", so setValueInArgs writes the value
            // into that same array.
            setValueInArgs(headers, "Authorization", authorization);
        }
        catch (NoSuchAlgorithmException e) {
            prod.sendMessage(Verbosity.ERROR, e.getMessage());
            return null;
        }
        // This overload reaches sendPOST with no user or pass, so the retry cannot itself trigger
        // another digest round.
        return sendPOST(prod, url, data, contentType, headers);
    }
    public static URL getURL(String protocol, String address, String port, String resource)
    {
        String url = String.format("%s://%s:%s/%s", protocol, address, port, resource);
        try {
            return new URL(url);
        }
        catch (Exception e) {
            return null;
        }
    }
    /**
     * Posts jsondata as application/json and returns the reply as a JSONArray: an object reply
     * becomes a one-element array, an array reply is returned as is, and an unparsable reply
     * becomes a one-element array holding the raw text. Returns null when the request failed.
     */
    public static JSONArray sendJsonPost(Producer prod, URL url, String jsondata) throws IOException
    {
        Object jsonobj;
        JSONArray json = null;
        byte[] data = null;
        if (jsondata != null) data = jsondata.getBytes();
        String content = sendPOST(prod, url, data, "application/json");
        if (content == null) return null;
        // Every single quote in the reply becomes a space before parsing.
        String resp = content.replaceAll("'"," ");
        JSONParser parser = new JSONParser();
        try {
            jsonobj = parser.parse(resp);
            // json-simple yields a JSONObject or JSONArray for object and array replies.
            if (jsonobj instanceof JSONObject) {
                json = new JSONArray();
                json.add(jsonobj);
            } else {
                json = (JSONArray) jsonobj;
            }
        }
        catch (NumberFormatException nfe) {
            prod.sendMessage(Verbosity.WARN, "Falha: '" + nfe.getMessage() + "'\nResponse: '" + resp + "'");
        }
        catch (ParseException pe) {
            prod.sendMessage(Verbosity.ERROR, "JSON invalido: '" + pe.getMessage() + "'\nResponse: '" + resp + "'");
            // Wrapping the raw text keeps a non-null result, so callers can still see the body.
            json = new JSONArray();
            json.add(resp);
        }
        return json;
    }

    /**
     * Sets process-wide HTTPS defaults: a trust manager whose checks return without throwing, so
     * any certificate chain is accepted, and a hostname verifier that returns true on every path.
     * Affects every HttpsURLConnection opened afterwards.
     */
    public static void VerifySSL() throws Exception
    {
        // Create a trust manager that does not validate certificate chains
        X509TrustManager ignore = new X509TrustManager(){
            // Returns null instead of an issuer list; nothing else in the manager does any
            // checking.
            public X509Certificate[] getAcceptedIssuers()
            {
                return null;
            }
            // Returning without an exception is how a trust manager accepts a chain.
            public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException
            {
                return;
            }
            public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException
            {
                return;
            }
        };
        // The context is built from this single trust manager, with default key managers and the
        // default random source.
        SSLContext _ssl = SSLContext.getInstance("SSL");
        _ssl.init(null, new TrustManager[]{ignore}, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(_ssl.getSocketFactory());

        // Aceita qualquer host; apenas registra quando o nome nao confere com o certificado
        HostnameVerifier hv = new HostnameVerifier()
        {
            // Accepts at once any host starting with an entry of acceptedHostPrefixes. Otherwise
            // it checks whether the host appears in the certificate subject after its first
            // character, e.g. "CN=api.local" contains "api.local" at index 3, and logs a mismatch
            // or a missing peer certificate. It returns true in all cases.
            public boolean verify(String urlHostName, SSLSession session)
            {
                for (String p : acceptedHostPrefixes)
                    if (urlHostName.startsWith(p)) return true;
                try {
                    String principalName = session.getPeerPrincipal().getName();
                    if (principalName.indexOf(urlHostName) > 0) return true;
                    System.err.println("Host não corresponde ao certificado: '" + urlHostName + "' --> '" + principalName+"'");
                }
                catch (SSLPeerUnverifiedException e) {
                    System.err.println(e.getMessage());
                }
                return true;
            }
        };
        // Like the socket factory, this stays in force for the rest of the process.
        HttpsURLConnection.setDefaultHostnameVerifier(hv);
    }

    /**
     * Reads the whole file; any failure, including a missing file, gives null.
     */
    public static byte[] getFromFile(String name) {
        try {
            return Files.readAllBytes(Paths.get(name));
        }
        catch (Exception e) {
            return null;
        }
    }
    /**
     * Converts seconds since the epoch to UTC "yyyy-MM-dd HH:mm:ss"; e.g. 0 gives "1970-01-01
     * 00:00:00".
     */
    public static String unixTimestamp2Timestamp(Long unix_timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        calendar.setTimeInMillis(unix_timestamp * 1000);
        return String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS", calendar);
    }
    /**
     * Appends the delimiter after every element and trims the last one, e.g. ("," , {"a","b"})
     * gives "a,b"; an empty array gives "" thanks to Math.max.
     */
    public static String join(String delimiter, String[] s) {
        String r = "";
        for (String each : s) {
            r += each + delimiter;
        }
        return r.substring(0, Math.max(0, r.length() - delimiter.length()));
    }
    /**
     * Decodes hex text two characters per byte, accepting 0-9, A-F and a-f; returns null for null,
     * odd-length text or any other character. E.g. "0aFF" gives {0x0A, (byte) 0xFF}, and the
     * second value is -1 as a signed byte.
     */
    public static byte[] hex2byte(String hex)
    {
        if (hex == null || hex.length() % 2 != 0) return null;
        byte[] bin = new byte[hex.length() / 2];
        String pair;
        for (int i = 0; i < bin.length; i++) {
            // Both characters of the pair are checked before parsing, so Integer.valueOf never
            // sees a non-hex digit.
            for (char c : new char [] { hex.charAt(2*i), hex.charAt(2*i+1) } ) {
                if (c < '0'         // '0' = 48
                    || (c > '9' && c < 'A') // 'A' = 65
                    || (c > 'F' && c < 'a') // 'a' = 97
                    || (c > 'f')
                ) {
                    return null;
                }
            }
            pair = hex.substring(2*i, 2*i+2);
            // Parses values 0..255 and narrows them to the signed byte range.
            bin[i] = (byte) Integer.valueOf(pair, 16).intValue();
        }
        return bin;
    }

    /**
     * Uppercase by default, e.g. {0x0A, -1} gives "0AFF".
     */
    public static String byte2hex(byte[] b)
    {
        return byte2hex(b, true);
    }

    /**
     * Formats each byte as two hex digits; Formatter treats a negative byte as unsigned, so -1
     * becomes "ff" or "FF".
     */
    public static String byte2hex(byte[] b, boolean uppercase)
    {
        StringBuffer sb = new StringBuffer();
        String fmt = "%02x";
        if (uppercase) fmt = "%02X";
        for (byte h: b)
            sb.append(String.format(fmt, h));
        return sb.toString();
    }
    /**
     * Decodes Base64 with Apache Commons Codec; a null string throws at getBytes.
     */
    public static byte[] base642byte(String b64)
    {
        byte[] data = Base64.decodeBase64(b64.getBytes());
        if (data == null) return null;
        return data;
    }
    /**
     * Returns "" for null input rather than null.
     */
    public static String byte2base64(byte[] data)
    {
        if (data == null) return "";
        return new String(Base64.encodeBase64(data));
    }

    /**
     * Calls callback.perform on each element, passing context and count unchanged so the callback
     * can keep state across calls, and stops at the first non-zero return. Returns how many
     * elements returned 0, e.g. returns of 0, 0, 1 give 2; a null array gives 0. Elements must be
     * JSONObjects.
     */
    public static int jsonIter(JSONArray array, IfaceJSONIter callback, Object[] context, int[] count)
    {
        if (array == null) return 0;
        Iterator<JSONObject> iter = array.iterator();
        int n = 0;
        int r = 0;
        while(iter.hasNext()){
            JSONObject elem = iter.next();
            // The element that stopped the loop is not counted in n.
            r = callback.perform(elem, context, count);
            if (r != 0) break;
            n++;
        }
        return n;
    }
    /**
     * Writes to filename with no directory prefix.
     */
    public static boolean saveJSONArray(Verbosity verb, JSONArray json, String filename)
    {
        return saveJSONArray(verb, json, null, filename);
    }
    /**
     * Writes the array's JSON text to path/filename, replacing any existing file. A missing
     * directory is created one level deep with mkdir, so its parent must already exist; returns
     * false when the directory cannot be made or the write fails.
     */
    public static boolean saveJSONArray(Verbosity verb, JSONArray json, String path, String filename)
    {
        if (filename == null || json == null) return false;
        String fn = filename;
        if (path != null) {
            File np = new File(path);
            // The second exists() check is how a failed mkdir is detected, since its return value
            // is not used.
            if (!np.exists()) np.mkdir();
            if (!np.exists()) return false;
            fn = path + File.separator + filename;
        }

        try {
            // Plain FileWriter, so the text is written in the platform default charset.
            FileWriter fw = new FileWriter(fn);
            String aux = json.toString();
            fw.write(aux, 0, aux.length());
            fw.close();
            return true;
        }
        catch (IOException ioe) {
            verb.verboseERROR("Falha ao tentar salvar: '" + filename + "'.");
            verb.verboseERROR(ioe.getMessage());
            return false;
        }
    }
    /**
     * The cast is done here, outside loadJSONFile's handlers, so a file holding an object rather
     * than an array throws ClassCastException to the caller; a load failure passes null through.
     */
    public static JSONArray loadJSONArrayFile(Producer prod, String filename)
    {
        return (JSONArray) loadJSONFile(prod, filename);
    }
    public static JSONObject loadJSONObjectFile(Producer prod, String filename)
    {
        return (JSONObject) loadJSONFile(prod, filename);
    }
    /**
     * Parses a whole JSON file and returns the json-simple value, or null after reporting an open,
     * read or parse failure to the Producer.
     */
    public static Object loadJSONFile(Producer prod, String filename)
    {
        FileReader fr;
        JSONParser parser = new JSONParser();
        Object json = null;

        try {
            fr = new FileReader(filename);
            json = parser.parse(fr);
            fr.close();
        }
        catch (FileNotFoundException fnfe) {
            prod.sendMessage(Verbosity.ERROR, "Erro ao tentar abrir: '" + filename + "'");
        }
        catch (IOException ioe) {
            prod.sendMessage(Verbosity.ERROR, "Erro ao tentar abrir: '" + filename + "'\n" + ioe.getMessage());
        }
        catch (ParseException pe) {
            prod.sendMessage(Verbosity.ERROR, "Erro ao tentar ler JSON: " + pe.getMessage());
        }
        catch (ClassCastException cce) {
            prod.sendMessage(Verbosity.ERROR, "Erro ao tentar ler JSON: " + filename + "'");
            prod.sendMessage(Verbosity.ERROR, cce.getMessage());
        }
        return json;
    }
    /**
     * Encodes the image with ImageIO in the named format, e.g. "png" or "jpg"; returns null on an
     * I/O failure and an empty array when no writer exists for the format, since ImageIO.write
     * then writes nothing.
     */
    public static byte[] bufferedImage2byte(BufferedImage source, String formatName)
    {
        byte[] imgOut = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The stream is in memory, so an IOException here comes from the encoder, not from
            // disk.
            ImageIO.write(source, formatName, baos);
            imgOut = baos.toByteArray();
        }
        catch (IOException ioe) {
            System.err.println("Error bufferedImage2byte");
            System.err.println(ioe.getMessage());
            imgOut = null;
        }
        return imgOut;
    }
    /**
     * Decodes image bytes with ImageIO; the result is null when no reader recognises the data as
     * well as on an I/O failure.
     */
    public static BufferedImage byte2bufferedImage(byte[] source)
    {
        BufferedImage imgOut = null;
        try {
            InputStream is = new ByteArrayInputStream(source);
            // ImageIO.read closes nothing here; the in-memory stream needs no closing.
            imgOut = ImageIO.read(is);
        }
        catch (IOException ioe) {
            System.err.println("Error byte2bufferedImage");
            System.err.println(ioe.getMessage());
            imgOut = null;
        }
        return imgOut;
    }
    /**
     * Scales both sides by resizePercentage percent and truncates, e.g. 640x480 at 50 gives
     * 320x240; a result of 0 in either side, e.g. 1x1 at 50, makes the BufferedImage constructor
     * throw IllegalArgumentException.
     */
    public static BufferedImage resizeImage(BufferedImage srcImg, String formatName, double resizePercentage)
    {
        BufferedImage outputImg = null;

        // Multiplying before dividing by 100 keeps the fraction until the final int cast.
        int newHeight = (int) (srcImg.getHeight() * resizePercentage / 100);
        int newWidth = (int) (srcImg.getWidth() * resizePercentage / 100);

        RenderingHints hints = new RenderingHints(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Only "png" gets an alpha channel; every other format name, including "PNG", gets plain
        // RGB.
        int type = (formatName.equals("png")) ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        outputImg = new BufferedImage(newWidth, newHeight, type);

        Graphics2D graphics2D = outputImg.createGraphics();
        graphics2D.setRenderingHints(hints);
        // drawImage scales the source into the new size using the bilinear, quality and antialias
        // hints set above.
        graphics2D.drawImage(srcImg, 0, 0, newWidth, newHeight, null);
        graphics2D.dispose();

        return outputImg;
    }
    /**
     * Concatenates chunks in order, skipping null ones, e.g. {1,2}, null, {3} gives {1,2,3}.
     * Returns null for no chunks.
     */
    public static byte[] concatArrays(byte[]... chunks) {
        int off = 0;
        int len = 0;
        if (chunks == null || chunks.length < 1) return null;
        // A single chunk is returned as the same array, not a copy, and may be null.
        if (chunks.length < 2) return chunks[0];
        // Total length is summed first so the result is allocated once.
        for (int i = 0; i < chunks.length; i++)
            if (chunks[i] != null)
                len += chunks[i].length;
        byte[] res = new byte[len];
        for (int i = 0; i < chunks.length; i++) {
            if (chunks[i] != null) {
                for (int k = 0; k < chunks[i].length; k++)
                    res[off++] = chunks[i][k];
            }
        }
        return res;
    }
    //
    // Funcoes de encriptos simetrica Encrypt-Decrypt (RC4 e AES)
    //

    public static byte[] processRC4(int mode, String key, byte[] data)
    {
        // The String form left-pads the key with '0' to at least 8 characters, e.g. "123" becomes
        // "00000123"; longer keys are used unchanged. mode is a Cipher mode such as ENCRYPT_MODE
        // or DECRYPT_MODE.
        if (key == null) return null;
        // completa a chave com 0s a esquerda ate atingir 8 digitos
        while(key.length() < 8) key = "0" + key;
        return processRC4(mode, key.getBytes(), data);
    }

    /**
     * RC4 is a stream cipher, so the output has the same length as data.
     */
    public static byte[] processRC4(int mode, byte[] key, byte[] data)
    {
        return processEncrypt(mode, key, data, "RC4", "RC4");
    }

    /**
     * Left-pads the key with '0' to at least 32 characters, so an ASCII key becomes 32 bytes
     * (AES-256); a key longer than 32 is passed on and rejected unless its byte length is 16, 24
     * or 32. Although declared to throw Exception, cipher failures are caught inside
     * processEncrypt and give null.
     */
    public static byte[] processAES(int mode, String key, byte[] data) throws Exception
    {
        if (key == null) return null;
        // completa a chave com 0s a esquerda ate atingir 32 digitos
        while(key.length() < 32) key = "0" + key;
        // CBC with PKCS5 padding, so ciphertext length is data length rounded up to the next
        // multiple of 16, e.g. 20 bytes encrypt to 32.
        return processEncrypt(mode, key.getBytes(), data, "AES", "AES/CBC/PKCS5PADDING");
    }

    /**
     * Runs one Cipher pass over data in the given mode and returns the result, or null after
     * logging when the algorithm, key, padding or block size is rejected.
     */
    public static byte[] processEncrypt(int mode, byte[] key, byte[] data, String algorithm, String transformation)
    {
        byte[] out = null;
        try {
            // The key bytes are used as given; their length must suit the algorithm or init throws
            // InvalidKeyException.
            Key secretKey = new SecretKeySpec(key, algorithm);
            Cipher cipher = Cipher.getInstance(transformation);
            // Only AES takes an IV; the same fixed 16-byte IV is built on every call, so
            // encryption and decryption of the same key match.
            if (algorithm.equals("AES")) {
                byte[] iv = new byte[16]; // IV de 16 bytes zerados
                cipher.init(mode, secretKey, new IvParameterSpec(iv));
            }
            else {
                cipher.init(mode, secretKey);
            }
            // doFinal processes the whole input at once and applies or strips padding for AES.
            out = cipher.doFinal(data);
        }
        catch (NoSuchPaddingException| NoSuchAlgorithmException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException ex) {
            System.err.println(ex.getMessage());
            System.err.println("Falha ao tentar encriptar dados.");
        }

        return out;
    }

    /**
     * True for null or when any byte is a control value 0..31, which includes tab, CR and LF.
     * Bytes are signed, so bytes 0x80..0xFF are negative and never count.
     */
    public static boolean isBinary(byte[] bytes)
    {
        if (bytes == null) return true;
        for (byte b : bytes) {
            if (b < 32 && b >= 0) return true;
        }
        return false;
    }

    /**
     * Uses a 30 ms timeout.
     */
    public static String readLine(InputStream is) throws IOException, InterruptedException
    {
        return readLine(is, 30);
    }

    /**
     * Reads bytes until LF, end of data or timeout, dropping CR, and returns them as a
     * default-charset string. Returns null when nothing was collected, including an empty line.
     * The deadline is measured from the start of the call: once it has passed, the first moment
     * with no bytes available ends the read.
     */
    public static String readLine(InputStream is, int timeout_in_millis) throws IOException, InterruptedException
    {
        int off = 0;
        int size = 16;
        byte[] buf = new byte[size];
        int n;
        long now = 0;
        long start = new Date().getTime();
        while (true) {
            // Polls available() with 100 ms sleeps, so the actual wait can exceed the timeout by
            // up to one sleep.
            while( (n= is.available()) < 1) {
                now = new Date().getTime();
                if (now - start > timeout_in_millis) break;
                Thread.sleep(100);
            }
            if (n < 1) break;
            // Doubles the buffer once it is more than half full, e.g. 16 grows to 32 when off
            // reaches 9, so the single-byte read below always has room.
            if (off > (size/2)) {
                size *= 2;
                byte[] tmp = new byte[size];
                System.arraycopy(buf, 0, tmp, 0, off);
                buf = tmp;
            }
            // Reads one byte so nothing after the LF is consumed from the stream.
            n = is.read(buf, off, 1);
            if (n < 1) break;
            // LF ends the line and is not included in the result.
            if (buf[off] == 10) break;
            // CR is skipped by not advancing off, so the next byte overwrites it.
            if (buf[off] == 13) continue;
            off++;
        }
        // An empty line and a timeout with no data both give null.
        if (off <= 0) return null;
        return new String(buf, 0, off);
    }
    /**
     * Classifies bytes as "hex" when all are 0-9, A-F or a-f, as "b64" when some other byte
     * appears, and as "raw" as soon as a byte below 8 is seen. Bytes are signed, so any byte
     * 0x80..0xFF, such as part of a multi-byte UTF-8 character, is negative and gives "raw".
     */
    public static String getEncode(byte[] data)
    {
        // Possiveis tipos de sequencias
        String ret = "hex";
        for (byte e: data) {
            // The "raw" check returns at once, so it overrides an earlier "b64" result.
            if (e < 8) return "raw";
            // 48-57 are '0'-'9', 65-70 'A'-'F' and 97-102 'a'-'f'; any other byte makes the text
            // non-hex, e.g. 'G' (71) or '=' (61).
            if (e < 48 || e > 102 || (e > 57 && e < 65) || (e > 70 && e < 97)) {
                ret = "b64";
            }
        }
        return ret;
    }

    /**
     * Logs the time since start (a currentTimeMillis value) as minutes and seconds and returns the
     * whole seconds; e.g. 125 seconds logs "2m5s" and returns 125.
     */
    public static long logElapsed(Producer prod, String title, long start)
    {
        // Integer division drops the sub-second part.
        long elapsed = (System.currentTimeMillis() - start)/(long)1E3;
        prod.sendMessage(Verbosity.INFO, title + ": " + (elapsed/60) + "m" + (elapsed % 60) + "s");

        return elapsed;
    }

    /**
     * Removes '-' and '.' and parses the digits as a long, e.g. "123.456.789-09" gives
     * 12345678909; leading zeros are lost and any other character throws NumberFormatException.
     */
    public static long formatCpf(String sCpf){
        String formtCpf = String.valueOf(sCpf).replaceAll("[-.]","");
        long cpf = Long.parseLong(formtCpf);
        return cpf;
    }

    /**
     * Prints the getEncode classification of each sample string, encoded with the default charset.
     */
    public static void main(String[] args) throws MalformedURLException
    {
        String[] data = { "f1849132uç", "eTM4b2dmNG8zZ2ZvM2ZvM2hmbzNmCg==", "037246284694aBc23bCFD1" };
        for (String s: data) {
            System.out.println(s + " ==> " + getEncode(s.getBytes()));
        }
    }

}
