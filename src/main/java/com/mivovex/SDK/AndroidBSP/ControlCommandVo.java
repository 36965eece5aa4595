package com.mivovex.SDK.AndroidBSP;

/**
 * One vendor control transfer for USBCommandThread: request type, request, value, index, and the
 * buffer with the length to send or receive.
 */
public class ControlCommandVo {

    private final int requestType;
    private final int request;
    private final int value;
    private final int index;
    private final byte[] buffer;
    private final int length;

    public ControlCommandVo(int requestType, int request, int value, int index, byte[] buffer, int length) {
        this.requestType = requestType;
        this.request = request;
        this.value = value;
        this.index = index;
        // The array is kept as given, not copied, and getBuffer returns that same array. It may be
        // null, as for START_CONT_IMAGE_DATA, with the length given apart.
        this.buffer = buffer;
        this.length = length;
    }

    public int getRequestType() {
        return requestType;
    }

    public int getRequest() {
        return request;
    }

    public int getValue() {
        return value;
    }

    public int getIndex() {
        return index;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getLength() {
        return length;
    }
}
