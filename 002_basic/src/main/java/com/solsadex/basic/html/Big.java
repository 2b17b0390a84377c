/*
 * Builds a TaggedItem with the fixed tag name BIG and the given value.
 */
package com.solsadex.basic.html;

public class Big extends TaggedItem
{
    public Big(Object value)
    {
        super("BIG", value);
    }
}
