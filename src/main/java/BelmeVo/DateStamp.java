package BelmeVo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * One instant, formatted in UTC with SimpleDateFormat patterns, so that every part of a signature
 * uses the same time.
 */
public class DateStamp {
    private final long millis;

    public DateStamp(long millis) {
        this.millis = millis;
    }

    public static DateStamp now() {
        return new DateStamp(System.currentTimeMillis());
    }

    public String format(String pattern) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe.
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        // UTC, so the text is the same whatever zone the machine uses.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }
}
