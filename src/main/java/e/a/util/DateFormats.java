package e.a.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public final class DateFormats {

    public static final SimpleDateFormat ISO_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    public static SimpleDateFormat getIsoFormat() {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        Calendar cal = Calendar.getInstance(tz);
        // Each caller gets its own copy: SimpleDateFormat keeps state while it formats.
        SimpleDateFormat sdf = (SimpleDateFormat) ISO_FORMAT.clone();
        sdf.setTimeZone(cal.getTimeZone());
        return sdf;
    }
}
