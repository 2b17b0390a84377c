package com.solsadex.basic.misc;

/**
 * Parsing of numbers from strings; a string that is not a number gives the "no number" value of
 * the type: Integer.MIN_VALUE, Long.MIN_VALUE or Double.MIN_VALUE.
 */
public class NumberUtil
{
    public static int intValue(String s)
    {
        try
        {
            return Integer.parseInt(s.trim());
        }
        catch (NullPointerException | NumberFormatException e)
        {
            return Integer.MIN_VALUE;
        }
    }

    public static long longValue(String s)
    {
        try
        {
            return Long.parseLong(s.trim());
        }
        catch (NullPointerException | NumberFormatException e)
        {
            return Long.MIN_VALUE;
        }
    }

    public static double doubleValue(String s)
    {
        try
        {
            return Double.parseDouble(s.trim());
        }
        catch (NullPointerException | NumberFormatException e)
        {
            return Double.MIN_VALUE;
        }
    }

    private NumberUtil(){}
}
