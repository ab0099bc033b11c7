/*
 * Formats the current time as a two-digit 24-hour string; for example, 3 PM gives "15".
 */
package com.bradavan.tibeibao.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    /**
     * 当前小时，00 到 23
     */
    public static String getHour() {
        return new SimpleDateFormat("HH", Locale.US).format(new Date());
    }
}
