/*
 * Replacement for ksoap2's org.ksoap2.transport.HttpTransportSE (not the real library): posts a
 * SOAP 1.1 envelope over HTTP(S) and reads the response into it.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE
{
    private final String mUrl;
    private final int mTimeout;

    /**
     * @param timeout connect and read timeout in milliseconds
     */
    public HttpTransportSE(String url, int timeout)
    {
        mUrl = url;
        mTimeout = timeout;
    }

    /**
     * Posts the envelope with the quoted SOAPAction header and reads the reply into it. A Fault
     * in the reply is thrown as a SoapFault, any other HTTP error status as an IOException.
     */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException
    {
        byte[] request = envelope.createRequest();
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        try
        {
            connection.setConnectTimeout(mTimeout);
            connection.setReadTimeout(mTimeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            connection.setFixedLengthStreamingMode(request.length);
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(request);
            }

            int status = connection.getResponseCode();
            if (status >= 200 && status < 300)
            {
                try (InputStream in = connection.getInputStream())
                {
                    envelope.parseResponse(in);
                }
                return;
            }
            // A SOAP 1.1 service reports a fault with status 500 and the Fault in the body.
            InputStream error = connection.getErrorStream();
            if (error != null)
            {
                try (InputStream in = error)
                {
                    envelope.parseResponse(in);
                }
                catch (SoapFault fault)
                {
                    throw fault;
                }
                catch (IOException notSoap)
                {
                    // Not a SOAP reply; the status is reported below.
                }
            }
            throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + " from " + mUrl);
        }
        finally
        {
            connection.disconnect();
        }
    }
}
