package com.solsadex.basic.misc;

/**
 * The values that stand for "no value", as NumberUtil gives them.
 */
public class ValuesConstants
{
    public static boolean isNull(Object o)
    {
        return o == null
            || Integer.valueOf(Integer.MIN_VALUE).equals(o)
            || Long.valueOf(Long.MIN_VALUE).equals(o)
            || Double.valueOf(Double.MIN_VALUE).equals(o);
    }

    private ValuesConstants(){}
}
