/*
 * Runs a single USB control transfer on its own thread and reports the result to a Handler as a
 * Message whose what is the request code and whose arg1 is 1 when controlTransfer returned a
 * non-negative value, else 0. For the start-continuous-image request it then reads a whole frame
 * from endpointIn by bulk transfers, storing the frame in obj and whether the last bulk read
 * succeeded in arg2. For other requests obj is the command's own buffer. Image requests need the
 * four-argument constructor, since only it sets endpointIn.
 */
package com.mivovex.SDK.AndroidBSP;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.Handler;
import android.os.Message;

public class USBCommandThread extends Thread implements StaticVals {

    private static final String TAG = USBCommandThread.class.getSimpleName();
    ControlCommandVo commandVo;
    UsbDeviceConnection usbDeviceConnection;
    Handler handler;
    UsbEndpoint endpointIn;

    public USBCommandThread(UsbDeviceConnection mUsbDeviceConnection, Handler mHandler, ControlCommandVo mCommandVo) {
        this.usbDeviceConnection = mUsbDeviceConnection;
        this.handler = mHandler;
        this.commandVo = mCommandVo;
    }

    public USBCommandThread(UsbDeviceConnection mUsbDeviceConnection, Handler mHandler, ControlCommandVo mCommandVo, UsbEndpoint mEndpointIn) {
        this.usbDeviceConnection = mUsbDeviceConnection;
        this.handler = mHandler;
        this.commandVo = mCommandVo;
        this.endpointIn = mEndpointIn;
    }

    @Override
    public void run() {
        try {
            Message msg = Message.obtain();
            msg.what = commandVo.getRequest();

            if (usbDeviceConnection.controlTransfer(commandVo.getRequestType(),
                    commandVo.getRequest(), commandVo.getValue(), commandVo.getIndex(),
                    commandVo.getBuffer(), commandVo.getLength(), TRY_CONNECT_TIME) >= 0) { //SUCCESS
                // Only this request is followed by bulk reads; all others report just the
                // control-transfer result.
                if (commandVo.getRequest() == bRequest_START_CONT_IMAGE_DATA) {                 //GET IMAGE
                    byte[] buffer = null;
                    // CURRENT_PRODUCT_ID is read when the thread runs; both 06 ids read 782 rows
                    // of 512 bytes, and any other id takes the 20-chunk path.
                    if (NBioBSPJNI.CURRENT_PRODUCT_ID == PRODUCT_ID_MIVOVEX_06 ||
                            NBioBSPJNI.CURRENT_PRODUCT_ID == PRODUCT_ID_MIVOVEX_06_2) {
                        buffer = new byte[MIVOVEX_VGA_FRAME_SIZE];
                        int readPoint = 0;
                        byte[] tempBuffer = null;
                        for (int i = 0; i < MIVOVEX_VGA_FRAME_SIZE_HEGITH; i++) {
                            tempBuffer = new byte[MIVOVEX_VGA_FRAME_SIZE_WIDTH];
                            if (usbDeviceConnection.bulkTransfer(endpointIn, tempBuffer,
                                    tempBuffer.length, TRY_CONNECT_TIME) < 0) {
                                // Stops at the first failed read; obj still gets the buffer,
                                // holding only the rows copied so far, with the rest left zero.
                                msg.arg2 = 0;
                                break;
                            } else {
                                // readPoint advances by one row per read, so row i lands at offset
                                // i × 512, e.g. row 2 at 1,024.
                                System.arraycopy(tempBuffer, 0, buffer, readPoint, MIVOVEX_VGA_FRAME_SIZE_WIDTH);
                                readPoint += MIVOVEX_VGA_FRAME_SIZE_WIDTH;
                                msg.arg2 = 1;
                            }
                        }
                    } else {
                        buffer = new byte[MIVOVEX_VGA_FRAME_SIZE_08];
                        int readPoint = 0;
                        byte[] tempBuffer = null;
                        // 20 x 15,360 = 307,200 bytes, exactly MIVOVEX_VGA_FRAME_SIZE_08.
                        for (int i = 0; i < 20; i++) {
                            tempBuffer = new byte[15360];
                            if (usbDeviceConnection.bulkTransfer(endpointIn, tempBuffer,
                                    tempBuffer.length, TRY_CONNECT_TIME) < 0) {
                                msg.arg2 = 0;
                                break;
                            } else {
                                System.arraycopy(tempBuffer, 0, buffer, readPoint, 15360);
                                readPoint += 15360;
                                msg.arg2 = 1;
                            }
                        }
                    }
                    if (buffer != null) {
                        msg.obj = buffer;
                    }
                } else {
                    if(commandVo.getRequest() == bRequest_SENSOR_LED){
                        // The LED command's reply is held back 50 ms, while other non-image
                        // replies are sent at once.
                        Thread.sleep(50);
                    }
                    // For an IN request this is the array controlTransfer wrote the device's reply
                    // into; for an OUT request it is the data that was sent.
                    msg.obj = commandVo.getBuffer();
                }
                msg.arg1 = 1;
            } else {
                msg.arg1 = 0;
            }
            handler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(CTL_FAIL);
        }
    }
}
