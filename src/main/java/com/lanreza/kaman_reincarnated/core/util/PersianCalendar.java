/*
 * Converts between Gregorian and Persian (Jalali) dates through a shared day number, and reformats
 * HTTP and SQL date-time strings. Each public conversion writes its input into instance fields,
 * derives dayNumber, then runs the private helpers in order: computeLeapOffset sets gregorianYear,
 * leapOffset and leapPhase for persianYear, dayNumberToPersian fills the Persian fields, and
 * computeGregorianFields fills the Gregorian ones. Results are read back from those fields, so
 * each answer depends on that order of calls on the one shared instance.
 */
package com.lanreza.kaman_reincarnated.core.util;

import android.util.Log;

import com.lanreza.kaman_reincarnated.core.KamanResources;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.StringTokenizer;

public class PersianCalendar{
    /**
     * The holder class defers creating the instance until getInstance first touches it.
     */
    private static class SingletonHolder{
        public static PersianCalendar instance = new PersianCalendar();
    }
    public static synchronized PersianCalendar getInstance(){
        return SingletonHolder.instance;
    }

    private int gregorianYear;
    private int gregorianMonth;
    private int gregorianDay;
    private int persianYear;
    private int persianMonth;
    private int persianDay;
    private int dayNumber;
    private int leapOffset;
    private int leapPhase;
    private int computedYear;
    private int computedMonth;
    private int computedDay;

    private SimpleDateFormat httpFormat;
    private SimpleDateFormat sqlFormat;
    /**
     * Builds US-locale formatters and primes the fields with today's local date.
     */
    private PersianCalendar(){
        httpFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        sqlFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        GregorianCalendar gCal = new GregorianCalendar();
        int yy = gCal.get(Calendar.YEAR);
        int mm = gCal.get(Calendar.MONTH) + 1;
        int dd = gCal.get(Calendar.DATE);
        gregorianToPersian(yy,mm,dd);
    }
    /**
     * dayNumberToPersian rewrites the Persian fields from the derived day number before the
     * Gregorian fields are recomputed from it.
     */
    public String persianToGregorian(int yy, int mm, int dd) {
        persianYear = yy;
        persianMonth = mm;
        persianDay = dd;
        dayNumber = persianToDayNumber();
        dayNumberToPersian();
        computeSolarFields();
        computeGregorianFields();
        return gregorianYear + "-" + gregorianMonth + "-" + gregorianDay;
    }

    public String gregorianToPersian(int yy, int mm, int dd) {
        gregorianYear = yy;
        gregorianMonth = mm;
        gregorianDay = dd;
        dayNumber = gregorianToDayNumber(yy, mm, dd);
        dayNumberToPersian();
        computeSolarFields();
        computeGregorianFields();
        return persianYear + "-" + persianMonth + "-" + persianDay;
    }
    /**
     * Takes a y-m-d string and returns day, month name and year, with the name looked up by
     * zero-based index, so Persian month 1 uses index 0.
     */
    public String gregorianToPersianText(String date) {
        StringTokenizer token = new StringTokenizer(date, "-");
        gregorianYear = Integer.parseInt(token.nextToken());
        gregorianMonth = Integer.parseInt(token.nextToken());
        gregorianDay = Integer.parseInt(token.nextToken());

        dayNumber = gregorianToDayNumber(gregorianYear, gregorianMonth, gregorianDay);
        dayNumberToPersian();
        computeSolarFields();
        computeGregorianFields();
        return persianDay + " " + KamanResources.monthName(persianMonth - 1)+ " " + persianYear;
    }

    /**
     * Expects exactly one space between date and time, else throws IllegalArgumentException; only
     * the date part is converted.
     */
    public String dateTimeToPersianText(String dateTime){
        String[] words = dateTime.split(" ");
        if (words.length != 2){
            throw new IllegalArgumentException();
        }
        String date = words[0];
        String time = words[1];
        String ptDate = gregorianToPersianText(date);
        return ptDate;
    }

    /**
     * Returns null instead of throwing when the text does not match yyyy-MM-dd HH:mm:ss;
     * synchronized because SimpleDateFormat keeps internal parse state.
     */
    public synchronized Date parseDateTime(String dateTime){
        Date date = null;
        try {
            date = sqlFormat.parse(dateTime);
        } catch (ParseException e) {
            date = null;
        }
        return date;
    }

    /**
     * Unlike the other converters it skips the Gregorian recompute and returns the Persian year,
     * month and day as a three-element array.
     */
    public int[] gregorianToPersianParts(String date) {
        StringTokenizer token = new StringTokenizer(date, "-");
        gregorianYear = Integer.parseInt(token.nextToken());
        gregorianMonth = Integer.parseInt(token.nextToken());
        gregorianDay = Integer.parseInt(token.nextToken());
        dayNumber = gregorianToDayNumber(gregorianYear, gregorianMonth, gregorianDay);
        dayNumberToPersian();
        return new int[]{ persianYear , persianMonth , persianDay};
    }

    // Derives the March day of Farvardin 1 and the leap cycle phase from the Jalali break years
    private void computeLeapOffset() {
        int breaks[] =
                {-61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181, 1210, 1635, 2060, 2097, 2192, 2262, 2324, 2394, 2456, 3178};

        gregorianYear = persianYear + 621;
        int leapJ = -14;
        int jp = breaks[0];

        int jm;
        int jump;
        int leap;
        int leapG;
        int n;
        int i = 1;
        // For each break already passed, adds 8 leaps per full 33-year span plus one per 4
        // leftover years, e.g. a jump of 29 adds 7; stops at the first break above persianYear.
        do {
            jm = breaks[i];
            jump = jm - jp;
            if (persianYear >= jm) {
                leapJ += (jump / 33) * 8 + ((jump % 33) / 4);
                jp = jm;
            }
        } while (++i < 20 && persianYear >= jm);

        n = persianYear - jp;

        // Adds leaps inside the current span, where n counts years since the last passed break,
        // e.g. n=10 gives 0*8+(10+3)/4=3.
        leapJ += ((n / 33) * 8 + ((n % 33) + 3) / 4);
        if ((jump % 33) == 4 && (jump - n) == 4) {
            leapJ++;
        }

        leapG = (gregorianYear / 4) - ((gregorianYear / 100 + 1) * 3) / 4 - 150;
        leap = leapJ + 20;
        // leapOffset is used by later calls as the March day-of-month in gregorianToDayNumber.
        leapOffset = leap - leapG;
        if (jump - n < 6) {
            n = n - jump + ((jump + 4) / 33) * 33;
        }
        n++;
        // lp is -1 when n%33 is 0, e.g. n=33 gives (0-1)%4=-1, which is mapped to 4; otherwise it
        // is 0 to 3.
        int lp = (((n % 33) - 1) % 4);
        leapPhase = (lp == -1) ? 4 : lp;
    }

    private int persianToDayNumber() {
        computeLeapOffset();
        // Adds month offsets to Farvardin 1: months 1-6 have 31 days, and from month 7 the last
        // term removes one day per month past 7, e.g. month 8 day 1 adds 7*31-1=216.
        return gregorianToDayNumber(gregorianYear, 3, leapOffset) + (persianMonth - 1) * 31 - (int) (persianMonth / 7) * (persianMonth - 7) + persianDay - 1;
    }

    /**
     * Needs dayNumber set first; takes the Gregorian year from it and measures days since that
     * year's Farvardin 1.
     */
    private void dayNumberToPersian() {
        computeGregorianFields();
        persianYear = gregorianYear - 621;
        computeLeapOffset();
        int dnc = gregorianToDayNumber(gregorianYear, 3, leapOffset);
        int lpd = dayNumber - dnc;
        if (lpd >= 0) {
            // Days 0-185 fall in the 31-day months 1-6, e.g. lpd 40 gives month 2, day 10.
            if (lpd <= 185) {
                persianMonth = (int) (lpd / 31) + 1;
                persianDay = (lpd % 31) + 1;
                return;
            } else {
                lpd -= 186;
            }
        } else {
            // lpd is negative here; adding 179, or 180 when leapPhase is 1, places it in months
            // 7-12 of the previous Persian year.
            persianYear -= 1;
            lpd += 179;
            if (leapPhase == 1)
                lpd += 1;
        }
        // Months from 7 on have 30 days: lpd 65 gives month 9, day 6.
        persianMonth = (int) (lpd / 30) + 7;
        persianDay = (lpd % 30) + 1;
    }

    /**
     * Same arithmetic as computeGregorianFields minus its 146097-based term, storing into the
     * computed fields instead.
     */
    private void computeSolarFields() {
        int yc;
        int mc = dayNumber * 4 + 139361631;
        int a = (((mc % 1461) / 4) * 5) + 308;
        computedDay = ((a % 153) / 5) + 1;
        computedMonth = (a / 153) % 12 + 1;
        yc = (mc / 1461) - 100100 + (8 - computedMonth) / 6;
        computedYear = yc;
    }

    // Converts a Gregorian date to its Julian day number
    private int gregorianToDayNumber(int yy, int mm, int dd) {
        return ((1461 * (yy + 100100 + (int) ((mm - 8) / 6))) / 4 + (int) (((153 * ((mm + 9) % 12)) + 2) / 5) + dd - 34840408 - (int) ((3 * (int) ((yy + 100100 + (int) ((mm - 8) / 6)) / 100)) / 4) + 752);
    }

    private void computeGregorianFields() {
        int yyc;
        // The term built on 146097, the days in 400 Gregorian years, applies the century rule
        // before the split into 1461-day four-year blocks.
        int mmc = dayNumber * 4 + 139361631 + ((dayNumber * 4 + 183187720) / 146097 * 3 / 4 * 4 - 3908);
        int a = ((mmc % 1461) / 4) * 5 + 308;
        // a packs month and day together: each 153 units is one month and each 5 units one day.
        gregorianDay = ((a % 153) / 5) + 1;
        gregorianMonth = ((a / 153) % 12) + 1;
        yyc = (mmc / 1461) - 100100 + (8 - gregorianMonth) / 6;
        gregorianYear = yyc;
    }

    /**
     * Turns an HTTP-style date into SQL form; on a parse failure it logs the error and returns the
     * all-zero placeholder.
     */
    public synchronized String convertHttpDate(String date){
        String result = "0000-00-00 00:00:00";

        try{
            Date d = httpFormat.parse(date);
            result = sqlFormat.format(d);
        }catch (ParseException e){
            Log.e("Nemo",String.format("Could not parse date[%s]: %s",date,e.getMessage()));
        }
        return result;
    }
}
