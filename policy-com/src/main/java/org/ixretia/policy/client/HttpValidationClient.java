/*
 * Sends one validation request per call. It builds a URL-encoded form, posts it with the caller's
 * credentials and parses the XML reply into a ValidationRecord. Failures become a
 * ValidationClientException, or an IllegalStateException for UTF-8 or datatype factory problems.
 * The only state is the endpoint URI fixed at construction.
 */
package org.ixretia.policy.client;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.hp.ixretia.http.CredentialsException;
import org.hp.ixretia.http.CredentialsList;
import org.hp.ixretia.http.HTTPClient;
import org.hp.ixretia.http.HTTPException;
import org.ixretia.policy.localization.L10n;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLException;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Client of the server's remote validation endpoint over HTTP: posts the form fields <code>source</code>,
 * <code>policy</code> (repeated) and <code>priority</code> to the server URI with the credentials given for it,
 * and reads the record that the server answers:
 * <pre>
 * &lt;validationRecord id=".." uuid=".." viewURI=".." startTime="xsd:dateTime"/&gt;
 * </pre>
 * A refusal comes as an HTTP error whose body is the server's message.
 */
class HttpValidationClient extends ValidationClient {

    private final String serverURI;

    HttpValidationClient(String serverURI) {
        this.serverURI = serverURI;
    }

    public ValidationRecord validate(String sourceURI, String[] policyURIs, CredentialsList credentials, int priority)
        throws ValidationClientException, CredentialsException {
        HttpMethod method = null;
        try {
            // Priority comes first so every later field can be joined with '&'. A null source is
            // left out, and an empty policy array sends no policy field. Each URI is encoded as
            // UTF-8, so a b?c=1 becomes a+b%3Fc%3D1.
            StringBuilder form = new StringBuilder("priority=").append(priority);
            if (sourceURI != null) {
                form.append("&source=").append(URLEncoder.encode(sourceURI, "UTF-8"));
            }
            for (String policyURI : policyURIs) {
                form.append("&policy=").append(URLEncoder.encode(policyURI, "UTF-8"));
            }
            method = HTTPClient.doPost(serverURI, credentials,
                new StringRequestEntity(form.toString(), "application/x-www-form-urlencoded", "UTF-8"), null, null, null);
            // The reply's document element is the record. An id that is not a long, or a startTime
            // that is not an xsd:dateTime, raises an unchecked exception that reaches the caller.
            Element record = DOMHelper.parse(new InputSource(method.getResponseBodyAsStream()), null);
            return new ValidationRecord(Long.parseLong(record.getAttribute("id")), record.getAttribute("uuid"),
                record.getAttribute("viewURI"), DatatypeFactory.newInstance()
                    .newXMLGregorianCalendar(record.getAttribute("startTime")).toGregorianCalendar().getTime());
        } catch (HTTPException e) {
            String message;
            try {
                // An HTTP error counts as a refusal: its body, decoded as UTF-8 and trimmed,
                // becomes the message argument. Java always supports UTF-8.
                message = new String(e.getResponseAsArray(), "UTF-8").trim();
            } catch (UnsupportedEncodingException x) {
                throw new IllegalStateException(x);
            }
            throw new ValidationClientException(new L10n("validation.client.refused").arg(message), e);
        } catch (URISyntaxException e) {
            // Malformed server URIs, I/O failures and parse failures share one message built from
            // the endpoint URI and the cause's text.
            throw new ValidationClientException(new L10n("validation.client.failed").arg(serverURI).arg(e.getMessage()), e);
        } catch (IOException e) {
            throw new ValidationClientException(new L10n("validation.client.failed").arg(serverURI).arg(e.getMessage()), e);
        } catch (XMLException e) {
            throw new ValidationClientException(new L10n("validation.client.failed").arg(serverURI).arg(e.getMessage()), e);
        } catch (DatatypeConfigurationException e) {
            throw new IllegalStateException(e);
        } finally {
            // The method stays null when doPost itself fails, so only an obtained method has its
            // connection released.
            if (method != null) {
                method.releaseConnection();
            }
        }
    }
}
