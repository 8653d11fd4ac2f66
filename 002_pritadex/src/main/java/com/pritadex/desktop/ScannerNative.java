/*
 * Connects the Scanner contract to the native library loaded as "scanner". Vendors are listed
 * statically, and each instance then holds a handle in ptr, obtained from initC and passed to
 * every later native call. Capture, enroll and verify run their native call on a background thread
 * and return 0 at once; the real result comes through the listener and is kept in lastReturn.
 * isAlive reports whether that thread is still running, and no new operation starts while it is.
 */
package com.pritadex.desktop;

public class ScannerNative <T> extends Scanner <T> {
    /**
     * Native handle for the opened vendor, 0 until init succeeds; getInfo and the delete calls
     * pass it on without checking it.
     */
    protected long ptr = 0;

    /*
    * vendors
    * */
    protected native static String [] getVendorsC ();

    /*
     * enumerate
     * */
    protected native String [] enumerateC (String vendor);

    /*
     * init / open / close / terminate
     * */
    protected native long initC (String vendor);
    protected native int terminateC (long ptr);
    protected native int openC (long ptr, int index);
    protected native int closeC (long ptr);

    /*
     * Info
     * */
    protected native String [] getInfoC (long ptr);

    /*
     * Capture
     * */
    protected native int captureImageC (long ptr, ScannerListener<T> listener, int qty_samples, T user_data);

    /*
     * Enroll
     * */
    protected native int enrollC (long ptr, ScannerListener<T> listener, int qty_frames, String id, byte[] quality, T user_data);

    /*
     * Verify
     * */
    protected native int verifyC (long ptr, ScannerListener<T> listener, byte [] template, T user_data);

    /*
     * Delete
     * */
    protected native int deleteAllC (long ptr);
    protected native int deleteBioC (long ptr, String id);


    /**
     * Loads the native library on every call and returns an empty array, not null, when loading
     * fails, so a null result can only come from the native listing.
     */
    public static final String [] getVendors () {
        String [] scans = new String[0];
        try {
            System.loadLibrary("scanner");
            scans = ScannerNative.getVendorsC();
        } catch (UnsatisfiedLinkError e) {
            System.err.println(e.getMessage());
        }
        return scans;
    }

    /**
     * Worker thread of the most recent asynchronous operation.
     */
    Thread thScanner = null;
    /**
     * Written by the worker when its native call returns, and until then it still holds the
     * previous operation's value.
     */
    int lastReturn = 0;
    public ScannerNative(long[] ctx, String[] args) {
        super(ctx, args);
        // Called here so that the native library gets loaded; the vendor list it returns is
        // discarded, and the listener constructor does not make this call.
        getVendors();
    }

    public ScannerNative(long[] ctx, String[] args, ScannerListener<T> sl) {
        super(ctx, args, sl);
    }

    @Override
    public boolean isAlive () {
        return thScanner != null && thScanner.isAlive();
    }

    @Override
    public int getLastReturn () {
        return lastReturn;
    }

    @Override
    public int init(int index) {
        // Uses the vendor recorded by enumerate, so enumerate must come first; an empty string is
        // sent if enumerate was given null.
        String v = vendor;
        if (v == null) v = "";
        // A zero handle means the native side could not start that vendor; otherwise the device at
        // index is opened and openC's code is returned.
        ptr = initC(v);
        if (ptr == 0)
            return SCANNER_RESULT_SCANNER_ERROR;
        return openC (ptr, index);
    }

    @Override
    public int terminate() {
        int r = 0;
        if (ptr != 0)
            r = terminateC(ptr);
        return r;
    }

    @Override
    public String [] enumerate(String vendor) {
        super.enumerate(vendor);
        String [] devs = enumerateC(vendor);
        return devs;
    }

    @Override
    public String [] getInfo () {
        String [] r = getInfoC (ptr);
        return r;
    }

    @Override
    public int captureImage(int qty_samples, T user_data) {
        // The runnable reads the listener field when the thread runs, not when this method is
        // called.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                lastReturn = captureImageC(ptr, listener, qty_samples, user_data);
            }
        };
        // Returns 0 without starting anything while an earlier operation is running, so a 0 here
        // does not prove the request was accepted; check isAlive first.
        if (thScanner != null && thScanner.isAlive())
            return 0;
        thScanner = new Thread(runnable);
        thScanner.start();
        return 0;
    }

    @Override
    public int enroll(int qty_frames, String id, byte[] quality, T user_data) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                lastReturn = enrollC(ptr, listener, qty_frames, id, quality, user_data);
            }
        };
        if (thScanner != null && thScanner.isAlive())
            return 0;
        thScanner = new Thread(runnable);
        thScanner.start();
        return 0;
    }

    @Override
    public String identify(int[] finger, int[] score, T user_data) {
        // Always returns an empty string and leaves finger and score unchanged.
        return "";
    }

    @Override
    public int verify(byte[] template, T user_data) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                lastReturn = verifyC(ptr, listener, template, user_data);
            }
        };
        if (thScanner != null && thScanner.isAlive())
            return 0;
        thScanner = new Thread(runnable);
        thScanner.start();
        return 0;
    }

    @Override
    public int deleteBio(String id) {
        return deleteBioC(ptr, id);
    }

    @Override
    public int deleteAll() {
        return deleteAllC (ptr);
    }

}
