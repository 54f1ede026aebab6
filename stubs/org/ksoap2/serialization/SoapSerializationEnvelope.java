/*
 * Replacement for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope (not the real
 * library): writes the output SoapObject as the request body and keeps the result element of
 * the response.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;

public class SoapSerializationEnvelope extends SoapEnvelope
{
    /**
     * When true (.NET style), the properties are written in the method's namespace; otherwise
     * they are written unqualified.
     */
    public boolean dotNet;

    private Object mBodyOut;
    private Object mResponse;

    public SoapSerializationEnvelope(int version)
    {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject)
    {
        mBodyOut = soapObject;
    }

    /**
     * The result element of the last response as a SoapPrimitive, or null when the response has
     * none or it is nil.
     */
    public Object getResponse()
    {
        return mResponse;
    }

    @Override
    protected void writeBody(StringBuilder xml)
    {
        if (!(mBodyOut instanceof SoapObject))
            throw new IllegalStateException("No output SoapObject set");
        SoapObject request = (SoapObject) mBodyOut;
        xml.append('<').append(request.mName).append(" xmlns=\"").append(escape(request.mNamespace)).append("\">");
        for (PropertyInfo property : request.mProperties)
        {
            xml.append('<').append(property.mName);
            if (!dotNet)
                xml.append(" xmlns=\"\"");
            if (property.mValue == null)
            {
                xml.append(" xsi:nil=\"true\" />");
            }
            else
            {
                xml.append('>').append(escape(property.mValue.toString()));
                xml.append("</").append(property.mName).append('>');
            }
        }
        xml.append("</").append(request.mName).append('>');
    }

    @Override
    protected void readBody(Element content)
    {
        mResponse = null;
        // content is the <MethodResponse> element; its first child is the <MethodResult>.
        Element result = content == null ? null : firstElement(content);
        if (result == null || "true".equals(result.getAttributeNS(XSI, "nil")))
            return;
        mResponse = new SoapPrimitive(result.getTextContent());
    }
}
