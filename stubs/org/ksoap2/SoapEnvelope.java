/*
 * Replacement for ksoap2's org.ksoap2.SoapEnvelope (not the real library): a SOAP 1.1 envelope
 * that writes the request document and reads the response document; subclasses supply the body.
 */
package org.ksoap2;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public abstract class SoapEnvelope
{
    /** SOAP 1.1, the only version written here. */
    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    public SoapEnvelope(int version)
    {
        if (version != VER11)
            throw new IllegalArgumentException("Only SOAP 1.1 is supported");
    }

    /**
     * Returns the whole request document, UTF-8 encoded.
     */
    public byte[] createRequest()
    {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\" xmlns:xsi=\"").append(XSI)
                .append("\" xmlns:xsd=\"").append(XSD).append("\">");
        xml.append("<soap:Body>");
        writeBody(xml);
        xml.append("</soap:Body></soap:Envelope>");
        return xml.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reads a response document. A Fault in its body is thrown as a SoapFault; otherwise the
     * first element of the body (or null) goes to readBody.
     */
    public void parseResponse(InputStream in) throws IOException
    {
        Element envelope;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Reports errors by exception only, without printing them.
            builder.setErrorHandler(new DefaultHandler());
            envelope = builder.parse(in).getDocumentElement();
        }
        catch (ParserConfigurationException | SAXException e)
        {
            throw new IOException("Unreadable SOAP response: " + e.getMessage(), e);
        }
        if (!isElement(envelope, ENV, "Envelope"))
            throw new IOException("Not a SOAP 1.1 envelope: " + envelope.getNodeName());

        Element body = null;
        for (Element child = firstElement(envelope); child != null; child = nextElement(child))
        {
            if (isElement(child, ENV, "Body"))
                body = child;
        }
        if (body == null)
            throw new IOException("SOAP response has no Body");

        Element content = firstElement(body);
        if (content != null && isElement(content, ENV, "Fault"))
            throw new SoapFault(childText(content, "faultcode"), childText(content, "faultstring"));
        readBody(content);
    }

    /**
     * Appends the content of soap:Body.
     */
    protected abstract void writeBody(StringBuilder xml);

    /**
     * Takes the first element of a response body that holds no Fault, or null for an empty body.
     */
    protected abstract void readBody(Element content);

    /**
     * Escapes text for element content and attribute values.
     */
    protected static String escape(String text)
    {
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&':
                    escaped.append("&amp;");
                    break;
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                case '\r':
                    escaped.append("&#13;");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    protected static Element firstElement(Node parent)
    {
        Node node = parent.getFirstChild();
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE)
            node = node.getNextSibling();
        return (Element) node;
    }

    private static Element nextElement(Node previous)
    {
        Node node = previous.getNextSibling();
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE)
            node = node.getNextSibling();
        return (Element) node;
    }

    private static boolean isElement(Element element, String namespace, String localName)
    {
        return namespace.equals(element.getNamespaceURI()) && localName.equals(element.getLocalName());
    }

    /**
     * Text of the first child element with the given local name, or "" when there is none.
     */
    private static String childText(Element parent, String localName)
    {
        for (Element child = firstElement(parent); child != null; child = nextElement(child))
        {
            if (localName.equals(child.getLocalName()))
                return child.getTextContent().trim();
        }
        return "";
    }
}
