/*
 * Defines the common contract for fingerprint scanner drivers: integer result codes and their
 * printable names, a registry of available drivers built on first use, and per-device state
 * (vendor, device index, image size, buffers) that subclasses fill. Callers choose a vendor with
 * enumerate, open a device with init, then run capture, enroll, identify, verify or delete
 * operations. Progress is reported through the ScannerListener given at construction or through
 * setListener. Drivers that finish before returning can keep the default isAlive and
 * getLastReturn, and threaded drivers override them.
 */
package com.pritadex.desktop;

import com.pritadex.utils.Producer;

abstract public class Scanner<T> extends Producer {

    /**
     * Zero means success and each failure has its own negative code; these values are what the
     * operations return and what is passed to ScannerListener.onFinished.
     */
    public static final int SCANNER_RESULT_OK = 0;                   //- OK
    public static final int SCANNER_RESULT_MODULE_ERROR = -1;        //- Erro interno no módulo
    public static final int SCANNER_RESULT_SCANNER_ERROR = -2;       //- Erro no scanner (USB, via serial, etc)
    public static final int SCANNER_RESULT_CAPTURE_ERROR = -3;       //- Erro na captura de imagem
    public static final int SCANNER_RESULT_IDENTIFY_DB_ERROR = -4;   //- Erro ao ler banco de digitais
    public static final int SCANNER_RESULT_IDENTIFY_ERROR = -5;      //- Erro ao identificar digital
    public static final int SCANNER_RESULT_VERIFY_ERROR = -6;        //- Erro ao verificar digital
    public static final int SCANNER_RESULT_BIO_NOT_FOUND = -7;       //- Digital não encontrada
    public static final int SCANNER_RESULT_BIO_NOT_ENROLLED = -8;    //- Digital não cadastrada
    public static final int SCANNER_RESULT_INVALID_PARAMETERS = -9;  //- Parâmetros inválidos
    public static final int SCANNER_RESULT_ENROLL_DB_ERROR = -10;     //- Erro ao gravar digital
    public static final int SCANNER_RESULT_DELETE_ERROR = -11;       //- Erro ao excluir digital
    public static final int SCANNER_RESULT_UP_FIRMWARE_ERROR = -12;  //- Erro ao atualizar firmware
    public static final int SCANNER_RESULT_EXTRACT_ERROR = -13;      //- Erro ao extrair digital
    public static final int SCANNER_RESULT_GET_INFO_ERROR = -14;     //- Erro ao obter informações
    public static final int SCANNER_RESULT_BIO_NOT_MATCH = -15;      //- Digitais não conferem

    /**
     * Returns the constant's name without the SCANNER_RESULT_ prefix; any code without a case, for
     * example SCANNER_RESULT_BIO_NOT_MATCH (-15) or any positive value, yields "Indeterminado".
     */
    public static final String getErrorMessage (int e) {
        switch (e) {
            case Scanner.SCANNER_RESULT_OK:               return "OK";
            case Scanner.SCANNER_RESULT_MODULE_ERROR:     return "MODULE_ERROR";
            case Scanner.SCANNER_RESULT_SCANNER_ERROR:    return "SCANNER_ERROR";
            case Scanner.SCANNER_RESULT_CAPTURE_ERROR:    return "CAPTURE_ERROR";
            case Scanner.SCANNER_RESULT_IDENTIFY_DB_ERROR: return "IDENTIFY_DB_ERROR";
            case Scanner.SCANNER_RESULT_IDENTIFY_ERROR:   return "IDENTIFY_ERROR";
            case Scanner.SCANNER_RESULT_VERIFY_ERROR:   return "VERIFY_ERROR";
            case Scanner.SCANNER_RESULT_BIO_NOT_FOUND:    return "BIO_NOT_FOUND";
            case Scanner.SCANNER_RESULT_BIO_NOT_ENROLLED: return "BIO_NOT_ENROLLED";
            case Scanner.SCANNER_RESULT_INVALID_PARAMETERS: return "INVALID_PARAMETERS";
            case Scanner.SCANNER_RESULT_ENROLL_DB_ERROR:  return "ENROLL_DB_ERROR";
            case Scanner.SCANNER_RESULT_DELETE_ERROR:     return "DELETE_ERROR";
            case Scanner.SCANNER_RESULT_UP_FIRMWARE_ERROR: return "UP_FIRMWARE_ERROR";
            case Scanner.SCANNER_RESULT_EXTRACT_ERROR:   return "EXTRACT_ERROR";
            case SCANNER_RESULT_GET_INFO_ERROR:          return "GET_INFO_ERROR";
            default: return "Indeterminado";
        }
    }

    /**
     * Each row is {display name, implementing class name, library tag}; these Java-side rows
     * always come first in the combined list.
     */
    public static String [][] scannersJava = {{"Dummy Java", "com.pritadex.desktop.ScannerDummy", "dummy"}};
    /**
     * Cache filled by the first getScanners call and null until then.
     */
    public static String [][] scanners = null;
    /**
     * Builds the list once and returns that same array on every later call, so vendors added
     * afterwards are not seen; when the native query returns null, the Java table itself is
     * cached.
     */
    public static String [][] getScanners () {
        if (scanners != null)
            return scanners;
        String [] scannersC = ScannerNative.getVendors();
        if (scannersC == null) {
            scanners = scannersJava;
            return scanners;
        }
        // Example: one Java row plus two native vendors gives three rows, the Java row at index 0
        // and the native rows from index 1.
        scanners = new String [scannersJava.length + scannersC.length][];
        int i = 0;
        for (String[] s : scannersJava)
            scanners[i++] = s;
        for (String e : scannersC) {
            // Each native vendor string must split on '|' into at least two fields, because field
            // 1 is overwritten with the ScannerNative class name so that one class serves every
            // native vendor.
            String [] s = e.split("[|]");
            s[1] = "com.pritadex.desktop.ScannerNative";
            scanners[i++] = s;
        }
        return scanners;
    }

    /**
     * Drivers that call it without a null check, such as ScannerDummy, need it set before any
     * capture-based operation.
     */
    protected ScannerListener<T> listener = null;
    /**
     * Set by enumerate and read by ScannerNative.init to pick which native vendor to open.
     */
    protected String vendor = "";
    protected int index = 0;
    protected int height;
    protected int width;
    protected int quality;
    protected byte [] img;
    protected byte [] template;

    public Scanner (long[] ctx, String[] args) {
        super(ctx, args);

    }

    public Scanner(long[] ctx, String[] args, ScannerListener<T> sl) {
        super(ctx, args);
        setListener(sl);
    }

    public void setListener (ScannerListener<T> sl) {
        listener = sl;
    }

    public String [] enumerate(String vendor) {
        this.vendor = vendor;
        return new String[0];
    }
    /**
     * Reopens the index stored by the last base init(int) call, or 0 if there was none.
     */
    protected int init () {
        return init (index);
    }
    /**
     * Only records the index; the shown subclasses override this without calling it, so for them
     * index keeps its earlier value.
     */
    public int init (int index) { this.index = index; return 0; }

    public abstract int terminate();
    public abstract String [] getInfo ();
    public abstract int captureImage(int qty_samples, T user_data);
    public abstract int enroll(int qty_frames, String id, byte[] quality, T user_data);
    public abstract String identify(int [] finger, int [] score, T user_data);
    public abstract int verify(byte[] template, T user_data);
    public abstract int deleteBio(String id);
    public abstract int deleteAll();
    /**
     * These defaults fit drivers that work synchronously and return their result directly;
     * ScannerNative overrides both to report on its worker thread.
     */
    public int getLastReturn () { return 0; }
    public boolean isAlive () { return true; }

}
