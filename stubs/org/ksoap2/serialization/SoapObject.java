/*
 * Replacement for ksoap2's org.ksoap2.serialization.SoapObject (not the real library): a SOAP
 * method call, that is its namespace, name and properties in the order added.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject
{
    final String mNamespace;
    final String mName;
    final List<PropertyInfo> mProperties = new ArrayList<>();

    public SoapObject(String namespace, String name)
    {
        mNamespace = namespace;
        mName = name;
    }

    public SoapObject addProperty(PropertyInfo propertyInfo)
    {
        mProperties.add(propertyInfo);
        return this;
    }
}
