/*
 * Makes blocking SOAP 1.1 calls through ksoap2 to a service URL that the caller supplies. One call
 * sends a file name and content for scanning, and the other sends registration details. Both
 * methods build a SoapObject with named properties, wrap it in an envelope with dotNet set, call
 * HttpTransportSE and return the primitive response as text. No state is shared between calls, and
 * a failure yields a fixed default string instead of an exception.
 */
package zalnono.salescrmpro.adapters;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class GetWebServiceData {

    private static final String NAMESPACE = "http://salesvendor.example/";
    public static final String METHOD_GET_CONTENT = "GetOCR";
    public static final String METHOD_REGISTER_USER = "RegisterOfflineUser";

    public String getScannedCardResult(String filePath, String fileContent, String serviceUrl) {

        String resTxt = "";
        // The SOAPAction header is the namespace followed by the method name, the same name as the
        // request element built next.
        String SOAP_ACTION = NAMESPACE + METHOD_GET_CONTENT;
        SoapObject Request = new SoapObject(NAMESPACE, METHOD_GET_CONTENT);

        // Properties are sent as child elements, in the order they are added and under the names
        // given here.
        PropertyInfo fileName = new PropertyInfo();
        fileName.setName("FileName");
        fileName.setValue(filePath);
        Request.addProperty(fileName);

        PropertyInfo fileContentProp = new PropertyInfo();
        fileContentProp.setName("filecontent");
        fileContentProp.setValue(fileContent);
        Request.addProperty(fileContentProp);

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        // Turns on ksoap2's .NET-style encoding for the request.
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(Request);

        // The second argument is the timeout in milliseconds, so the call gives up after 18
        // seconds.
        HttpTransportSE httpTransport = new HttpTransportSE(serviceUrl, 18000);
        SoapPrimitive response = null;

        // Every exception is caught, including a network failure, a timeout, or a
        // ClassCastException when the response is not a SoapPrimitive. The method then returns "",
        // as it also does when the response is null. On Android the call must run off the main
        // thread; on the main thread it throws, and the same empty result comes back.
        try {
            httpTransport.call(SOAP_ACTION, soapEnvelope);

            response = (SoapPrimitive) soapEnvelope.getResponse();

            if (response != null)
                resTxt = response.toString();

        } catch (Exception e) {
        }
        return resTxt;
    }


    public String registerUser(String serviceUrl, String firstName, String lastName, String emailAddress,
                               String contactNumber, String companyName, String timeZone, String pushNotificationId,
                               String deviceFlag, String ipAddress) {

        // "0" is returned when the call throws or the response is null; otherwise the response
        // text is returned as is.
        String resTxt = "0";
        String SOAP_ACTION = NAMESPACE + METHOD_REGISTER_USER;
        SoapObject Request = new SoapObject(NAMESPACE, METHOD_REGISTER_USER);

        PropertyInfo fName = new PropertyInfo();
        fName.setName("FirstName");
        fName.setValue(firstName);
        Request.addProperty(fName);

        PropertyInfo lName = new PropertyInfo();
        lName.setName("LastName");
        lName.setValue(lastName);
        Request.addProperty(lName);

        PropertyInfo emailAdd = new PropertyInfo();
        emailAdd.setName("Email");
        emailAdd.setValue(emailAddress);
        Request.addProperty(emailAdd);

        PropertyInfo contactNum = new PropertyInfo();
        contactNum.setName("ContactNo");
        contactNum.setValue(contactNumber);
        Request.addProperty(contactNum);

        PropertyInfo compName = new PropertyInfo();
        compName.setName("CompanyName");
        compName.setValue(companyName);
        Request.addProperty(compName);

        PropertyInfo tZone = new PropertyInfo();
        tZone.setName("TimeZone");
        tZone.setValue(timeZone);
        Request.addProperty(tZone);

        PropertyInfo notificationId = new PropertyInfo();
        notificationId.setName("PushNotificationId");
        notificationId.setValue(pushNotificationId);
        Request.addProperty(notificationId);

        PropertyInfo deviceFl = new PropertyInfo();
        deviceFl.setName("DeviceFlag");
        deviceFl.setValue(deviceFlag);
        Request.addProperty(deviceFl);

        PropertyInfo ipAdd = new PropertyInfo();
        ipAdd.setName("IPAddress");
        ipAdd.setValue(ipAddress);
        Request.addProperty(ipAdd);


        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(Request);

        HttpTransportSE httpTransport = new HttpTransportSE(serviceUrl, 18000);

        SoapPrimitive response = null;

        try {
            httpTransport.call(SOAP_ACTION, soapEnvelope);

            response = (SoapPrimitive) soapEnvelope.getResponse();

            if (response != null)
                resTxt = response.toString();


        } catch (Exception e) {
        }
        return resTxt;
    }


}
