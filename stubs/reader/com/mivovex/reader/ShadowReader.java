package com.mivovex.reader;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.mivovex.SDK.AndroidBSP.StaticVals;

import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Mivovex USB fingerprint reader, a device that tests cannot have: a Robolectric
 * shadow of UsbDeviceConnection that plays the one attached reader. Control transfers succeed;
 * START_CONT_IMAGE_DATA starts a frame, 512 wide and 600 rows for the 08 model or 782 for the 06
 * models, that bulk IN reads stream out. The frame is the gray finger image placed on the sensor,
 * centred, and white where nothing touches. Unplugged, it leaves the UsbManager and every
 * transfer fails.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowReader {

    private static UsbDevice reader;
    private static boolean plugged;
    private static byte[] finger;
    private static int fingerWidth;
    private static int fingerHeight;
    private static byte[] frame;
    private static int readPoint;

    /** Attaches a fresh reader with this product id and an empty sensor. */
    public static synchronized UsbDevice attach(int productId, boolean permitted) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "sensor", 0xFF, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{new UsbEndpoint(0x82, 2, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 100);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        reader = new UsbDevice.Builder("/dev/bus/usb/001/002", StaticVals.VENDOR_ID_MIVOVEX, productId, 0, 0, 0,
                "Mivovex", "Fingerprint reader", "1.0", new UsbConfiguration[]{configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        shadowOf(usbManager()).addOrUpdateUsbDevice(reader, permitted);
        plugged = true;
        finger = null;
        frame = null;
        return reader;
    }

    /** Places a gray finger image on the sensor; null lifts it. */
    public static synchronized void place(byte[] gray, int width, int height) {
        finger = gray;
        fingerWidth = width;
        fingerHeight = height;
    }

    public static synchronized void unplug() {
        plugged = false;
        shadowOf(usbManager()).removeUsbDevice(reader);
    }

    private static UsbManager usbManager() {
        return RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return isPlugged();
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return isPlugged();
    }

    /**
     * Here only START_CONT_IMAGE_DATA has an effect and the buffer is left untouched. On Android
     * an IN control transfer fills the buffer with the device's answer.
     */
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
                                  int timeout) {
        if (!isPlugged()) {
            return -1;
        }
        if (request == StaticVals.bRequest_START_CONT_IMAGE_DATA) {
            startFrame();
        }
        return length;
    }

    /**
     * The timeout is ignored: with no frame started this fails at once, where Android waits up to
     * the timeout.
     */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        synchronized (ShadowReader.class) {
            if (!plugged || frame == null) {
                return -1;
            }
            int count = Math.min(length, frame.length - readPoint);
            System.arraycopy(frame, readPoint, buffer, offset, count);
            readPoint += count;
            return count;
        }
    }

    private static synchronized boolean isPlugged() {
        return plugged;
    }

    private static synchronized void startFrame() {
        int width = StaticVals.MIVOVEX_VGA_FRAME_SIZE_WIDTH;
        int height = reader.getProductId() == StaticVals.PRODUCT_ID_MIVOVEX_08
                ? StaticVals.MIVOVEX_VGA_FRAME_SIZE_HEGITH_08 : StaticVals.MIVOVEX_VGA_FRAME_SIZE_HEGITH;
        frame = new byte[width * height];
        Arrays.fill(frame, (byte) 0xFF);
        readPoint = 0;
        if (finger == null) {
            return;
        }
        int rows = Math.min(fingerHeight, height);
        int columns = Math.min(fingerWidth, width);
        for (int y = 0; y < rows; y++) {
            System.arraycopy(finger, ((fingerHeight - rows) / 2 + y) * fingerWidth + (fingerWidth - columns) / 2,
                    frame, ((height - rows) / 2 + y) * width + (width - columns) / 2, columns);
        }
    }
}
