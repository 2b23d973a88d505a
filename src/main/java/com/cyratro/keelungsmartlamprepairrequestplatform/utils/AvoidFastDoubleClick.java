/*
 * Rejects taps that come too soon after the last accepted one, with two independent static
 * timestamps and windows of 800 ms and 400 ms; the timestamp moves only on an accepted tap, so
 * after one at 1000 a tap at 1500 returns true and one at 1900 false.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform.utils;

public class AvoidFastDoubleClick {
    private static long lastClickTime;
    private static long lastClickTime2;

    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if ( 0 < timeD && timeD < 800) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    public static boolean isFastClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime2;
        if ( 0 < timeD && timeD < 400) {
            return true;
        }
        lastClickTime2 = time;
        return false;
    }

}
