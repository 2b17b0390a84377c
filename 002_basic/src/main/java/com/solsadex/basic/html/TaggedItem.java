package com.solsadex.basic.html;

/**
 * A value enclosed in an html tag: its text is {@code <TAG>value</TAG>}.
 */
public class TaggedItem
{
    private final String tag;
    private final Object value;

    public TaggedItem(String tag, Object value)
    {
        this.tag = tag;
        this.value = value;
    }

    @Override
    public String toString()
    {
        return "<" + tag + ">" + value + "</" + tag + ">";
    }
}
