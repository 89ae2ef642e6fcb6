/*
 * Base for the proxy servlets. It owns one started Jetty HttpClient per instance, adds forwarding
 * headers to an outgoing request, and sends it with a listener the subclass supplies. It then
 * turns upstream headers and failures into the servlet response. Subclasses call sendProxyRequest
 * and drive the on... callbacks from their listener. Headers must be copied before the response is
 * committed, and the error paths write only when nothing has been committed yet.
 */
package org.eclipse.jetty.proxy;

import co.com.zalmeto.sla.apphub.api.proxy.ProxyTarget;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Sends a ProxyTarget on with Jetty's HttpClient and copies the answer onto a servlet response.
 * The route properties set the upstream timeout ("timeout", in milliseconds).
 */
public abstract class AbstractJettyProxy {

    public static final String ROUTE_TIMEOUT = "timeout";

    public static final long DEFAULT_TIMEOUT = 30000;

    /**
     * Headers that belong to one connection: neither sent on nor copied back to the client.
     */
    public static final Set<String> HOP_HEADERS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "connection", "keep-alive", "proxy-authenticate", "proxy-authorization", "proxy-connection", "te",
            "trailer", "transfer-encoding", "upgrade")));

    protected final Logger _log = Log.getLogger(getClass());

    private final Properties route;

    private final HttpClient client;

    public AbstractJettyProxy(final Properties route) throws Exception {
        this.route = route;
        // SslContextFactory.Client gives the client TLS support for https upstreams.
        this.client = new HttpClient(new SslContextFactory.Client());
        // Redirects are not followed, so a 3xx from upstream reaches the client unchanged, with
        // its Location header.
        this.client.setFollowRedirects(false);
        this.client.start();
        // Cleared once started (starting adds gzip): the content is passed on as the upstream
        // sent it, still encoded.
        this.client.getContentDecoderFactories().clear();
    }

    public HttpClient getHttpClient() {
        return client;
    }

    public long getTimeout() {
        // Read on every call; a missing entry gives 30000 ms, and a non-numeric one throws
        // NumberFormatException.
        return Long.parseLong(route.getProperty(ROUTE_TIMEOUT, String.valueOf(DEFAULT_TIMEOUT)));
    }

    protected void addProxyHeaders(ProxyTarget proxytarget, Request proxyRequest) {
        // Via and X-Forwarded-Server both carry the local host name; X-Forwarded-Host repeats the
        // client's Host header, which putRequestHeaders does not copy.
        proxyRequest.header("Via", "http/1.1 " + proxytarget.getLocalName());
        proxyRequest.header("X-Forwarded-For", proxytarget.getRemoteAddr());
        proxyRequest.header("X-Forwarded-Proto", proxytarget.getScheme());
        proxyRequest.header("X-Forwarded-Host", proxytarget.getHost());
        proxyRequest.header("X-Forwarded-Server", proxytarget.getLocalName());
    }

    protected void sendProxyRequest(ProxyTarget proxytarget, HttpServletResponse response, Request proxyRequest) {
        if (_log.isDebugEnabled())
            _log.debug("{} proxying to upstream: {}", proxytarget.getRequestId(), proxytarget.getRequestInfo());
        // send returns at once; the outcome arrives on the listener, which is where the on...
        // methods are called from.
        proxyRequest.send(newProxyResponseListener(proxytarget, response));
    }

    protected abstract Response.Listener newProxyResponseListener(ProxyTarget proxytarget, HttpServletResponse response);

    protected void onServerResponseHeaders(ProxyTarget proxytarget, HttpServletResponse response, Response serverResponse) {
        for (HttpField field : serverResponse.getHeaders()) {
            // Fields without a name are skipped, and hop headers are matched in lower case against
            // HOP_HEADERS.
            if (field.getName() == null || HOP_HEADERS.contains(field.getName().toLowerCase()))
                continue;
            response.addHeader(field.getName(), field.getValue());
        }
    }

    protected void onProxyResponseSuccess(ProxyTarget proxytarget, HttpServletResponse response, Response serverResponse) {
        if (_log.isDebugEnabled())
            _log.debug("{} proxying successful", proxytarget.getRequestId());
    }

    protected void onProxyResponseFailure(ProxyTarget proxytarget, HttpServletResponse response, Response serverResponse, Throwable failure) {
        _log.warn(proxytarget.getRequestId() + " proxying failed: " + failure);
        // A TimeoutException maps to 504 and any other failure to 502; once the response is
        // committed nothing more can be sent, so only the warning remains.
        if (!response.isCommitted())
            sendProxyResponseError(response, failure instanceof TimeoutException ? HttpServletResponse.SC_GATEWAY_TIMEOUT : HttpServletResponse.SC_BAD_GATEWAY);
    }

    protected void onClientRequestFailure(ProxyTarget proxytarget, Request proxyRequest, HttpServletResponse response, Throwable failure) {
        _log.warn(proxytarget.getRequestId() + " client request failed: " + failure);
        // Aborting with the same failure ends the upstream exchange as well, before a 500 is sent
        // if that is still possible.
        proxyRequest.abort(failure);
        if (!response.isCommitted())
            sendProxyResponseError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }

    protected void onProxyRewriteFailed(ProxyTarget proxytarget, HttpServletResponse response) {
        sendProxyResponseError(response, HttpServletResponse.SC_FORBIDDEN);
    }

    protected void sendProxyResponseError(HttpServletResponse response, int status) {
        try {
            // resetBuffer drops any body already buffered; on a committed response it throws, and
            // the catch swallows that.
            response.resetBuffer();
            response.sendError(status);
        } catch (Exception e) {
            _log.ignore(e);
        }
    }
}
