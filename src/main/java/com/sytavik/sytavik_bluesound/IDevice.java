package com.sytavik.sytavik_bluesound;

/**
 * A player that the service drives: it names its objects for sytaVik and takes their values.
 */
public interface IDevice {
    int getDeviceId();

    /**
     * String resource ids, one per object index.
     */
    int[] getObjectNames();

    int[] getObjectTypes();

    int[] getObjectFlags();

    void finishDevice();

    void setObject(int objectIndex, String value);
}
