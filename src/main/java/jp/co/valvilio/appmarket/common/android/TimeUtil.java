/*
 * Returns the wall-clock time in milliseconds through one static method.
 */
package jp.co.valvilio.appmarket.common.android;

/**
 * Time helpers.
 */
public class TimeUtil {

    /**
     * @return the current time in milliseconds
     */
    public static long now() {
        return System.currentTimeMillis();
    }
}
