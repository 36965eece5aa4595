/*
 * Drives the wrapper the way a host app would, against ShadowReader, and prints each call's
 * result. A permitted 08 reader is attached and the optional finger placed on it before the
 * activity is built. The wrapper is given the activity before InitDevice opens the reader. The
 * device queries are printed, one capture is started, and a last BeginCapture after
 * DisconnectDevice shows what a closed reader answers.
 */
package com.jalvivo.andriodwrapper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.aadhar.commonapi.HelperInterface;
import com.mivovex.SDK.AndroidBSP.StaticVals;
import com.mivovex.reader.ShadowReader;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Example, kept out of the test run: a host app captures a finger from the reader stand-in.
 * <pre>mvn -q test -Dtest=CaptureExample -Dfinger=path/to/image.png</pre>
 * The finger is that image, made gray and placed on the sensor; without -Dfinger the sensor is
 * empty and the capture times out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReader.class)
public class CaptureExample {

    /**
     * Prints each capture report on one line instead of keeping it, so the console output is the
     * whole result.
     */
    public static class HostApp extends Activity implements HelperInterface {
        @Override
        public void handlerFunction(byte[] rawImage, int imageHeight, int imageWidth, int status, String errorMessage,
                                    boolean complete, byte[] isoData, int quality, int nfiq) {
            // Shows the template's length and at most its first eight bytes in hex, or "none" when
            // no template came; an ISO 19794-2 template starts 46 4D 52, the "FMR" the tests
            // check.
            StringBuilder iso = new StringBuilder(isoData == null ? "none" : isoData.length + " bytes:");
            for (int i = 0; isoData != null && i < Math.min(8, isoData.length); i++) {
                iso.append(String.format(" %02X", isoData[i]));
            }
            System.out.println("handlerFunction: status " + status + ", message \"" + errorMessage + "\", complete "
                    + complete + ", image " + imageWidth + " x " + imageHeight + ", quality " + quality + ", NFIQ "
                    + nfiq + ", ISO template " + iso);
        }
    }

    static void print(String call, Object result) {
        System.out.println(call + ": " + result);
    }

    @Test
    public void captureAFinger() throws IOException {
        // Permission is granted at attach, so InitDevice can open the reader at once without
        // waiting for a grant broadcast.
        ShadowReader.attach(StaticVals.PRODUCT_ID_MIVOVEX_08, true);
        String finger = System.getProperty("finger");
        if (finger != null) {
            BufferedImage image = ImageIO.read(new File(finger));
            // Drawing into a TYPE_BYTE_GRAY buffer converts the image to one byte a pixel, row
            // after row, the layout place takes; ShadowReader centres it on the frame and crops
            // what does not fit.
            BufferedImage gray = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
            gray.getGraphics().drawImage(image, 0, 0, null);
            ShadowReader.place(((DataBufferByte) gray.getRaster().getDataBuffer()).getData(),
                    gray.getWidth(), gray.getHeight());
        }
        HostApp host = Robolectric.buildActivity(HostApp.class).setup().get();
        JalviVoWrapper wrapper = new JalviVoWrapper(host);
        print("SetApplicationContext", wrapper.SetApplicationContext(host));
        print("InitDevice", wrapper.InitDevice(0));
        print("GetDeviceMake", wrapper.GetDeviceMake());
        print("GetDeviceModel", wrapper.GetDeviceModel());
        print("GetDeviceSerialNumber", wrapper.GetDeviceSerialNumber());
        print("GetDeviceType", wrapper.GetDeviceType());
        print("GetAttachedDeviceID", wrapper.GetAttachedDeviceID());
        print("GetAttachedDeviceVendorID", wrapper.GetAttachedDeviceVendorID());
        print("GetVersion", wrapper.GetVersion());
        print("BeginCapture", wrapper.BeginCapture());
        // Runs what is posted to the main looper over the next three seconds, so the capture
        // report reaches handlerFunction before CheckError is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        print("CheckError", wrapper.CheckError());
        wrapper.DisconnectDevice();
        print("DisconnectDevice", "done");
        print("BeginCapture", wrapper.BeginCapture());
    }
}
