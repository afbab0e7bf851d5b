/*
 * Turns an XML string into a DOM document and reads element text from it.
 */
package com.mobile.androidapprecharge;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlParser
{
    public Document parse(String xml) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }
    // The text of the element's first child of that tag, "" when there is none.
    public String getChildValue(Element element, String tag)
    {
        // Searches all descendants, not just direct children, in document order. If data holds an
        // x element with a status of A before its own status of B, the result is A.
        NodeList nodes = element.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : "";
    }
}
