/*
 * Converts between epoch timestamps, calendar fields, strings and java.util.Date, formats
 * millisecond durations as clock strings, and measures elapsed time. The parameter objects built
 * by ToDateConvertionParams.Builder and ToStringConvertionParams.Builder carry optional inputs and
 * a conversion type. convertToDate(ToDateConvertionParams) and
 * convertToString(ToStringConvertionParams) switch on that type and hand off to the plain
 * overloads. The stopwatch methods share one static SparseArray that maps a tag to a start time. A
 * later start with the same tag replaces the earlier one.
 */
package com.zalnotor.tokulibraryandroid.utils;

import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.zalnotor.tokulibraryandroid.interfaces.IBuilder;
import com.zalnotor.tokulibraryandroid.interfaces.ICallbackEmpty;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateTimeUtils
{
    /**
     * Key used by the tagless startCountingTime()/stopCountingTime() overloads, so all tagless
     * measurements share this one slot.
     */
    private static final int MOST_RECENT_START_TIME_TAG = -1;
    /**
     * Tag to start time (a boxed Long from SystemClock.elapsedRealtime). Shared by all callers in
     * the process, and the methods here only put and read entries, never remove them.
     */
    private static SparseArray<Object> aMeasurementsTagsMap;
    
    static
    {
        aMeasurementsTagsMap = new SparseArray<>();
    }

    /**
     * Private so the class is never instantiated, since every member is static.
     */
    private DateTimeUtils()
    {
    
    }
    

    
    /**
     * The long times int product stays in long arithmetic, so 1_500_000_000 seconds becomes
     * 1_500_000_000_000 ms without int overflow.
     */
    public static Date unixTimeStampToDateTime(long unixTimestamp)
    {
        return javaTimeStampToDateTime(unixTimestamp * ETimeUnit.SECOND_RANGE);
    }
    
    public static Date javaTimeStampToDateTime(long javaTimestamp)
    {
        return new Date(javaTimestamp);
    }
    
    /**
     * Formats a duration, not a time of day: whole days are dropped by parseMiliseconds, so
     * 90_000_000 ms (25 h) gives "01:00".
     */
    public static String convertToHhMm(long miliseconds)
    {
        TimeValuesContainer valuesContainer = parseMiliseconds(miliseconds);
        return convertToHhMm(valuesContainer.aHours, valuesContainer.aMinutes);
    }
       
    /**
     * Month is zero-based, as the Date constructor expects: (2020, 0, 5) gives "05-01-2020".
     */
    public static String convertToDdMmYyyy(int year, int month, int day)
    {
        return convertToDdMmYyyy(convertToDate(year, month, day));
    }
    
    public static String convertToDdMmYyyy(Date date)
    {
        // A new formatter per call, in the default time zone; Locale.US keeps output independent
        // of the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        return dateFormat.format(date);    
    }

    public static String convertToYyyyMmDd(Date date)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return dateFormat.format(date);    
    }

    /**
     * The deprecated Date constructor takes the year offset from 1900 and a zero-based month,
     * giving local midnight. Out-of-range values roll over, so month 12 becomes January of the
     * next year.
     */
    public static Date convertToDate(int year, int month, int day)
    {
        return new Date(year - 1900, month, day);
    }

    public static Date convertToDate(String dDMmYyyy)
    {
        return convertToDate(dDMmYyyy, "dd-MM-yyyy");
    }
    
    /**
     * On a ParseException the stack trace is printed and null is returned instead of throwing, so
     * callers must handle null. Parsing is lenient: "31-02-2020" with "dd-MM-yyyy" yields 2 March
     * 2020. An invalid pattern throws IllegalArgumentException from the SimpleDateFormat
     * constructor, which is not caught.
     */
    public static Date convertToDate(String date, String datePattern)
    {
        Date dateTime = null;
        SimpleDateFormat format = new SimpleDateFormat(datePattern, Locale.US);    
        try
        {
            dateTime = format.parse(date);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }  
        return dateTime;     
    } 

    /**
     * Only hour and minute are parsed, so the Date falls on 1 January 1970 in the default time
     * zone.
     */
    public static Date convertToDateFromHHmm(String HHmm) { return convertToDate(HHmm, "HH:mm"); }

    public static String convertToHhMm(Date date)
    {
        // getHours/getMinutes read the Date in the default time zone.
        return convertToHhMm(date.getHours(), date.getMinutes());
    }
    
    /**
     * Pads each part to at least two digits: (7, 5) gives "07:05", while values of 100 or more are
     * kept whole.
     */
    public static String convertToHhMm(int hour, int minute)
    {
        String time = "";
        if(hour < 10)
            time += "0";
        time += hour;
        time += ":";
        if(minute < 10)
            time += "0";
        return time + minute;    
    }
    
    /**
     * Days are dropped and leading zero units are trimmed: 3_725_000 ms gives "01:02:05", 65_000
     * gives "01:05" and 7_000 gives "7".
     */
    public static String convertToHhMmSs(long miliseconds)
    {
        TimeValuesContainer valuesContainer = parseMiliseconds(miliseconds);
        return convertToHhMmSs(valuesContainer.aHours, valuesContainer.aMinutes, valuesContainer.aSeconds);
    } 
    
    
    /**
     * An hour above zero forces the minute part even when it is zero: (1, 0, 3) gives "01:00:03".
     * (0, 2, 5) gives "02:05", and (0, 0, 7) gives the unpadded "7".
     */
    public static String convertToHhMmSs(int hour, int minute, int second)
    {
        String time = "";
        boolean hourStrPresent = false;
        boolean minuteStrPresent = false;
    
        if(hour > 0)
        {
            hourStrPresent = true;
            minuteStrPresent = true;
        }
        else if(minute > 0)
            minuteStrPresent = true;
            
        if(hourStrPresent)
        {
            if(hour < 10)
                time += "0";
            time += hour;
            time += ":";
        }
        
        if(minuteStrPresent)
        {
            if(minute < 10)
                time += "0";  
            time += minute;
            time += ":";
        }
        
        
        // Seconds get a leading zero only when a minute part precedes them.
        if(minuteStrPresent && second < 10)
            time += "0";
        return time + second;    
    }
    
    public static String convertToString(Date date)
    {
        // Formats in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        return sdf.format(date);
    
    }
    
    /**
     * Each case throws IllegalArgumentException when its required inputs are missing. Since all
     * six enum values have a case, null comes back only when the string parse in
     * convertToDate(String, String) fails.
     */
    @Nullable
    public static Date convertToDate(ToDateConvertionParams dateTimeMetadata)
    {
        Date date = null;
        switch (dateTimeMetadata.aConvertionType)
        {
            case UNIX_TIMESTAMP_TO_DATE:
                // The builder setters take a primitive long, so a non-null field means the setter
                // was called.
                if(dateTimeMetadata.aUnixTimestamp != null)
                    date = DateTimeUtils.unixTimeStampToDateTime(dateTimeMetadata.aUnixTimestamp);
                else
                    throw new IllegalArgumentException("To use this convertion a method setUnixTimeStamp " +
                                "must be invoked on the builder");
                break;
            case JAVA_TIMESTAMP_TO_DATE:
                if(dateTimeMetadata.aJavaTimestamp != null)
                    date = DateTimeUtils.javaTimeStampToDateTime(dateTimeMetadata.aJavaTimestamp);
                else
                    throw new IllegalArgumentException("To use this convertion a method setJavaTimeStamp " +
                            "must be invoked on the builder");
                break;
            case YEAR_MONTH_DAY_TO_DATE:
                // Called with true, the check either throws or returns true, so the if body runs
                // whenever control gets past it.
                if(DateTimeUtils.ADateTimeConvertionParams.ABuilder.checkYearMonthDayValidity(dateTimeMetadata, true))
                {
                    date = DateTimeUtils.convertToDate(dateTimeMetadata.aYear, dateTimeMetadata.aMonth, dateTimeMetadata.aDay);
                }
                break;
            case STRING_dd_MM_yyyy_TO_DATE:
                // The setter already validates when it is called; this check catches a builder on
                // which setStringToParse was never called, leaving the field null.
                DateTimeUtils.ADateTimeConvertionParams.ABuilder.checkStringToParseValidity(dateTimeMetadata.aStringToParse);
                date = DateTimeUtils.convertToDate(dateTimeMetadata.aStringToParse);
                break;
            case STRING_TO_DATE_WITH_GIVEN_PATTERN:
                DateTimeUtils.ADateTimeConvertionParams.ABuilder.checkStringToParseValidity(dateTimeMetadata.aStringToParse);
                DateTimeUtils.ADateTimeConvertionParams.ABuilder.checkPatternOfStringToParseValidity(dateTimeMetadata.aPatternOfStringToParse);
                date = DateTimeUtils.convertToDate(dateTimeMetadata.aStringToParse, dateTimeMetadata.aPatternOfStringToParse);
                break;
            case STRING_HH_mm_TO_DATE:
                DateTimeUtils.ADateTimeConvertionParams.ABuilder.checkStringToParseValidity(dateTimeMetadata.aStringToParse);
                date = DateTimeUtils.convertToDateFromHHmm(dateTimeMetadata.aStringToParse);
                break;
        }
        return date;
    }

    /**
     * Each case tries its inputs in a fixed order and returns at the first one present. Reaching
     * the final return null needs the getDate fallback to be skipped, for example a TO_yyyy_MM_dd
     * request with only setMiliseconds. With no input set at all, getDate throws
     * IllegalStateException before the switch.
     */
    @Nullable
    public static String convertToString(ToStringConvertionParams dateTimeMetadata)
    {
        // getDate() runs before the switch and is the last fallback in every branch. It fills any
        // field that was not set from the current time. It throws when only milliseconds are
        // set, which the HH:mm branches read first, so with milliseconds it is skipped.
        Date date = dateTimeMetadata.aMiliseconds == null ? dateTimeMetadata.getDate() : null;
    
        switch (dateTimeMetadata.aConvertionType)
        {
            // Milliseconds are read as a duration: 3_900_000 gives "01:05". Here aDate beats
            // hour+minute. With only setHour(9), the fallback date gives "09:" followed by the
            // current minute.
            case TO_HH_mm:
                if(dateTimeMetadata.aMiliseconds != null)
                    return DateTimeUtils.convertToHhMm(dateTimeMetadata.aMiliseconds);
                else if(dateTimeMetadata.aDate != null)
                    return DateTimeUtils.convertToHhMm(dateTimeMetadata.aDate);
                else if(ADateTimeConvertionParams.ABuilder.checkHourMinuteValidity(dateTimeMetadata, false))
                    return DateTimeUtils.convertToHhMm(dateTimeMetadata.aHour, dateTimeMetadata.aMinute);  
                else if(date != null)
                    return DateTimeUtils.convertToHhMm(date);
                break;
            case TO_dd_MM_yyyy:
                // All three of year, month and day beat aDate here, the opposite priority to
                // TO_HH_mm. With only year and month set, the fallback date supplies the current
                // day of the month.
                if(ADateTimeConvertionParams.ABuilder.checkYearMonthDayValidity(dateTimeMetadata, false))
                    return DateTimeUtils.convertToDdMmYyyy(dateTimeMetadata.aYear, dateTimeMetadata.aMonth, dateTimeMetadata.aDay);
                else if(dateTimeMetadata.aDate != null)
                    return DateTimeUtils.convertToDdMmYyyy(dateTimeMetadata.aDate);
                else if(date != null)
                    return DateTimeUtils.convertToDdMmYyyy(date);
                break;
            // Year, month and day are never read directly here; they reach the output only through
            // getDate. Only setYear(2020) gives today's month and day in 2020.
            case TO_yyyy_MM_dd:
                if(dateTimeMetadata.aDate != null)
                    return DateTimeUtils.convertToYyyyMmDd(dateTimeMetadata.aDate);
                else if(date != null)
                    return DateTimeUtils.convertToYyyyMmDd(date);
                break;
            // Date-derived values go through the same trimming as durations, so a time of 00:05:03
            // gives "05:03".
            case TO_HH_mm_SS:
                if(dateTimeMetadata.aMiliseconds != null)
                    return DateTimeUtils.convertToHhMmSs(dateTimeMetadata.aMiliseconds);
                else if(ADateTimeConvertionParams.ABuilder.checkHourMinuteSecondValidity(dateTimeMetadata, false))
                    return DateTimeUtils.convertToHhMmSs(dateTimeMetadata.aHour, dateTimeMetadata.aMinute, dateTimeMetadata.aSecond);
                else if(date != null)
                    return DateTimeUtils.convertToHhMmSs(date.getHours(), date.getMinutes(), date.getSeconds());
                break;
            case TO_yyyy_MM_dd_HH_mm:
                if(dateTimeMetadata.aDate != null)
                    return DateTimeUtils.convertToString(dateTimeMetadata.aDate);
                else if(date != null)
                    return DateTimeUtils.convertToString(date);
                break;
            default:
                return null;
        }
        return null;
    }




    /**
     * Returns SECONDS below 60 s, MINUTES below 1 h, HOURS below 1 day, and null from 86_400
     * seconds up. For example, 90 s is 90_000 ms, which falls in [60_000, 3_600_000) and gives
     * MINUTES. MILISECONDS is never returned.
     */
    public static ETimeUnit getLargestTimeUnit(int seconds)
    {
        ETimeUnit rangeIndicator = null;
        int miliseconds = seconds * ETimeUnit.SECOND_RANGE;

        if(miliseconds < ETimeUnit.MINUTE_RANGE)
            rangeIndicator = ETimeUnit.SECONDS;
        else if(miliseconds < ETimeUnit.HOUR_RANGE)
            rangeIndicator = ETimeUnit.MINUTES;
        else if(miliseconds < ETimeUnit.DAY_RANGE)
            rangeIndicator = ETimeUnit.HOURS;

        return rangeIndicator;
    }

    /**
     * Uses the same thresholds as getLargestTimeUnit but returns the truncated count of that unit:
     * 90 gives 1 (minute) and 7_199 gives 1 (hour). A day or more throws IllegalStateException
     * instead of returning null.
     */
    public static int getLargestTimeUnitVal(int seconds)
    {
        int unitValue;
        int miliseconds = seconds * ETimeUnit.SECOND_RANGE;
        if(miliseconds/ETimeUnit.MINUTE_RANGE < 1)
            unitValue = miliseconds/ ETimeUnit.SECOND_RANGE;
        else if(miliseconds/ETimeUnit.HOUR_RANGE < 1)
            unitValue = miliseconds/ETimeUnit.MINUTE_RANGE;
        else if(miliseconds/ETimeUnit.DAY_RANGE < 1)
            unitValue = miliseconds/ETimeUnit.HOUR_RANGE;
        else
            throw new IllegalStateException("The number of seconds is too large!");
        return unitValue;

    }

    /**
     * Peels off units by successive division, largest first, each step subtracting what it took.
     * For example, 90_061_001 ms gives 1 day, 1 h, 1 min, 1 s and 1 ms.
     */
    private static TimeValuesContainer parseMiliseconds(long miliseconds)
    {
        long milisecondsLeft = miliseconds;

        int days = (int)(milisecondsLeft / ETimeUnit.DAY_RANGE);
        milisecondsLeft -=  (long)days * ETimeUnit.DAY_RANGE;

        // Here the cast happens before the division. For non-negative input, the remainder after
        // whole days is below 86_400_000, so it fits in an int.
        int hours = (int)milisecondsLeft / ETimeUnit.HOUR_RANGE;
        milisecondsLeft -= hours * ETimeUnit.HOUR_RANGE;

        int minutes = (int)milisecondsLeft / ETimeUnit.MINUTE_RANGE;
        milisecondsLeft -= minutes * ETimeUnit.MINUTE_RANGE;

        int seconds = (int)(milisecondsLeft / ETimeUnit.SECOND_RANGE);
        milisecondsLeft -= seconds * ETimeUnit.SECOND_RANGE;

        TimeValuesContainer retValue = new TimeValuesContainer();
        retValue.aDays = days;
        retValue.aHours = hours;
        retValue.aMinutes = minutes;
        retValue.aSeconds = seconds;
        retValue.aMiliseconds = (int)milisecondsLeft;

        return retValue;
    }

    /**
     * Calling this again before stopping replaces the stored start, so stopCountingTime() measures
     * from the latest call.
     */
    public static ICallbackEmpty.ICallbackEmptyWithRet<Long> startCountingTime()
    {
        return startCountingTime(MOST_RECENT_START_TIME_TAG);
    }

    /**
     * The returned callback measures from its own captured start, so it keeps working after
     * another start with the same tag overwrites the map entry. stopCountingTime(tag) reads the
     * latest entry instead. elapsedRealtime is monotonic and counts time in deep sleep, so
     * wall-clock changes do not affect the result in ms.
     */
    public static ICallbackEmpty.ICallbackEmptyWithRet<Long> startCountingTime(int measurementTag)
    {
        final long mostRecentStartTime = SystemClock.elapsedRealtime();
        aMeasurementsTagsMap.put(measurementTag, mostRecentStartTime);
        return new ICallbackEmpty.ICallbackEmptyWithRet<Long>()
        {
            @Override
            public Long onCalledBack()
            {
                long endTime = SystemClock.elapsedRealtime();
                return endTime - mostRecentStartTime;
            }
        };
    }

    public static long stopCountingTime()
    {
        return stopCountingTime(MOST_RECENT_START_TIME_TAG);
    }

    /**
     * The entry is not removed, so repeated calls for one tag return growing intervals from the
     * same start. An unknown tag throws IllegalArgumentException, with a message that depends on
     * whether it is the tagless slot.
     */
    public static long stopCountingTime(int measurementTag)
    {
        if(aMeasurementsTagsMap.indexOfKey(measurementTag) < 0)
            throw new IllegalArgumentException(measurementTag == MOST_RECENT_START_TIME_TAG ? "You must first call the " +
                    "startCountingTime() method." : "There is no measurement ongoing with" +
                    " this tag.");
        else
        {
            long startTime = (Long)aMeasurementsTagsMap.get(measurementTag);
            long endTime = SystemClock.elapsedRealtime();
            return endTime - startTime;
        }
    }



    
    /**
     * Result of parseMiliseconds; the enclosing class reads its private fields directly.
     */
    private static class TimeValuesContainer
    {
        private int aDays;
        private int aHours;
        private int aSeconds;
        private int aMinutes;
        private int aMiliseconds;
    }


    /**
     * Input for convertToString; it differs from ToDateConvertionParams only in the enum that
     * selects the conversion.
     */
    public static final class ToStringConvertionParams extends ADateTimeConvertionParams<DateTimeUtils.EToStringConvertionType>
    {

        private ToStringConvertionParams(Builder builder)
        {
            super(builder);
        }

        public static final class Builder extends ADateTimeConvertionParams.ABuilder<ToStringConvertionParams, EToStringConvertionType>
        {
            public Builder(EToStringConvertionType convertionType)
            {
                super(convertionType);
            }

            @Override
            public ToStringConvertionParams build()
            {
                return new ToStringConvertionParams(this);
            }
        }
    }

    /**
     * Each value selects one case of convertToString(ToStringConvertionParams).
     */
    public enum EToStringConvertionType
    {
        TO_HH_mm, TO_dd_MM_yyyy, TO_yyyy_MM_dd, TO_HH_mm_SS, TO_yyyy_MM_dd_HH_mm;
    }


    /**
     * Input for convertToDate(ToDateConvertionParams); the instance is created only through its
     * Builder.
     */
    public static final class ToDateConvertionParams extends ADateTimeConvertionParams<DateTimeUtils.EToDateConvertionType>
    {
        private ToDateConvertionParams(Builder builder)
        {
            super(builder);
        }


        public static final class Builder extends ADateTimeConvertionParams.ABuilder<ToDateConvertionParams, EToDateConvertionType>
        {
            public Builder(EToDateConvertionType convertionType)
            {
                super(convertionType);
            }

            @Override
            public ToDateConvertionParams build()
            {
                return new ToDateConvertionParams(this);
            }
        }
    }

    /**
     * Each value selects one case of convertToDate(ToDateConvertionParams), which names the
     * builder setters that conversion requires.
     */
    public enum EToDateConvertionType
    {
        UNIX_TIMESTAMP_TO_DATE, JAVA_TIMESTAMP_TO_DATE, YEAR_MONTH_DAY_TO_DATE, STRING_dd_MM_yyyy_TO_DATE,
        STRING_TO_DATE_WITH_GIVEN_PATTERN, STRING_HH_mm_TO_DATE;
    }

    /**
     * Holds every possible input as a nullable wrapper. Fields left unset stay null, which is how
     * the converters and the static check methods tell which inputs were given.
     */
    public static abstract class ADateTimeConvertionParams<ConvertionTypeEnum>
    {
        protected final ConvertionTypeEnum aConvertionType;
        protected final Long aUnixTimestamp;
        protected final Long aJavaTimestamp;
        protected final Integer aYear;
        protected final Integer aMonth;
        protected final Integer aDay;
        protected final String aStringToParse;
        protected final String aPatternOfStringToParse;
        protected final Long aMiliseconds;
        protected final Date aDate;
        protected final Integer aHour;
        protected final Integer aMinute;
        protected final Integer aSecond;


        /**
         * Copies references from the builder, so the Date passed to setDate is the same object the
         * caller holds. Changing it afterwards changes the conversion result.
         */
        private ADateTimeConvertionParams(ABuilder<?, ? extends ConvertionTypeEnum> builder)
        {
            this.aConvertionType = builder.aConvertionType;
            this.aUnixTimestamp = builder.aUnixTimestamp;
            this.aJavaTimestamp = builder.aJavaTimestamp;
            this.aYear = builder.aYear;
            this.aMonth = builder.aMonth;
            this.aDay = builder.aDay;
            this.aStringToParse = builder.aStringToParse;
            this.aPatternOfStringToParse = builder.aPatternOfStringToParse;
            this.aMiliseconds = builder.aMiliseconds;
            this.aDate = builder.aDate;
            this.aHour = builder.aHour;
            this.aMinute = builder.aMinute;
            this.aSecond = builder.aSecond;
        }

        // Returns the set date, or the current date with every given field overwritten
        Date getDate()
        {
            Date date;
            if(aDate != null)
                date = aDate;
            else
            {
                // Any single field is enough: only aHour = 9 gives today at 09 with the current
                // minutes and seconds. aYear is a full year and aMonth is zero-based.
                if(aYear != null || aMonth != null || aDay != null || aHour != null || aMinute != null
                        || aSecond != null)
                {
                    // The fields are set one at a time and each setter normalizes. On 31 January,
                    // setMonth(1) rolls to early March before setDate runs, so the month can end
                    // up one past the requested one.
                    date = new Date();
                    if(aYear != null)
                        date.setYear(aYear - 1900);
                    if(aMonth != null)
                        date.setMonth(aMonth);
                    if(aDay != null)
                        date.setDate(aDay);
                    if(aHour != null)
                        date.setHours(aHour);
                    if(aMinute != null)
                        date.setMinutes(aMinute);
                    if(aSecond != null)
                        date.setSeconds(aSecond);
                }
                else
                    throw new IllegalStateException("Cannot create Date object. All the parameters from which Date object " +
                            "could be created are null");
            }
            return date;
        }

        /**
         * Setters store one value and return the builder for chaining. Only the two string setters
         * validate eagerly; the static checks are also called by the converters with a built
         * params object.
         */
        public static abstract class ABuilder<T, ConvertionTypeEnum> implements IBuilder<T>
        {
            private ConvertionTypeEnum aConvertionType;
            private Long aUnixTimestamp;
            private Long aJavaTimestamp;
            private Integer aYear;
            private Integer aMonth;
            private Integer aDay;
            private String aStringToParse;
            private String aPatternOfStringToParse;
            private Long aMiliseconds;
            private Date aDate;
            private Integer aHour;
            private Integer aMinute;
            private Integer aSecond;

            /**
             * The conversion type is fixed here and cannot be changed later.
             */
            protected ABuilder(ConvertionTypeEnum convertionType)
            {
                aConvertionType = convertionType;
            }


            public ABuilder<T, ConvertionTypeEnum> setUnixTimeStamp(long val)
            {
                aUnixTimestamp = val; return this;
            }

            public ABuilder<T, ConvertionTypeEnum> setJavaTimeStamp(long val)
            {
                aJavaTimestamp = val; return this;
            }

            public ABuilder<T, ConvertionTypeEnum> setYear(int val) { aYear = val; return this; }
            public ABuilder<T, ConvertionTypeEnum> setMonth(int val)
            {
                aMonth = val; return this;
            }
            public ABuilder<T, ConvertionTypeEnum> setDay(int val) { aDay = val; return this; }

            /**
             * A null or empty value throws IllegalArgumentException here, at call time, rather
             * than at conversion.
             */
            public ABuilder<T, ConvertionTypeEnum> setStringToParse(String val)
            {
                aStringToParse = val;
                checkStringToParseValidity(aStringToParse);
                return this;
            }
            public ABuilder<T, ConvertionTypeEnum> setPatternOfStringToParse(String val)
            {
                aPatternOfStringToParse = val;
                checkPatternOfStringToParseValidity(aPatternOfStringToParse);
                return this;
            }

            /**
             * Throws when StringUtils.isNullOrEmpty flags the value; the message names the setter
             * to call.
             */
            public static void checkStringToParseValidity(String str)
            {
                if(StringUtils.isNullOrEmpty(str))
                    throw new IllegalArgumentException("To use this conversion a method setStringToParse with non-empty " +
                            "str must be invoked on the builder");
            }

            public static void checkPatternOfStringToParseValidity(String str)
            {
                if(StringUtils.isNullOrEmpty(str))
                    throw new IllegalArgumentException("To use this conversion a method setPatternOfStringToParse with non-empty " +
                            "str must be invoked on the builder");
            }

            /**
             * With true, a missing field throws IllegalArgumentException (convertToDate). With
             * false, it returns false so that convertToString can try its next input. Only
             * presence is checked, not range: month 12 or day 0 roll over inside Date.
             */
            public static boolean checkYearMonthDayValidity(ADateTimeConvertionParams<?> params,
                                                            boolean throwExceptionIfNotValidated)
            {
                boolean result;
                if (params.aYear == null || params.aMonth == null || params.aDay == null)
                {
                    if(throwExceptionIfNotValidated)
                        throw new IllegalArgumentException("To use this conversion a methods setYear, setMonth and setDay " +
                                "must be invoked on the builder");
                    else
                        result = false;
                }
                else
                    result = true;
                return result;
            }

            /**
             * A set value is read first by the HH:mm cases of convertToString, and it also
             * disables the getDate fallback there.
             */
            public ABuilder<T, ConvertionTypeEnum> setMiliseconds(long val) { aMiliseconds = val; return this; }

            public ABuilder<T, ConvertionTypeEnum> setDate(Date val) { aDate = val; return this; }

            public ABuilder<T, ConvertionTypeEnum> setHour(int val) { aHour = val; return this; }
            public ABuilder<T, ConvertionTypeEnum> setMinute(int val) { aMinute = val; return this; }

            /**
             * Same pattern as checkYearMonthDayValidity; convertToString calls it with false.
             */
            public static boolean checkHourMinuteValidity(ADateTimeConvertionParams<?> params,
                                                          boolean throwExceptionIfNotValidated)
            {
                boolean result;
                if (params.aHour == null || params.aMinute == null)
                {
                    if(throwExceptionIfNotValidated)
                        throw new IllegalArgumentException("To use this conversion a methods setHour and setMinute " +
                                "must be invoked on the builder");
                    else
                        result = false;
                }
                else
                    result = true;
                return result;
            }


            public ABuilder<T, ConvertionTypeEnum> setSecond(int val) { aSecond = val; return this; }


            /**
             * True only when hour, minute and second are all set. A missing hour or minute
             * short-circuits before the second is looked at, and with true its message is the one
             * thrown.
             */
            public static boolean checkHourMinuteSecondValidity(ADateTimeConvertionParams<?> params,
                                                                boolean throwExceptionIfNotValidated)
            {
                boolean result = false;
                if(ABuilder.checkHourMinuteValidity(params, throwExceptionIfNotValidated))
                {
                    if(params.aSecond == null)
                    {
                        if(throwExceptionIfNotValidated)
                            throw new IllegalArgumentException("To use this conversion a methods setSecond " +
                                    "must be invoked on the builder");
                        else
                            result = false;
                    }
                    else
                        result = true;
                }

                return result;
            }
        }
    }


    /**
     * MILISECONDS has no matching range constant and is never produced by getLargestTimeUnit.
     */
    public enum ETimeUnit
    {
        MILISECONDS,
        SECONDS,
        MINUTES,
        HOURS;

        /**
         * Milliseconds per unit: 1_000, 60_000, 3_600_000 and 86_400_000, all within int range.
         */
        public static final int SECOND_RANGE = 1000;
        public static final int MINUTE_RANGE = SECOND_RANGE * 60;
        public static final int HOUR_RANGE = MINUTE_RANGE * 60;
        public static final int DAY_RANGE = HOUR_RANGE * 24;
    }

}
