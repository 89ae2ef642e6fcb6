/*
 * Adapts one incoming servlet request to the ProxyTarget view the proxy reads. Most getters pass
 * straight through to the wrapped request, while the target URL and the set of forwarded headers
 * come from the subclass's rewriteTarget and isHeaderAllowed. Each instance takes a process-wide
 * request id when it is constructed, and getRequestInfo uses that id to tag log lines.
 */
package co.com.zalmeto.sla.apphub.api.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.proxy.AbstractJettyProxy;
import org.slf4j.Logger;

/**
 * A proxy target for the client request given to the constructor. Subclasses tell where it goes
 * (rewriteTarget) and which of its headers may be sent on (isHeaderAllowed).
 */
public abstract class HttpServletRequestTarget implements ProxyTarget {

	/**
	 * Shared by every instance of every subclass; incrementAndGet keeps ids unique across threads,
	 * and the first id handed out is 1.
	 */
	private static final AtomicInteger IDS = new AtomicInteger();

	protected final HttpServletRequest request;

	private final int requestId = IDS.incrementAndGet();

	public HttpServletRequestTarget(HttpServletRequest request) {
		this.request = request;
	}

	public abstract Logger log();

	protected abstract String rewriteTarget(HttpServletRequest clientRequest);

	/**
	 * The default lets every header through, but putRequestHeaders still drops hop-by-hop headers
	 * and Host before it asks.
	 */
	protected boolean isHeaderAllowed(String header) {
		return true;
	}

	@Override
	public int getRequestId() {
		return requestId;
	}

	@Override
	public String getMethod() {
		return request.getMethod();
	}

	@Override
	public String getProtocol() {
		return request.getProtocol();
	}

	@Override
	public String getRemoteAddr() {
		return request.getRemoteAddr();
	}

	@Override
	public String getScheme() {
		return request.getScheme();
	}

	@Override
	public String getLocalName() {
		return request.getLocalName();
	}

	@Override
	public String getHost() {
		return request.getHeader("Host");
	}

	@Override
	public long getContentLength() {
		return request.getContentLengthLong();
	}

	@Override
	public String getTargetURL() {
		// rewriteTarget runs on every call and its result is not cached.
		return rewriteTarget(request);
	}

	@Override
	public boolean hasContent() {
		// The content length is -1 when unknown, so a chunked body with no length is caught by the
		// Transfer-Encoding check instead.
		return request.getContentLengthLong() > 0 || request.getHeader("Transfer-Encoding") != null;
	}

	@Override
	public void putRequestHeaders(Request proxyRequest) {
		// Hop headers are matched in lower case because HOP_HEADERS holds lower-case names; every
		// value of a repeated header is sent, one header call per value.
		for (String name : Collections.list(request.getHeaderNames())) {
			// Host is set by the client from the target URL.
			if (AbstractJettyProxy.HOP_HEADERS.contains(name.toLowerCase()) || name.equalsIgnoreCase("host")
			        || !isHeaderAllowed(name)) {
				continue;
			}
			for (String value : Collections.list(request.getHeaders(name))) {
				proxyRequest.header(name, value);
			}
		}
	}

	@Override
	public InputStream getContent() throws IOException {
		return request.getInputStream();
	}

	@Override
	public String getRequestInfo() {
		// For example, request 7 doing GET /a with query x=1 gives "[7] GET /a?x=1"; without a
		// query no "?" is added.
		return "[" + requestId + "] " + request.getMethod() + " " + request.getRequestURI()
		        + (request.getQueryString() != null ? "?" + request.getQueryString() : "");
	}
}
