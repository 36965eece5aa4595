package com.mivovex.SDK.AndroidBSP;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.machinezoo.fingerprintio.TemplateFormat;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintTemplate;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The reader SDK: opens a Mivovex reader over Android's USB host API, sends it vendor commands
 * through USBCommandThread and turns its frames into captures, audit images and ISO templates.
 * The command replies come to a Handler on a thread of its own, so the blocking calls may run on
 * the caller's main thread. Each call that can fail sets the code that GetErrorCode reports.
 */
public class NBioBSPJNI implements StaticVals {

    public static final int ERROR_NONE = 0;
    /** No reader attached, or it could not be opened or initialised. */
    public static final int ERROR_DEVICE_OPEN_FAIL = 0x101;
    /** Capture was called while no reader is open. */
    public static final int ERROR_DEVICE_NOT_OPENED = 0x105;
    /** A transfer failed during capture: the reader has to be opened again. */
    public static final int ERROR_DEVICE_FAIL = 0x10F;
    /** No frame reached the required quality before the timeout. */
    public static final int ERROR_CAPTURE_TIMEOUT = 0x201;

    public static final int FIR_PURPOSE_IDENTIFY = 2;
    public static final int FIR_PURPOSE_ENROLL = 3;

    private static final String VERSION = "1.0.0";
    /** Quality is measured on square blocks of this many pixels a side. */
    private static final int QUALITY_BLOCK = 16;
    /** The standard deviation of a block crossed by clear ridges and valleys. */
    private static final double CLEAR_RIDGE_CONTRAST = 48;

    /** The product id of the open reader; USBCommandThread picks its read path by it. */
    public static int CURRENT_PRODUCT_ID = 0;

    private final Activity activity;
    private final CAPTURE_CALLBACK callback;
    private final UsbManager usbManager;
    private final HandlerThread replyThread = new HandlerThread("NBioBSPJNI");
    private final Handler replyHandler;
    private final BlockingQueue<Message> replies = new LinkedBlockingQueue<>();
    private INIT_INFO_0 initInfo = new INIT_INFO_0();
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpointIn;
    private int errorCode = ERROR_NONE;
    private boolean disposed = false;

    /** Opens the reader once permission is granted; reports the open reader's detachment. */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice reader = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Broadcasts for any other USB device are dropped, matched by device name. Before
            // OpenDevice finds a reader, device is null and every broadcast is dropped.
            if (reader == null || device == null || !reader.getDeviceName().equals(device.getDeviceName())) {
                return;
            }
            // The filter admits only this action and ACTION_USB_DEVICE_DETACHED, so the else
            // branch is a detach. It is reported only while a connection is open. A refused
            // permission does nothing.
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    open(reader);
                }
            } else if (connection != null) {
                callback.OnDisConnected();
            }
        }
    };

    /**
     * The key is the SDK's licence key, taken as given.
     */
    public NBioBSPJNI(String key, Activity activity, CAPTURE_CALLBACK callback) {
        this.activity = activity;
        this.callback = callback;
        usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // Start comes first: HandlerThread.getLooper returns null for a thread that is not alive.
        replyThread.start();
        replyHandler = new Handler(replyThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The Looper recycles msg once handleMessage returns, so a copy is queued for send
                // to take.
                replies.offer(Message.obtain(msg));
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        activity.registerReceiver(usbReceiver, filter);
    }

    public interface CAPTURE_CALLBACK {
        void OnConnected();

        void OnDisConnected();

        int OnCaptured(CAPTURED_DATA capturedData);
    }

    /**
     * Opens the first Mivovex reader attached. Without permission it asks for it, and opens the
     * reader when the grant arrives.
     */
    public void OpenDevice() {
        errorCode = ERROR_NONE;
        device = null;
        for (UsbDevice candidate : usbManager.getDeviceList().values()) {
            int productId = candidate.getProductId();
            if (candidate.getVendorId() == VENDOR_ID_MIVOVEX && (productId == PRODUCT_ID_MIVOVEX_08
                    || productId == PRODUCT_ID_MIVOVEX_06 || productId == PRODUCT_ID_MIVOVEX_06_2)) {
                device = candidate;
                break;
            }
        }
        if (device == null) {
            errorCode = ERROR_DEVICE_OPEN_FAIL;
        } else if (usbManager.hasPermission(device)) {
            open(device);
        } else {
            // The answer comes as an ACTION_USB_PERMISSION broadcast, which usbReceiver turns into
            // open. Until then errorCode stays ERROR_NONE with no connection.
            usbManager.requestPermission(device,
                    PendingIntent.getBroadcast(activity, 0, new Intent(ACTION_USB_PERMISSION), 0));
        }
    }

    /**
     * Claims interface 0, keeps its bulk IN endpoint and initialises the reader; OnConnected
     * follows when the reader accepts INIT_DEVICE.
     */
    private void open(UsbDevice reader) {
        connection = usbManager.openDevice(reader);
        usbInterface = reader.getInterface(0);
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                endpointIn = endpoint;
            }
        }
        CURRENT_PRODUCT_ID = reader.getProductId();
        Message reply = null;
        if (connection != null && connection.claimInterface(usbInterface, true)) {
            reply = send(new ControlCommandVo(bRequestType_IN, bRequest_INIT_DEVICE, wValue_INIT_DEVICE_SENSOR,
                    wIndex_DEFAULT_VALUE, new byte[wLength_INIT_DEVICE], wLength_INIT_DEVICE), TRY_CONNECT_TIME);
        }
        if (reply != null && reply.arg1 == CTL_SUCCESS) {
            callback.OnConnected();
        } else {
            // On failure OnConnected is never called. Any connection is closed and the caller sees
            // ERROR_DEVICE_OPEN_FAIL.
            CloseDevice();
            errorCode = ERROR_DEVICE_OPEN_FAIL;
        }
    }

    /**
     * Runs one command on a USBCommandThread and waits for its reply; null when none came in time.
     */
    private Message send(ControlCommandVo command, long timeoutMillis) {
        // Drops a reply that came too late for an earlier command, so it cannot pass for this
        // one's.
        replies.clear();
        new USBCommandThread(connection, replyHandler, command, endpointIn).start();
        try {
            return replies.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public void CloseDevice() {
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
    }

    /** Closes the reader and stops listening; GetErrorCode still answers afterwards. */
    public void dispose() {
        CloseDevice();
        // The guard unregisters the receiver only once; Android rejects a second unregister with
        // IllegalArgumentException.
        if (!disposed) {
            disposed = true;
            replyThread.quit();
            activity.unregisterReceiver(usbReceiver);
        }
    }

    public boolean IsErrorOccured() {
        return errorCode != ERROR_NONE;
    }

    public int GetErrorCode() {
        return errorCode;
    }

    public String GetVersion() {
        return VERSION;
    }

    public void SetInitInfo(INIT_INFO_0 info) {
        initInfo = info;
    }

    /**
     * Reads frames until one reaches the image quality that the init info sets for the purpose,
     * calling the callback with each; that frame fills capturedData and both FIR handles. Blocks
     * the caller. A timeout of 0 or less takes the init info's default.
     */
    public void Capture(int purpose, FIR_HANDLE hCapturedFIR, int timeout, FIR_HANDLE hAuditFIR,
                        CAPTURED_DATA capturedData, CAPTURE_CALLBACK captureCallback, int option, Object windowOption) {
        errorCode = ERROR_NONE;
        if (connection == null) {
            errorCode = ERROR_DEVICE_NOT_OPENED;
            return;
        }
        int minQuality = purpose == FIR_PURPOSE_ENROLL ? initInfo.EnrollImageQuality
                : purpose == FIR_PURPOSE_IDENTIFY ? initInfo.IdentifyImageQuality : initInfo.VerifyImageQuality;
        // One deadline covers the whole capture. With timeout 0 and the default 10000, every frame
        // must arrive within 10 s of this call.
        long deadline = System.nanoTime()
                + TimeUnit.MILLISECONDS.toNanos(timeout > 0 ? timeout : initInfo.DefaultTimeout);
        ControlCommandVo startImage = new ControlCommandVo(bRequestType_OUT, bRequest_START_CONT_IMAGE_DATA,
                wValue_DEFAULT_VALUE, wIndex_DEFAULT_VALUE, null, wLength_DEFAULT_VALUE);
        while (true) {
            // Each send waits only the time left. Less than 1 ms left truncates to 0 and counts as
            // timed out.
            long left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
            Message reply = left > 0 ? send(startImage, left) : null;
            if (reply == null) {
                errorCode = ERROR_CAPTURE_TIMEOUT;
                return;
            }
            // arg1 is the control transfer's status and arg2 the bulk read's. Either failure ends
            // the capture at once, with no retry.
            if (reply.arg1 != CTL_SUCCESS || reply.arg2 != BULK_SUCCESS) {
                errorCode = ERROR_DEVICE_FAIL;
                return;
            }
            byte[] frame = (byte[]) reply.obj;
            // Rows come from the frame size: a 512-wide frame of 307200 bytes has 600 rows. Bytes
            // short of a full row are dropped.
            int height = frame.length / MIVOVEX_VGA_FRAME_SIZE_WIDTH;
            capturedData.image = toBitmap(frame, MIVOVEX_VGA_FRAME_SIZE_WIDTH, height);
            capturedData.imageQuality = quality(frame, MIVOVEX_VGA_FRAME_SIZE_WIDTH, height);
            // Every frame goes to the callback, poor ones too, in the same capturedData object.
            // The callback's return value is ignored.
            captureCallback.OnCaptured(capturedData);
            if (capturedData.imageQuality >= minQuality) {
                for (FIR_HANDLE fir : new FIR_HANDLE[]{hCapturedFIR, hAuditFIR}) {
                    fir.image = frame;
                    fir.width = MIVOVEX_VGA_FRAME_SIZE_WIDTH;
                    fir.height = height;
                }
                return;
            }
        }
    }

    private static Bitmap toBitmap(byte[] gray, int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // The mask undoes Java's signed byte: (byte) 0xC8 is -56 but gives 200 here. Gray 0x80
            // becomes the opaque pixel 0xFF808080.
            int value = gray[i] & 0xFF;
            pixels[i] = 0xFF000000 | (value << 16) | (value << 8) | value;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Image quality 0-100: how much of the sensor clear ridges cover. Each block counts by its
     * contrast, in full from CLEAR_RIDGE_CONTRAST; clear ridges over half the sensor give 100, a
     * blank sensor 0.
     */
    private static int quality(byte[] gray, int width, int height) {
        double sum = 0;
        int blocks = 0;
        // Blocks that would cross the right or bottom edge are skipped. A 512 x 600 frame gives 32
        // x 37 = 1184 blocks, and its last 8 rows are never read.
        int size = QUALITY_BLOCK * QUALITY_BLOCK;
        for (int top = 0; top + QUALITY_BLOCK <= height; top += QUALITY_BLOCK) {
            for (int left = 0; left + QUALITY_BLOCK <= width; left += QUALITY_BLOCK) {
                long total = 0;
                long squares = 0;
                for (int y = top; y < top + QUALITY_BLOCK; y++) {
                    for (int x = left; x < left + QUALITY_BLOCK; x++) {
                        int value = gray[y * width + x] & 0xFF;
                        total += value;
                        squares += value * value;
                    }
                }
                double mean = (double) total / size;
                double deviation = Math.sqrt(Math.max(0, (double) squares / size - mean * mean));
                // Each block adds 0 to 1: a deviation of 24 adds 0.5, and 48 or more adds 1.
                sum += Math.min(deviation, CLEAR_RIDGE_CONTRAST) / CLEAR_RIDGE_CONTRAST;
                blocks++;
            }
        }
        // Times 200, so 592 of 1184 blocks at full contrast give 100. With no whole block (fewer
        // than 16 rows or columns), this is 0 / 0 = NaN, which Math.round turns into 0.
        return (int) Math.min(100, Math.round(200 * sum / blocks));
    }

    public class INIT_INFO_0 {
        public int VerifyImageQuality = MIN_IMAGE_QUALITY_08;
        public int EnrollImageQuality = MIN_IMAGE_QUALITY2_08;
        public int IdentifyImageQuality = MIN_IMAGE_QUALITY_08;
        public int SecurityLevel = 5;
        public int DefaultTimeout = 10000;
    }

    /** A capture's record: its gray image, from which the exports are made. */
    public class FIR_HANDLE {
        /**
         * Filled only by Capture once a frame passes; the exports need a handle filled this way.
         */
        byte[] image;
        int width;
        int height;
    }

    public class INPUT_FIR {
        FIR_HANDLE handle;

        public void SetFIRHandle(FIR_HANDLE firHandle) {
            handle = firHandle;
        }
    }

    public class CAPTURED_DATA {
        Bitmap image;
        int imageQuality;

        public Bitmap getImage() {
            return image;
        }

        public int getImageQuality() {
            return imageQuality;
        }
    }

    /** Facts of an attached reader; the wrapper answers them itself. */
    public class DEVICE_INFO_EX {
    }

    public class Export {

        /** The capture's gray image, one byte a pixel. */
        public void ExportAudit(INPUT_FIR inputFIR, AUDIT audit) {
            errorCode = ERROR_NONE;
            // A copy, so the audit bytes stay apart from the frame array, which both FIR handles
            // share.
            audit.FingerData = fingerData(inputFIR.handle.image.clone());
        }

        /** The capture's ISO 19794-2:2005 minutiae template, whatever the type asked. */
        public void ExportFIR(INPUT_FIR inputFIR, DATA data, int type) {
            errorCode = ERROR_NONE;
            FIR_HANDLE fir = inputFIR.handle;
            // SourceAFIS reads the frame as width x height gray bytes, row by row.
            FingerprintTemplate template = new FingerprintTemplate(new FingerprintImage(fir.width, fir.height, fir.image));
            // An ISO 19794-2 record begins with the ASCII bytes FMR, which the tests check.
            data.FingerData = fingerData(FingerprintCompatibility.exportTemplates(TemplateFormat.ISO_19794_2_2005, template));
        }

        private FINGER_DATA[] fingerData(byte[] bytes) {
            FINGER_DATA finger = new FINGER_DATA();
            finger.Template = new TEMPLATE_DATA[]{new TEMPLATE_DATA()};
            finger.Template[0].Data = bytes;
            return new FINGER_DATA[]{finger};
        }

        public class DATA {
            public FINGER_DATA[] FingerData;
        }

        public class AUDIT extends DATA {
        }

        public class FINGER_DATA {
            public TEMPLATE_DATA[] Template;
        }

        public class TEMPLATE_DATA {
            public byte[] Data;
        }
    }
}
