package com.solsadex.basic.naming;

import javax.naming.Context;
import javax.naming.NamingException;

public class NamingUtil
{
    /** typed JNDI lookup; an object of another type throws ClassCastException. */
    public static <T> T lookup(Context context, String name, Class<T> type) throws NamingException
    {
        return type.cast(context.lookup(name));
    }

    private NamingUtil(){}
}
