/*
 * Callbacks that DeviceMain uses for timed scrolling and for parsing each polled status into the
 * next etag.
 */
package com.sytavik.sytavik_bluesound;

import org.xmlpull.v1.XmlPullParser;

public interface DevicesChangeListener
{
    void onScroll();

    void onError(String state);

    String onParseState(XmlPullParser parser);
}
