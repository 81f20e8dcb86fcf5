package ru.ixlelio.ntc.autoinformer.utils;

public final class TimeUtils {

    private TimeUtils() {
    }

    // Current Unix time in seconds as an uppercase hex string
    public static String currentTimeToHexString() {
        return Long.toHexString(System.currentTimeMillis() / 1000).toUpperCase();
    }

    // Converts milliseconds to Unix seconds as an uppercase hex string
    public static String timeToHexString(final long timeInMillis) {
        // No zero padding: 255000 ms gives "FF"; negative input gives sixteen two's-complement hex
        // digits.
        return Long.toHexString(timeInMillis / 1000).toUpperCase();
    }

}
