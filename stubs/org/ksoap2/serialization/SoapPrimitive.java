/*
 * Replacement for ksoap2's org.ksoap2.serialization.SoapPrimitive (not the real library): a
 * simple result element; toString gives its text.
 */
package org.ksoap2.serialization;

public class SoapPrimitive
{
    private final String mValue;

    SoapPrimitive(String value)
    {
        mValue = value;
    }

    @Override
    public String toString()
    {
        return mValue;
    }
}
