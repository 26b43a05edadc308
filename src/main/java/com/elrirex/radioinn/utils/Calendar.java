package com.elrirex.radioinn.utils;

public class Calendar {

    private static final String[] MONTHS = {
            "Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    };

    /**
     * The short month name shown above the day, from a zero-based month as Date.getMonth() gives
     * it: 0 is "Jan".
     */
    public static String getMonth(int month) {
        return MONTHS[month];
    }
}
