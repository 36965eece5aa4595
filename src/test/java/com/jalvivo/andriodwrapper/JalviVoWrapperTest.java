package com.jalvivo.andriodwrapper;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.aadhar.commonapi.HelperInterface;
import com.mivovex.SDK.AndroidBSP.StaticVals;
import com.mivovex.reader.ShadowReader;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReader.class)
public class JalviVoWrapperTest {

    /** The host app: an Activity that keeps what handlerFunction got last. */
    public static class Host extends Activity implements HelperInterface {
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

    static final int FINGER_WIDTH = 400;
    static final int FINGER_HEIGHT = 500;

    Host host;
    JalviVoWrapper wrapper;

    @Before
    public void setUp() {
        JalviVoWrapper.deviceconnected = false;
        host = Robolectric.buildActivity(Host.class).setup().get();
        wrapper = new JalviVoWrapper(host);
    }

    /** A drawn finger: rings of ridges, about 9 pixels apart. */
    static byte[] ridges() {
        byte[] gray = new byte[FINGER_WIDTH * FINGER_HEIGHT];
        for (int y = 0; y < FINGER_HEIGHT; y++) {
            for (int x = 0; x < FINGER_WIDTH; x++) {
                double radius = Math.hypot(x - FINGER_WIDTH / 2.0, (y - FINGER_HEIGHT / 2.0) * 0.8);
                gray[y * FINGER_WIDTH + x] = (byte) (127 + 120 * Math.sin(radius / 1.5));
            }
        }
        return gray;
    }

    @Test
    public void capturesAFingerWithItsQualityAndIsoTemplate() {
        ShadowReader.attach(StaticVals.PRODUCT_ID_MIVOVEX_08, true);
        byte[] finger = ridges();
        ShadowReader.place(finger, FINGER_WIDTH, FINGER_HEIGHT);
        assertTrue(wrapper.SetApplicationContext(host));
        assertEquals(0, wrapper.InitDevice(0));
        assertTrue(JalviVoWrapper.deviceconnected);

        assertEquals(0, wrapper.BeginCapture());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(0, host.status);
        assertTrue(host.complete);
        assertEquals(512, host.width);
        assertEquals(600, host.height);
        int top = (600 - FINGER_HEIGHT) / 2;
        int left = (512 - FINGER_WIDTH) / 2;
        for (int y = 0; y < FINGER_HEIGHT; y++) {
            for (int x = 0; x < FINGER_WIDTH; x++) {
                int drawn = finger[y * FINGER_WIDTH + x] & 0xFF;
                int got = host.rawImage[(top + y) * 512 + left + x] & 0xFF;
                assertTrue(Math.abs(drawn - got) <= 1);
            }
        }
        assertEquals(254, host.rawImage[0] & 0xFF);
        assertTrue(host.quality > 80);
        assertEquals(1, host.nfiq);
        assertEquals("FMR", new String(host.iso, 0, 3, US_ASCII));
        assertEquals(0, wrapper.CheckError());
    }
}
