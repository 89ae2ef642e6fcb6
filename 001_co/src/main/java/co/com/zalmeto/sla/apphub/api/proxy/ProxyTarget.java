/*
 * Describes one outgoing proxied request: its id and client details, the target URL, an optional
 * body stream with its length, and the copying of its headers onto a Jetty client Request.
 */
package co.com.zalmeto.sla.apphub.api.proxy;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jetty.client.api.Request;

public interface ProxyTarget {

    int getRequestId();

    String getMethod();
    String getProtocol();

    String getRemoteAddr();
    String getScheme();
    String getLocalName();
    String getHost();

    long getContentLength();



    String getTargetURL();

    boolean hasContent();
    void putRequestHeaders(Request request);
    InputStream getContent() throws IOException;
    String getRequestInfo();
}
