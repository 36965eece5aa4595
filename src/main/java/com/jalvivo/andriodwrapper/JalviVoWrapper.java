/*
 * Adapts the NBioBSPJNI fingerprint SDK to a HelperInterface caller. SetApplicationContext
 * registers a USB receiver that requests permission for the matching scanner and opens it,
 * InitDevice builds and opens the SDK object, and BeginCapture runs a capture whose grayscale
 * image, exported template and quality go back through HelperInterface.handlerFunction. Connection
 * state lives in the static deviceconnected flag, set by CaptureCallback, and in stat, which is 1
 * only between a successful InitDevice and the next capture or disconnect. While stat is 1,
 * BeginCapture delays the capture by three seconds on a Handler. GetVersion, GetDeviceMake and the
 * threshold and timeout setters dereference objBioBSP, so they need InitDevice first.
 */
package com.jalvivo.andriodwrapper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.aadhar.commonapi.HelperInterface;
import com.mivovex.SDK.AndroidBSP.NBioBSPJNI;
import com.mivovex.SDK.AndroidBSP.StaticVals;

import java.util.HashMap;
import java.util.Iterator;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class JalviVoWrapper extends Activity {
    int SECURITY_LEVEL = 5;
    int VERIFY_IMAGE_QUALITY = 50;
    int ENROLL_IMAGE_QUALITY = 50;
    int IDENTIFY_IMAGE_QUALITY = 50;
    /**
     * DEFAULT_TIMEOUT is also the timeout argument of the Capture call in BeginCapture1_2, and
     * SetCaptureTimeout replaces it.
     */
    int DEFAULT_TIMEOUT = 5000;
    public static final String ACTION_USB_PERMISSION = "com.aadhaar.commonapitester.USB_PERMISSION";
    /**
     * Static, so shared by every wrapper instance; the receiver and Finddevice read mManager,
     * which SetApplicationContext sets.
     */
    public static UsbManager mManager;
    public static UsbDevice mDevice;
    public static UsbDeviceConnection mDeviceConnection;
    public static UsbInterface mInterface;
    public static PendingIntent mPermissionIntent = null;
    Activity context;
    /**
     * Per-capture results handed to handlerFunction; InitDevice and BeginCapture1_2 reset them
     * before each use.
     */
    byte[] rawImage = null;
    int imageHeight = 0;
    int imageWidth = 0;
    int status = 0;
    String errorMessage = "";
    boolean complete = true;
    byte[] isoData = null;
    int quality = 0;
    int finalNFIQ = 0;
    /**
     * Static copy of the last capture's quality, reset to 30 at each BeginCapture.
     */
    static int capturedimagequality = 30;
    NBioBSPJNI.INIT_INFO_0 initInfo;
    NBioBSPJNI objBioBSP;
    NBioBSPJNI.FIR_HANDLE hNewFIR;
    NBioBSPJNI.FIR_HANDLE hAuditFIR;
    NBioBSPJNI.INPUT_FIR inputFIRExportAudit;
    NBioBSPJNI.INPUT_FIR inputFIRExportFIR;
    NBioBSPJNI.Export objExportEngine;
    NBioBSPJNI.Export.AUDIT exportAudit;
    NBioBSPJNI.Export.DATA exportData;
    NBioBSPJNI.DEVICE_INFO_EX deviceEnumInfo;

    DialogFragment sampleDialogFragment;
    Activity test2 = null;
    byte[] isoFeatureSet;
    int nfiqQuality;
    int deviceid1;
    int devicevid1;
    /**
     * Set to 1 by a successful OpenDevice and cleared by the first BeginCapture1_2, by
     * DisconnectDevice or by the disconnect callback; BeginCapture uses it to decide whether to
     * wait.
     */
    int stat = 0;
    int thresholdquality = 60;
    /**
     * Static flag written by CaptureCallback and DisconnectDevice; BeginCapture skips or refuses
     * the capture while it is false.
     */
    static boolean deviceconnected = false;
    static Object syncObject = null;
    HelperInterface obj;

    public JalviVoWrapper(HelperInterface helper) {
        obj = helper;

        isoFeatureSet = null;
        nfiqQuality = -1;
        // CURRENT_PRODUCT_ID is static on the SDK class, so this reset applies process-wide;
        // InitDevice resets it again.
        NBioBSPJNI.CURRENT_PRODUCT_ID = 0;
    }

    /**
     * Fails, returning false, when the context is not an Activity, because the cast throws and is
     * caught. Otherwise takes the USB manager from it and registers mUsbReceiver.
     */
    public boolean SetApplicationContext(Context applicationContext) {
        try {
            context = (Activity) applicationContext;
            // mManager is static and must be set here before the receiver or Finddevice can query
            // the device list.
            mManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(ACTION_USB_PERMISSION);
            context.registerReceiver(mUsbReceiver, filter);
            return true;
        } catch (Exception e) {

            return false;
        }
    }

    /**
     * Handles two broadcasts: on attach it requests permission for the first device matching the
     * expected product and vendor id, and the reply, broadcast as ACTION_USB_PERMISSION to this
     * same receiver, opens the device and keeps interface 0 in the static fields.
     */
    BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
                Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
                while (deviceIterator.hasNext()) {
                    UsbDevice device = deviceIterator.next();
                    long productid = device.getProductId();
                    long vendorid = device.getVendorId();
                    if (productid == StaticVals.PRODUCT_ID_MIVOVEX_08 && vendorid == StaticVals.VENDOR_ID_MIVOVEX) {

                        mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);

                        mManager.requestPermission(device, mPermissionIntent);
                        // Returning after the first match means one permission request per attach
                        // broadcast.
                        return;
                    }
                }
            } else if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks the receiver object itself; this branch checks only the product id, not
                // the vendor id.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A denied request leaves mDeviceConnection and mInterface unchanged.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {

                            if (device.getProductId() == StaticVals.PRODUCT_ID_MIVOVEX_08) {
                                mDeviceConnection = mManager.openDevice(device);
                                mInterface = device.getInterface(0);
                            }
                        }
                    }
                }
            }
        }
    };
    /**
     * Needs the Activity stored by SetApplicationContext; because the dialog is not cancelable,
     * only the OK button, whose listener adds nothing to the default dismiss, closes it.
     */
    public void showInfoDialog(String message) {
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(context);
        dlgAlert.setMessage(message);
        dlgAlert.setTitle("Information");
        dlgAlert.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            }
        });
        dlgAlert.setCancelable(false);

        dlgAlert.create().show();
    }
    /**
     * Returns 0 after requesting permission for the first device whose ids match, and -1 when none
     * matches or an exception occurs, for example while mManager is still null because
     * SetApplicationContext has not run.
     */
    private int Finddevice(int PID, int VID) {
        try {
            HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                long productid = device.getProductId();
                long vendorid = device.getVendorId();
                if (productid == PID && vendorid == VID) {

                    mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                    mManager.requestPermission(device, mPermissionIntent);
                    return 0;
                }


            }
            return -1;
        } catch (Exception ex) {
            return -1;
        }
    }
    public void registerCallback(HelperInterface helper) {
        obj = helper;
    }

    public void DisconnectDevice() {

        // The flags are cleared before the SDK calls so state reads disconnected even if they
        // throw; a null objBioBSP before InitDevice lands in the catch.
        try {
            deviceconnected = false;
            stat = 0;
            objBioBSP.CloseDevice();
            objBioBSP.dispose();


            Log.e("Jalvivo", "Uninit device");
        } catch (Exception ex) {

            Log.e("Jalvivo", "Exception during UNINIT : " + ex.getMessage());
        }
    }


    /**
     * Reports the expected product id constant, not the id of a device actually attached.
     */
    public int GetAttachedDeviceID() {
        return StaticVals.PRODUCT_ID_MIVOVEX_08;
    }

    /**
     * Throws NullPointerException until InitDevice has created objBioBSP.
     */
    public String GetVersion() {
        return objBioBSP.GetVersion();
    }

    public int GetAttachedDeviceVendorID() {
        return StaticVals.VENDOR_ID_MIVOVEX;
    }

    /**
     * Returns 0 on success, the SDK error code, or -1 when the SDK could not be made or opened.
     * stat becomes 1 only when OpenDevice reports no error, which makes the next BeginCapture wait
     * before capturing.
     */
    public int InitDevice(int devicetype) {
        // devicetype is not read.
        int result = 0;

        try {
            Log.e("Jalvivo", "INITDEVICE, starting initializing..." );
            // Clears every per-capture result and stat, so a failed init leaves no stale capture
            // data behind.
            rawImage = null;
            imageHeight = 0;
            imageWidth = 0;
            status = 0;
            errorMessage = "";
            complete = true;
            isoData = null;
            quality = 0;
            finalNFIQ = 0;
            stat = 0;
            isoFeatureSet = null;
            nfiqQuality = -1;
            NBioBSPJNI.CURRENT_PRODUCT_ID = 0;
            // The helper given to the constructor is cast to Activity here, so a non-Activity
            // helper throws and the method returns -1; mCallback receives the connection events
            // that set deviceconnected.
            objBioBSP = new NBioBSPJNI("010701-613E5C7F4CC7C4B0-72E340B47E034015", (Activity) obj, mCallback);

            Log.e("Jalvivo", "objBioBSP  in completed" );
            // The export engine and its inner objects are bound to this SDK instance, and
            // BeginCapture1_2 uses objExportEngine, so they are rebuilt with each new objBioBSP.
            objExportEngine = objBioBSP.new Export();
            exportAudit = objExportEngine.new AUDIT();
            exportData = objExportEngine.new DATA();
            objBioBSP.OpenDevice();

            Log.e("Jalvivo", "OpenDevice, waiting for device to get initialized..." );
            if (objBioBSP.IsErrorOccured()) {
                Log.e("Jalvivo", "try again, Error NBioBSP  in DeviceIoControl :" + objBioBSP.GetErrorCode());
                result = objBioBSP.GetErrorCode();

            } else {

                stat = 1;
                Log.e("Jalvivo", "INIT FUnction ended " );
                result = 0;

            }




        } catch (Exception ex) {

            Log.e("Jalvivo", "eroorL :" + ex.getMessage());
            result = -1;
            // objBioBSP is null or still the object from an earlier call when the constructor
            // threw.
            if (objBioBSP != null) {
                Log.e("Jalvivo", "objBioBSP :" + objBioBSP.GetErrorCode());
            }

        }
        return result;
    }

    public String GetDeviceMake() {

        // Allocates deviceEnumInfo on objBioBSP, so it throws before InitDevice; the returned make
        // is a fixed string.
        deviceEnumInfo = objBioBSP.new DEVICE_INFO_EX();
        return "Mivovex";

    }

    public String GetDeviceModel() {

        return "HFDU08";
    }

    public String GetDeviceSerialNumber() {

        return "NOT YET PROGRAMMED";
    }

    public int GetDeviceType() {

        return 0;
    }

    /**
     * Field initializers run before the constructor body, so the callback exists before InitDevice
     * passes it to the SDK and to Capture.
     */
    NBioBSPJNI.CAPTURE_CALLBACK mCallback = new CaptureCallback(JalviVoWrapper.this);


    public void SetFingerprintBiometricDataType(String biometrictype) {
        //Not handling finger biometric data type dynamically.
    }

    public void SetThresholdQuality(int thresholdQuality) {
        // The argument is stored in VERIFY_IMAGE_QUALITY and thresholdquality, but the SDK is sent
        // 30 for all three image qualities, along with the current security level and timeout.
        VERIFY_IMAGE_QUALITY = thresholdQuality;
        thresholdquality = thresholdQuality;
        NBioBSPJNI.INIT_INFO_0 initInfo = objBioBSP.new INIT_INFO_0();
        initInfo.VerifyImageQuality = 30;
        initInfo.EnrollImageQuality = 30;
        initInfo.IdentifyImageQuality = 30;
        initInfo.SecurityLevel = SECURITY_LEVEL;
        initInfo.DefaultTimeout = DEFAULT_TIMEOUT;
        objBioBSP.SetInitInfo(initInfo);        
    }

    public void SetCaptureTimeout(int captureTimeOut) {
        // Only DefaultTimeout is set on this fresh INIT_INFO_0; the other fields keep the values a
        // new instance starts with.
        NBioBSPJNI.INIT_INFO_0 initInfo = objBioBSP.new INIT_INFO_0();
        initInfo.DefaultTimeout = captureTimeOut;
        DEFAULT_TIMEOUT = captureTimeOut;
        objBioBSP.SetInitInfo(initInfo);
    }

    public int BeginCapture() {
        // Returns 0 when a capture ran or was scheduled and -1 when the device is not connected;
        // in the delayed branch the outcome reaches the caller only through handlerFunction, and
        // an exception is logged and still returns 0.
        int result = 0;
        try {
            Log.e("Jalvivo", "BeginCapture starts :" );
            capturedimagequality = 30;
            if (stat == 1) {
                // Right after initialisation, give the device time to connect before capturing
                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (JalviVoWrapper.deviceconnected == true) {

                            Log.e("Jalvivo", "deviceconnected");
                            BeginCapture1_2();
                        } else {
                            Log.e("Jalvivo", "device dis connected");
                        }
                    }
                }, 3000);
            } else {

                if (deviceconnected == true) {
                    Log.e("Jalvivo", "deviceconnected");
                    BeginCapture1_2();
                    result = 0;
                } else {
                    Log.e("Jalvivo", "device dis connected");
                    result = -1;
                }

            }

        } catch (Exception ex) {

            Log.e("Jalvivo", "Exception at capture :" + ex.getMessage());

        }
        return result;
    }

    public int BeginCapture1_2() {
        // Clearing stat makes later BeginCapture calls capture at once instead of waiting.
        if (stat == 1) {
            stat = 0;
        }
        rawImage = null;
        imageHeight = 0;
        imageWidth = 0;
        status = 0;
        errorMessage = "";
        complete = true;
        isoData = null;
        quality = 0;
        finalNFIQ = 0;


        NBioBSPJNI.FIR_HANDLE hCapturedFIR = objBioBSP.new FIR_HANDLE();
        NBioBSPJNI.FIR_HANDLE hAuditFIR = objBioBSP.new FIR_HANDLE();
        NBioBSPJNI.CAPTURED_DATA capturedData = objBioBSP.new CAPTURED_DATA();

        objBioBSP.Capture(1, hCapturedFIR, DEFAULT_TIMEOUT, hAuditFIR, capturedData, mCallback, 0, null);
        if (objBioBSP.IsErrorOccured()) {
            Log.e("Jalvivo", "NBioBSP Capture Error: :" + objBioBSP.GetErrorCode());
            String captureError = "NBioBSP Capture Error: " + objBioBSP.GetErrorCode();
            status = objBioBSP.GetErrorCode();
            // On a device failure the device is closed and reopened so a later capture can use it;
            // other errors leave it as is.
            if (status == NBioBSPJNI.ERROR_DEVICE_FAIL) {
                // Device failure: reopen the device
                Log.e("Jalvivo", "enters devce fail with 271 error .....");
                objBioBSP.CloseDevice();
                objBioBSP.OpenDevice();
            }
            // status holds the SDK code, but handlerFunction gets -2, with the code only inside
            // the message text.
            obj.handlerFunction(rawImage, imageHeight, imageWidth, -2, captureError, complete, isoData, quality, finalNFIQ);

            return -1;
        }

        NBioBSPJNI.INPUT_FIR inputFIR = objBioBSP.new INPUT_FIR();
        inputFIR.SetFIRHandle(hAuditFIR);
        NBioBSPJNI.Export.AUDIT exportAudit = objExportEngine.new AUDIT();
        // An audit export failure only sets status and clears complete; on success its template
        // fills rawImage, which the grayscale conversion below then replaces.
        objExportEngine.ExportAudit(inputFIR, exportAudit);
        if (objBioBSP.IsErrorOccured()) {
            status = objBioBSP.GetErrorCode();

            complete = false;
        } else {
            rawImage = exportAudit.FingerData[0].Template[0].Data;
        }

        // The bitmap becomes one byte per pixel in row order, and the height and width come from
        // the same bitmap.
        Bitmap capturedImage = capturedData.getImage();

        rawImage = ARGB2Gray(capturedImage);
        imageHeight = capturedImage.getHeight();
        imageWidth = capturedImage.getWidth();

        inputFIR.SetFIRHandle(hCapturedFIR);
        NBioBSPJNI.Export.DATA exportData = objExportEngine.new DATA();
        // Exported with format code 36; on failure status takes this later error code, overwriting
        // any audit error, and isoData stays null.
        objExportEngine.ExportFIR(inputFIR, exportData, 36);

        if (objBioBSP.IsErrorOccured()) {
            status = objBioBSP.GetErrorCode();
            complete = false;
        } else {
            isoData = exportData.FingerData[0].Template[0].Data;
        }

        quality = capturedData.getImageQuality();
        capturedimagequality = capturedData.getImageQuality();

        // Map image quality (0-100) to an NFIQ score, 1 best to 5 worst
        if (quality >= 0 && quality <= 20) {
            finalNFIQ = 5;
        } else if (quality > 20 && quality <= 40) {
            finalNFIQ = 4;
        } else if (quality > 40 && quality <= 60) {
            finalNFIQ = 3;
        } else if (quality > 60 && quality <= 80) {
            finalNFIQ = 2;
        } else {
            finalNFIQ = 1;
        }

        Log.e("Jalvivo", "NBioBSP Capture " );
        // errorMessage is still empty here, even when status holds an export error.
        obj.handlerFunction(rawImage, imageHeight, imageWidth, status, errorMessage, complete, isoData, quality, finalNFIQ);

        return 0;

    }

    /**
     * Weights each ARGB pixel 0.2989, 0.5870, 0.1140, ignores alpha and truncates. Example:
     * 0xFF808080 gives 127, and white gives 254 because the weights sum to 0.9999. Values above
     * 127 read negative as signed bytes, so 254 is stored as -2.
     */
    public static byte[] ARGB2Gray(Bitmap img) {
        int width = img.getWidth();
        int height = img.getHeight();
        int[] pixels = new int[width * height];
        byte[] grayIm = new byte[width * height];
        // Get pixel values
        img.getPixels(pixels, 0, width, 0, 0, width, height);
        int count = 0;
        // Get the red, green and blue color components to convert to gray scale
        // image
        int R, G, B;
        int inVal;
        int Avg;
        count = width * height;
        int pixel = 0;
        // count only bounds the loop; pixel indexes both arrays in the row-major order getPixels
        // used with stride width.
        while (count-- > 0) {
            // Apply the formulae below to convert from RGB to gray
            inVal = (pixels[pixel]);
            R = (inVal & 0x00ff0000) >> 16;
            G = (inVal & 0x0000ff00) >> 8;
            B = (inVal & 0x000000ff);
            Avg = (int) ((0.2989 * R) + (0.5870 * G) + (0.1140 * B));
            grayIm[pixel++] = (byte) Avg;

        }

        return grayIm;
    }

    /**
     * Returns 0 when there is no SDK object yet or its last call reported no error, otherwise that
     * call's error code.
     */
    public int CheckError() {
        if (objBioBSP != null && objBioBSP.IsErrorOccured()) {

            return objBioBSP.GetErrorCode();
        }


        return 0;


    }

}
