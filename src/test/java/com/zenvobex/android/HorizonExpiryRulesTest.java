/*
 * Checks expiry text formatting and the day-based notice classification. format() takes three
 * candidate fields and turns epoch numbers, ISO dates and local dates into dd/MM/yyyy text, with a
 * time when one is known. classify() reads that text back against a current instant built in the
 * São Paulo zone.
 */
package com.zenvobex.android;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class HorizonExpiryRulesTest {
    @Test public void formatReadsEpochOffsetsDatesAndLabels() {
        // The same instant given as seconds or as milliseconds, with surrounding spaces trimmed,
        // gives the same text.
        assertEquals("14/11/2023 às 19:13:20", HorizonExpiry.format("1700000000", "", ""));
        assertEquals("14/11/2023 às 19:13:20", HorizonExpiry.format(" 1700000000000 ", null, null));
        // Offsets are converted: 12:00 at +03:00 is 09:00 UTC and shows as 06:00, three hours
        // behind UTC, just as 12:00Z shows as 09:00.
        assertEquals("10/05/2024 às 06:00:00", HorizonExpiry.format("", "2024-05-10T12:00:00+03:00", ""));
        assertEquals("10/05/2024 às 09:00:00", HorizonExpiry.format("", "", "2024-05-10T12:00:00Z"));
        // Unreadable text in one field is skipped, and a local date with minutes gains zero
        // seconds.
        assertEquals("10/05/2024 às 12:30:00", HorizonExpiry.format("lixo", "", "10/05/2024 às 12:30"));
        assertEquals("10/05/2024", HorizonExpiry.format("2024-05-10", "", ""));
        // A timed value in a later field wins over a date-only value in an earlier one.
        assertEquals("01/06/2024 às 10:00:00", HorizonExpiry.format("2024-05-10", "2024-06-01 10:00:00", ""));
        assertEquals("ilimitado", HorizonExpiry.format("", "ilimitado", ""));
        // An impossible date together with blank fields gives the fallback label.
        assertEquals("Não informado", HorizonExpiry.format("2024-13-40", null, " "));
    }

    private static long at(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("America/Sao_Paulo"));
        c.clear();
        c.set(2024, Calendar.MAY, day, hour, minute);
        return c.getTimeInMillis();
    }

    @Test public void classifyByCalendarDayInSaoPaulo() {
        long now = at(10, 12, 0);
        assertEquals(1, HorizonExpiryNotice.classify("10/05/2024 às 20:00:00", now));
        // Three calendar days ahead returns 3, although only 68 hours remain from 10/05 12:00 to
        // 13/05 08:00.
        assertEquals(3, HorizonExpiryNotice.classify("13/05/2024 às 08:00:00", now));
        // Two days ahead and four days ahead both return 0.
        assertEquals(0, HorizonExpiryNotice.classify("12/05/2024 às 23:00:00", now));
        assertEquals(0, HorizonExpiryNotice.classify("14/05/2024 às 00:00:00", now));
        assertEquals(-1, HorizonExpiryNotice.classify("10/05/2024 às 11:59:59", now));
        // A date without a time counts as valid through the whole day, so at 23:59 on that day it
        // still returns 1.
        assertEquals(1, HorizonExpiryNotice.classify("10/05/2024", at(10, 23, 59)));
        assertEquals(-1, HorizonExpiryNotice.classify("09/05/2024", now));
        assertEquals(3, HorizonExpiryNotice.classify("13/05/2024", now));
        assertEquals(0, HorizonExpiryNotice.classify("Não informado", now));
        assertEquals(0, HorizonExpiryNotice.classify(null, now));
    }
}
