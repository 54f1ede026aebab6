/*
 * Replacement for ksoap2's org.ksoap2.SoapFault (not the real library): a SOAP 1.1 Fault
 * returned by the service, thrown from HttpTransportSE.call.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException
{
    public SoapFault(String faultCode, String faultString)
    {
        super(faultCode + ": " + faultString);
    }
}
