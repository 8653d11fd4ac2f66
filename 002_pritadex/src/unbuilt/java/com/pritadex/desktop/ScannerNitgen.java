/*
 * Adapts the NBioBSPJNI fingerprint SDK to the Scanner contract. getInfo creates the SDK object
 * and its export engine, reads the SDK's init settings and device list, and returns them as
 * key/value pairs, or null on error. captureImage uses the engine that getInfo created, so getInfo
 * must run first. The remaining operations return fixed values without using the device.
 */
package com.pritadex.desktop;

import com.nitgen.SDK.BSP.NBioBSPJNI;

public class ScannerNitgen <T> extends Scanner <T> {
    public static final String name = "Nitgen Fingkey Hamster", library="fingkey";

    public ScannerNitgen(long[] ctx, String[] args) {
        super(ctx, args);
    }

    public ScannerNitgen(long[] ctx, String[] args, ScannerListener<T> sl) {
        super(ctx, args, sl);
    }

    /**
     * Returns true and prints the SDK error code when the last SDK call failed; bsp must already
     * exist.
     */
    public Boolean checkError() {

        if(bsp.IsErrorOccured())
        {
            System.out.println("Erro ao iniciar scanner: " + bsp.GetErrorCode());
            return true;
        }

        return false;
    }

    /**
     * Returns false when enumeration fails or finds no device, which makes getInfo return null.
     */
    private boolean SetDeviceList()
    {
        deviceEnumInfo = bsp.new DEVICE_ENUM_INFO();
        bsp.EnumerateDevice(deviceEnumInfo);

        if(checkError())
            return false;

        int n = deviceEnumInfo.DeviceCount;

        if(n == 0)
        {
            return false;
        }

        String szValue = "Auto_Detect";

        for(int i1 = 0; i1 < n; i1++)
        {
            szValue = deviceEnumInfo.DeviceInfo[i1].Name + "(ID: " + deviceEnumInfo.DeviceInfo[i1].Instance + ")";
        }

        return true;
    }

    @Override
    public int init (int index) {
        return 0;
    }

    @Override
    public String [] getInfo () {

        bsp = new NBioBSPJNI();
        exportEngine = new NBioBSPJNI.Export(bsp);
        NBioBSPJNI.INIT_INFO_0 initInfo0 = bsp.new INIT_INFO_0();
        // Get INIT_INFO
        bsp.GetInitInfo(initInfo0);

        if(checkError()) {
            return null;
        }

        // SecurityLevel is reported one lower than the SDK's value.
        String[] deviceInfo = {"Version",bsp.GetVersion(), "EnrollImageQuality", initInfo0.EnrollImageQuality + "",
                "VerifyImageQuality", initInfo0.VerifyImageQuality + "",
                "MaxFingersForEnroll", initInfo0.MaxFingersForEnroll + "",
                "SamplesPerFinger", initInfo0.SamplesPerFinger + "",
                "DefaultTimeout", initInfo0.DefaultTimeout + "",
                "SecurityLevel", initInfo0.SecurityLevel - 1 + ""};

        if (!SetDeviceList()) {
            return null;
        }

        return deviceInfo;
    }

    @Override
    public int terminate() {
        // Disposes the SDK object and clears it, so a second call does nothing and getInfo must
        // run again before the SDK is used.
        if (bsp != null) {
            bsp.dispose();
            bsp = null;
        }
        return 0;
    }

    @Override
    public int deleteBio(String id) {
        return 0;
    }

    @Override
    public int captureImage (int qty_samples, T user_data) {

        // The listener is told of success before the WSQ conversion below runs.
        listener.onFinished(this, 0, user_data);

        NBioBSPJNI.Export.AUDIT exportAudit = exportEngine.new AUDIT();
        SaveWSQData = exportEngine.new TEMPLATE_DATA();
        float fQuality = (float) 0.7;
        // Converts the first template of the first finger in exportAudit to WSQ at quality 0.7 and
        // stores it in SaveWSQData.
        exportEngine.ConvertRawToWsq(exportAudit.FingerData[0].Template[0].Data, exportAudit.ImageWidth, exportAudit.ImageHeight, SaveWSQData, fQuality);

        return 0;
    }

    @Override
    public int enroll(int qty_frames, String id, byte[] quality, T user_data) {
        return 0;
    }

    @Override
    public String identify(int [] finger, int [] score, T user_data) {
        return "teste";
    }

    @Override
    public int verify(byte[] template, T user_data) {
        return 0;
    }

    @Override
    public int deleteAll() {
        return 0;
    }

    private static double xS = -0.75;
    private static double yS = 0.1;
    private static double dx = 0;
    private static double dy = 0;

    /**
     * Created by getInfo and cleared by terminate, so it is null before the first getInfo call.
     */
    private NBioBSPJNI bsp;
    private NBioBSPJNI.Export exportEngine;
    private NBioBSPJNI.Export.TEMPLATE_DATA SaveWSQData; // User template data structure
    private NBioBSPJNI.FIR_HANDLE hWSQFIR1, hWSQFIR2, hSavedFIR;
    private NBioBSPJNI.FIR_PAYLOAD payLoad;
    private NBioBSPJNI.DEVICE_ENUM_INFO deviceEnumInfo;
}
