/*
 * String helpers that treat null and empty alike.
 */
package com.solsadex.basic.misc;

public class StringUtil
{
    public static boolean isNullOrEmpty(String s)
    {
        return s == null || s.isEmpty();
    }

    /** first character in upper case, "jean" gives "Jean". */
    public static String capitalize(String s)
    {
        if (isNullOrEmpty(s))
        {
            return s;
        }
        // toUpperCase uses the default locale.
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    private StringUtil(){}
}
