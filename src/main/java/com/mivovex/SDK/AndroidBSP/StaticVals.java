/*
 * Collects the shared constants for the Android USB layer: device ids, transfer timeout and result
 * codes, frame sizes, image-transform sizes and scale factors, and the fields of USB control
 * requests (request type, request, value, index, length). Classes implement the interface to use
 * these names unqualified, as USBCommandThread does when it builds transfers and sizes its image
 * buffers.
 */
package com.mivovex.SDK.AndroidBSP;

public interface StaticVals {
    String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    //USB
    int TRY_CONNECT_TIME = 10000;
    int CTL_FAIL = 0;
    int CTL_SUCCESS = 1;
    int BULK_FAIL = 0;
    int BULK_SUCCESS = 1;
    int VENDOR_ID_MIVOVEX = 0xA86;
    int PRODUCT_ID_MIVOVEX_06 = 1538;
    /**
     * Second product id treated the same as PRODUCT_ID_MIVOVEX_06 when choosing the row-by-row read
     * path.
     */
    int PRODUCT_ID_MIVOVEX_06_2 = 256;
    int PRODUCT_ID_MIVOVEX_08 = 0x650;
    //IMAGE QUALITY
    int MIN_IMAGE_QUALITY_06 = 50;
    int MIN_IMAGE_QUALITY_08 = 50;
    int MIN_IMAGE_QUALITY2_06 = 60;
    int MIN_IMAGE_QUALITY2_08 = 60;
    int MAX_CAPTURE_COUNT = 30;
    int POS_NONE = 0;
    int POS_HEADER = 1;
    int POS_TAIL = 2;
    //IMAGE DATA
    int MIVOVEX_VGA_FRAME_SIZE_WIDTH = 512;
    int MIVOVEX_VGA_FRAME_SIZE_HEGITH = 782;
    int MIVOVEX_VGA_FRAME_SIZE_HEGITH_08 = 600;
    /**
     * 512 × 782 = 400,384 bytes, the buffer USBCommandThread fills as 782 bulk reads of one
     * 512-byte row each.
     */
    int MIVOVEX_VGA_FRAME_SIZE = MIVOVEX_VGA_FRAME_SIZE_WIDTH * MIVOVEX_VGA_FRAME_SIZE_HEGITH;
    /**
     * 512 × 600 = 307,200 bytes, the buffer for the chunked read path, filled by 20 reads of
     * 15,360 bytes.
     */
    int MIVOVEX_VGA_FRAME_SIZE_08 = MIVOVEX_VGA_FRAME_SIZE_WIDTH * MIVOVEX_VGA_FRAME_SIZE_HEGITH_08;
    //IMAGE TRANSFORM DATA
    int ORIGINAL_IMAGE_WIDTH_08_PIV = 640;
    int ORIGINAL_IMAGE_HEIGHT_08_PIV = 480;
    int MODIFY_IMAGE_WIDTH_08_PIV = 260;
    int MODIFY_IMAGE_HEIGHT_08_PIV = 330;
    int RESIZE_WIDTH_08_PIV = 400;
    int RESIZE_HEIGHT_08_PIV = 480;

    int ORIGINAL_IMAGE_WIDTH_06_H = 640;
    int ORIGINAL_IMAGE_HEIGHT_06_H = 480;
    int MODIFY_IMAGE_WIDTH_06_H = 248;
    int MODIFY_IMAGE_HEIGHT_06_H = 292;
    int RESIZE_WIDTH_06_H = 290;
    int RESIZE_HEIGHT_06_H = 336;

    double ZOOM_OUT_R_1_08_PIV = 0.969706;
    double ZOOM_OUT_C_1_08_PIV = 0.620979;
    double ZOOM_OUT_R_2_08_PIV = 1.97095e-05;
    double ZOOM_OUT_C_2_08_PIV = 4.33866e-05;
    
    double ZOOM_OUT_R_1_06_H = 0.705557;
    double ZOOM_OUT_C_1_06_H = 0.4556722;

    //SEND bRequest
    //_bmRequestType

    int bRequestType_IN = -64;
    int bRequestType_OUT = 0x40;
    //_bRequest
    int bRequest_INIT_DEVICE = 0xFF;
    int bRequest_GET_DUMP_IMAGE = 0xF0;
    int bRequest_GET_IMAGE_DATA = 0xF4;
    int bRequest_GET_LIVE_IMAGE = 0xF8;
    int bRequest_GET_VISIBLE_IMAGE = 0xFE;
    int bRequest_SENSOR_LED = 0x90;
    int bRequest_SET_SENSOR_OPTION = 0x98;
    int bRequest_GET_SENSOR_OPTION = 0x9C;
    int bRequest_GET_SENSOR_INFORMATION = 0x20;
    int bRequest_GET_TOUCH_STATUS = 0x21;
    int bRequest_GET_SENSOR_SETTING = 0x22;
    int bRequest_SET_SENSOR_SETTING = 0x23;
    int bRequest_GET_ID = 0x74;
    int bRequest_SET_ID = 0x78;
    int bRequest_GET_E2PROM_DATA = 0x54;
    int bRequest_SET_E2PROM_DATA = 0x58;
    int bRequest_GET_VALUE = 0x04;
    int bRequest_SET_VALUE = 0x08;
    int bRequest_GET_DEVICE_DESC = 0x06;
    int bRequest_START_CONT_IMAGE_DATA = 0xF1;
    int bRequest_STOP_CONT_IMAGE_DATA = 0xF2;
    int bRequest_IR_START_CONT_IMAGE_DATA = 0xF3;
    //_wValue
    int wValue_DEFAULT_VALUE = 0x00;
    int wValue_GET_IMAGE_DATA_NORMAL = 0x50;
    int wValue_GET_IMAGE_DATA_LATENT = 0x51;
    /**
     * These repeat the GET_IMAGE_DATA values; which command is meant comes from the bRequest they
     * are paired with.
     */
    int wValue_GET_VISIBLE_IMAGE_NORMAL = 0x50;
    int wValue_GET_VISIBLE_IMAGE_LATENT = 0x51;
    int wValue_SENSOR_LED_ON = 0x51;
    int wValue_SENSOR_LED_OFF = 0x50;
    int wValue_INIT_DEVICE_MOUSE = 0x51;
    int wValue_INIT_DEVICE_SENSOR = 0x52;
    int wValue_INIT_DEVICE_FDU14_CHECK = 0x50;
    int wValue_INIT_DEVICE_FDU14_BOTH = 0x53;
    int wValue_INIT_DEVICE_FDU14_ABSOLUTENESS = 0x54;
    //_wIndex
    int wIndex_DEFAULT_VALUE = 0x00;
    int wIndex_SENSOR_LED_SCATTERING = 0x00;
    int wIndex_SENSOR_LED_INFRARED = 0x04;
    int wIndex_SENSOR_LED_EXTINCTION = 0x08;

    /**
     * 256 is 0x100, so the three PCB LED indexes differ only in their low byte (0x00, 0x04, 0x08),
     * the same values as the sensor LED indexes above.
     */
    int wIndex_PCB_LED_1 = 256;
    int wIndex_PCB_LED_2 = 0x104;
    int wIndex_PCB_LED_3 = 0x108;
    int wIndex_SENSOR_LED = 0x1100;
    //_wLength
    int wLength_DEFAULT_VALUE = 0;
    /**
     * Each wLength is the byte count of the data stage, so the buffer handed to controlTransfer
     * must hold at least this many bytes.
     */
    int wLength_SET_SENSOR_OPTION = 8;
    int wLength_GET_SENSOR_OPTION = 8;
    int wLength_GET_SENSOR_INFORMATION = 25;
    int wLength_GET_ID = 8;
    int wLength_SET_ID = 8;
    int wLength_GET_VALUE = 64;
    int wLength_SET_VALUE = 64;
    int wLength_GET_DEVICE_DESC = 18;
    int wLength_CHECK_AUTOON_STATUS = 4;
    int wLength_INIT_DEVICE = 8;
    /**
     * 0x40 is 64 bytes, the same length as GET_VALUE and SET_VALUE.
     */
    int wLength_GET_TOUCH_STATUS = 0x40;
    int wLength_GET_SENSOR_SETTING = 0x40;
    int wLength_SET_SENSOR_SETTING = 0x40;
    int wLength_SENSOR_LED = 0x40;
}
