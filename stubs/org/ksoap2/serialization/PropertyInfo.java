/*
 * Replacement for ksoap2's org.ksoap2.serialization.PropertyInfo (not the real library): one
 * named value of a SoapObject.
 */
package org.ksoap2.serialization;

public class PropertyInfo
{
    String mName;
    Object mValue;

    public void setName(String name)
    {
        mName = name;
    }

    public void setValue(Object value)
    {
        mValue = value;
    }
}
