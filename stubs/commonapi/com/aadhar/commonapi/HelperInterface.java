package com.aadhar.commonapi;

/**
 * Stand-in for the host app's callback interface (outside code, not part of this library): the
 * host Activity implements it and JalviVoWrapper reports every capture result through it.
 */
public interface HelperInterface {
    void handlerFunction(byte[] rawImage, int imageHeight, int imageWidth, int status, String errorMessage,
                         boolean complete, byte[] isoData, int quality, int nfiq);
}
