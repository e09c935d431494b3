/*
 * Static number helpers: counting digits after the decimal point in a number's text form, rounding
 * a double to a number of places, and integer quotient and remainder returned through a Pair.
 */
package com.zalnotor.tokulibraryandroid.utils;

public final class MathUtils
{
    private MathUtils()
    {
        ;
    }

    /**
     * Counts characters after the '.' in String.valueOf(value), and a lone "0" counts as none: 3.0
     * gives 0, 2.5 gives 1, and an Integer gives 0.
     */
    public static <T extends Number> int getNumberOfFloatingPlaces(T value)
    {
        int numberOfFloatingPlaces = 0;
        String stringRepresentation = String.valueOf(value);

        if(stringRepresentation.contains("."))
        {
            int pointIndex = stringRepresentation.indexOf(".");
            String afterPointStr = stringRepresentation.substring(pointIndex + 1);
            numberOfFloatingPlaces = (afterPointStr.length() == 1  && Integer.valueOf(afterPointStr) == 0) ? 0 : afterPointStr.length();
        }

        return numberOfFloatingPlaces;
    }

    public static double round(double value)
    {
        return round(value, 0);
    }

    public static double round(double value, int placesToRound)
    {
        if(placesToRound < 0)
            throw new IllegalArgumentException("placesToRound param must be >= 0");

        double retVal;

        if ( placesToRound == 0)
            retVal = (double)Math.round(value);
        else
        {
            int multiplier = (int)Math.pow(10, placesToRound);
            // Scales, rounds half up and scales back: round(1.2345, 2) turns 123.45 into 123 and
            // returns 1.23.
            retVal = (double)Math.round(value * multiplier) / multiplier;
        }

        return retVal;
    }

    /**
     * Java division truncates, so divRem(-7, 2) stores -3 and -1; a zero divisor throws
     * ArithmeticException.
     */
    public static void divRem(int dividend, int divisor, Pair<Integer, Integer> returnValueHolder)
    {
        if(returnValueHolder == null)
            throw new IllegalArgumentException("The given returnValueHolder container cannot be null, as in this container a return values will be hold");

        //divide
        returnValueHolder.first = dividend / divisor;

        //remainder
        returnValueHolder.second = dividend % divisor;
    }
}
