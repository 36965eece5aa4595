/*
 * Checks JalviVoWrapper against ShadowReader: a test attaches a reader, places a finger image on
 * its sensor, opens it through SetApplicationContext and InitDevice, then reads the outcome from
 * what Host received in handlerFunction, from return values or from CheckError. The cases cover a
 * good capture with its quality, NFIQ and ISO template, no reader, an empty sensor, a small
 * finger, unplugging mid-capture, a 06 reader, late permission, detach and disconnect, the
 * wrapper's own USB receiver, and its ARGB2Gray and dialog helpers. After BeginCapture the tests
 * idle the main looper before reading Host; after BeginCapture1_2 they read it at once.
 */
package com.jalvivo.andriodwrapper;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.aadhar.commonapi.HelperInterface;
import com.mivovex.SDK.AndroidBSP.NBioBSPJNI;
import com.mivovex.SDK.AndroidBSP.StaticVals;
import com.mivovex.reader.ShadowReader;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReader.class)
public class JalviVoWrapperTest {

    /** The host app: an Activity that keeps what handlerFunction got last. */
    public static class Host extends Activity implements HelperInterface {
        /**
         * Left at their defaults until handlerFunction first runs, so a null rawImage shows this
         * host was never called.
         */
        byte[] rawImage;
        int height;
        int width;
        int status;
        String message;
        boolean complete;
        byte[] iso;
        int quality;
        int nfiq;

        @Override
        public void handlerFunction(byte[] rawImage, int imageHeight, int imageWidth, int status, String errorMessage,
                                    boolean complete, byte[] isoData, int quality, int nfiq) {
            this.rawImage = rawImage;
            height = imageHeight;
            width = imageWidth;
            this.status = status;
            message = errorMessage;
            this.complete = complete;
            iso = isoData;
            this.quality = quality;
            this.nfiq = nfiq;
        }
    }

    /**
     * The drawn finger fits inside the 512 × 600 frame of an 08 reader, so ShadowReader places it
     * uncropped.
     */
    static final int FINGER_WIDTH = 400;
    static final int FINGER_HEIGHT = 500;

    Host host;
    JalviVoWrapper wrapper;

    @Before
    public void setUp() {
        // The flag is static, so it is cleared before each test instead of carrying over from the
        // previous one.
        JalviVoWrapper.deviceconnected = false;
        host = Robolectric.buildActivity(Host.class).setup().get();
        wrapper = new JalviVoWrapper(host);
    }

    /** A drawn finger: rings of ridges, about 9 pixels apart. */
    static byte[] ridges(int width, int height) {
        byte[] gray = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double radius = Math.hypot(x - width / 2.0, (y - height / 2.0) * 0.8);
                // Values run from 127 − 120 = 7 to 127 + 120 = 247, never the empty sensor's 255;
                // bytes above 127 are stored negative and & 0xFF reads them back.
                gray[y * width + x] = (byte) (127 + 120 * Math.sin(radius / 1.5));
            }
        }
        return gray;
    }

    @Test
    public void capturesAFingerWithItsQualityAndIsoTemplate() {
        connect(StaticVals.PRODUCT_ID_MIVOVEX_08);
        assertTrue(JalviVoWrapper.deviceconnected);

        assertEquals(0, wrapper.BeginCapture());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(0, host.status);
        assertTrue(host.complete);
        assertEquals(512, host.width);
        assertEquals(600, host.height);
        byte[] finger = ridges(FINGER_WIDTH, FINGER_HEIGHT);
        // The same centring as ShadowReader: top = (600 − 500) / 2 = 50 and left = (512 − 400) / 2
        // = 56.
        int top = (600 - FINGER_HEIGHT) / 2;
        int left = (512 - FINGER_WIDTH) / 2;
        for (int y = 0; y < FINGER_HEIGHT; y++) {
            for (int x = 0; x < FINGER_WIDTH; x++) {
                int drawn = finger[y * FINGER_WIDTH + x] & 0xFF;
                int got = host.rawImage[(top + y) * 512 + left + x] & 0xFF;
                // Allows one step per pixel, since the white corner checked next comes back as
                // 254, not the 255 the reader sends.
                assertTrue(Math.abs(drawn - got) <= 1);
            }
        }
        assertEquals(254, host.rawImage[0] & 0xFF);
        // The finger covers 200 000 of 307 200 pixels, about 65%, with ridge contrast above
        // CLEAR_RIDGE_CONTRAST, so NBioBSPJNI's measure gives about 200 × 0.65 = 130, capped at
        // 100.
        assertTrue(host.quality > 80);
        assertEquals(1, host.nfiq);
        // An ISO 19794-2 template begins with the format identifier "FMR".
        assertEquals("FMR", new String(host.iso, 0, 3, US_ASCII));
        assertEquals(0, wrapper.CheckError());
    }

    /** Attaches a permitted reader with the drawn finger on it and opens it through the wrapper. */
    UsbDevice connect(int productId) {
        UsbDevice reader = ShadowReader.attach(productId, true);
        ShadowReader.place(ridges(FINGER_WIDTH, FINGER_HEIGHT), FINGER_WIDTH, FINGER_HEIGHT);
        assertTrue(wrapper.SetApplicationContext(host));
        assertEquals(0, wrapper.InitDevice(0));
        return reader;
    }

    @Test
    public void withoutAReaderInitFailsAndCaptureIsRefused() {
        assertTrue(wrapper.SetApplicationContext(host));
        // No reader is attached here, so opening fails and capture is refused with -1.
        assertEquals(NBioBSPJNI.ERROR_DEVICE_OPEN_FAIL, wrapper.InitDevice(0));
        assertEquals(NBioBSPJNI.ERROR_DEVICE_OPEN_FAIL, wrapper.CheckError());
        assertEquals(-1, wrapper.BeginCapture());

        // A callback that is not an Activity: InitDevice refuses it with -1 while CheckError
        // reports no error.
        HelperInterface notAnActivity = (raw, height, width, status, message, complete, iso, quality, nfiq) -> { };
        JalviVoWrapper withoutActivity = new JalviVoWrapper(notAnActivity);
        assertEquals(-1, withoutActivity.InitDevice(0));
        assertEquals(0, withoutActivity.CheckError());
    }

    @Test
    public void anEmptySensorTimesOutAfterTheCaptureTimeout() {
        connect(StaticVals.PRODUCT_ID_MIVOVEX_08);
        // Lifting the finger leaves an all-white frame, whose quality is 0, so no frame can pass.
        ShadowReader.place(null, 0, 0);
        wrapper.SetCaptureTimeout(300);
        long start = System.nanoTime();
        assertEquals(-1, wrapper.BeginCapture1_2());
        assertTrue(System.nanoTime() - start < Duration.ofSeconds(3).toNanos());
        assertEquals(-2, host.status);
        // ERROR_CAPTURE_TIMEOUT is 0x201, so the message reads "NBioBSP Capture Error: 513".
        assertEquals("NBioBSP Capture Error: " + NBioBSPJNI.ERROR_CAPTURE_TIMEOUT, host.message);
    }

    @Test
    public void aSmallFingerIsCapturedOnlyOnceTheThresholdIsLowered() {
        connect(StaticVals.PRODUCT_ID_MIVOVEX_08);
        // A 200 × 240 finger covers 48 000 of 307 200 pixels, about 15.6%, so quality comes to
        // about 200 × 0.156 ≈ 31, too low for the default threshold, as the -1 shows.
        ShadowReader.place(ridges(200, 240), 200, 240);
        wrapper.SetCaptureTimeout(300);
        assertEquals(-1, wrapper.BeginCapture1_2());

        wrapper.SetThresholdQuality(40);
        assertEquals(0, wrapper.BeginCapture1_2());
        assertEquals(0, host.status);
        assertTrue(host.quality >= 30 && host.quality <= 40);
        // NFIQ runs from 1, best, to 5; this small finger rates 4.
        assertEquals(4, host.nfiq);
    }

    @Test
    public void unpluggingDuringCaptureIsADeviceFailureAndTheReaderIsReopened() {
        connect(StaticVals.PRODUCT_ID_MIVOVEX_08);
        ShadowReader.place(null, 0, 0);
        // Unplugs from another thread 200 ms in, while BeginCapture1_2 is still looping over white
        // frames on this one.
        new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ShadowReader.unplug();
        }).start();
        assertEquals(-1, wrapper.BeginCapture1_2());
        assertEquals(-2, host.status);
        // 271 is ERROR_DEVICE_FAIL, 0x10F: a transfer failed once ShadowReader was unplugged.
        assertEquals("NBioBSP Capture Error: 271", host.message);
        // The reopen found the reader gone.
        assertEquals(NBioBSPJNI.ERROR_DEVICE_OPEN_FAIL, wrapper.CheckError());
    }

    @Test
    public void a06ReaderIsReadRowByRowToTheCallbackRegisteredLast() {
        connect(StaticVals.PRODUCT_ID_MIVOVEX_06);
        Host other = Robolectric.buildActivity(Host.class).setup().get();
        // After this only other receives the report, which is why host.rawImage stays null; 782
        // rows is ShadowReader's frame height for 06 models.
        wrapper.registerCallback(other);
        assertEquals(0, wrapper.BeginCapture1_2());
        assertEquals(0, other.status);
        assertEquals(512, other.width);
        assertEquals(782, other.height);
        assertNull(host.rawImage);
    }

    @Test
    public void withoutPermissionTheReaderConnectsWhenItIsGranted() {
        UsbDevice reader = ShadowReader.attach(StaticVals.PRODUCT_ID_MIVOVEX_08, false);
        ShadowReader.place(ridges(FINGER_WIDTH, FINGER_HEIGHT), FINGER_WIDTH, FINGER_HEIGHT);
        assertTrue(wrapper.SetApplicationContext(host));
        assertEquals(0, wrapper.InitDevice(0));
        // InitDevice returns 0 even though the reader is not connected until the grant arrives.
        assertFalse(JalviVoWrapper.deviceconnected);

        // Grants permission in the UsbManager before broadcasting the grant, so the manager agrees
        // with the broadcast when the reader is opened.
        shadowOf(host.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(reader, true);
        host.sendBroadcast(new Intent(StaticVals.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, reader)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertEquals(0, wrapper.BeginCapture());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(JalviVoWrapper.deviceconnected);
        assertEquals(0, host.status);
        assertEquals(512 * 600, host.rawImage.length);
    }

    @Test
    public void afterDetachOrDisconnectCaptureIsRefused() {
        UsbDevice reader = connect(StaticVals.PRODUCT_ID_MIVOVEX_08);
        // Only a broadcast is sent, so the reader stays in the UsbManager and InitDevice can open
        // it again below.
        host.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, reader));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, wrapper.BeginCapture());

        assertEquals(0, wrapper.InitDevice(0));
        assertTrue(JalviVoWrapper.deviceconnected);
        wrapper.DisconnectDevice();
        assertEquals(-1, wrapper.BeginCapture());
    }

    @Test
    public void theUsbReceiverAsksPermissionForTheReaderAndOpensItWhenGranted() {
        UsbDevice reader = ShadowReader.attach(StaticVals.PRODUCT_ID_MIVOVEX_08, true);
        // These static fields are cleared first, so the checks below see only what this test's
        // broadcasts set.
        JalviVoWrapper.mPermissionIntent = null;
        JalviVoWrapper.mDeviceConnection = null;
        assertTrue(wrapper.SetApplicationContext(host));
        // The wrapper's receiver answers ACTION_USB_DEVICE_ATTACHED by creating its permission
        // intent; granting through its own ACTION_USB_PERMISSION then opens the reader and keeps
        // interface 0.
        host.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, reader));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(JalviVoWrapper.mPermissionIntent);

        host.sendBroadcast(new Intent(JalviVoWrapper.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, reader)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(JalviVoWrapper.mDeviceConnection);
        assertEquals(reader.getInterface(0), JalviVoWrapper.mInterface);
    }

    @Test
    public void aContextThatIsNotAnActivityIsRefused() {
        // An Application is a Context but not an Activity, so it is refused.
        assertFalse(wrapper.SetApplicationContext(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void argb2GrayGivesOneLumaByteAPixelInRowMajorOrder() {
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.WHITE);
        bitmap.setPixel(1, 0, Color.rgb(200, 100, 50));
        bitmap.setPixel(0, 1, Color.BLACK);
        bitmap.setPixel(1, 1, Color.BLUE);
        // Gray bytes come out row by row: (0,0), (1,0), (0,1), (1,1). 124 and 29 match BT.601
        // luma: 0.299 × 200 + 0.587 × 100 + 0.114 × 50 ≈ 124.2 and 0.114 × 255 ≈ 29.1; white comes
        // out as 254.
        assertArrayEquals(new byte[]{(byte) 254, 124, 0, 29}, JalviVoWrapper.ARGB2Gray(bitmap));
    }

    @Test
    public void showInfoDialogShowsTheMessageWithOk() {
        assertTrue(wrapper.SetApplicationContext(host));
        wrapper.showInfoDialog("Reader ready");
        // The newest AlertDialog Robolectric recorded is the one showInfoDialog just showed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Information", shadowOf(dialog).getTitle());
        assertEquals("Reader ready", shadowOf(dialog).getMessage());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }
}
