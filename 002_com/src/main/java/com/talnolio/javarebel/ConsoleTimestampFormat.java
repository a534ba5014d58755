package com.talnolio.javarebel;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Timestamp at the start of the lines that Logger2 echoes to the console, e.g. "2024-01-31 13:45:07",
 * in the local time zone.
 */
final class ConsoleTimestampFormat {

    private ConsoleTimestampFormat() {}

    static final DateTimeFormatter FORMATTER =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).withZone(ZoneId.systemDefault());
}
