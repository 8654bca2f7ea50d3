package com.cyrolia.facemix.base.util;

/** Shared state of the window overlays (NoticeView, InflatedLayoutView). */
public class OverlayState {
    public static final Object lock = new Object();
    public static boolean noticeShowing = false;
    public static boolean busyShowing = false;
    public static boolean useAlternateLayout = false;
}
