/*
 * Returns a new StAX XMLInputFactory from newInstance on each call.
 */
package com.solsadex.basic.xml;

import javax.xml.stream.XMLInputFactory;

public class XmlUtil
{
    public static XMLInputFactory getXmlInputFactory()
    {
        return XMLInputFactory.newInstance();
    }

    private XmlUtil(){}
}
