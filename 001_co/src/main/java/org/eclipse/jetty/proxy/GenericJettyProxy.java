/*
 * Forwards an inbound request, described by a ProxyTarget, to an upstream URL with Jetty's HTTP
 * client and streams the upstream response back into a servlet response, blocking the caller until
 * the exchange ends. service builds the outgoing request from the target, attaches a body provider
 * when the target has content, sends it, then waits on the target's monitor. The response listener
 * copies the status, headers and body bytes to the servlet response. On completion it calls the
 * success or failure hook, and both hooks add the target to the shared completed set and notify
 * the waiting thread.
 */
package org.eclipse.jetty.proxy;

import co.com.zalmeto.sla.apphub.api.proxy.ProxyTarget;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.api.ContentProvider;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.client.util.InputStreamContentProvider;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relies on inherited members for the client, timeout, proxy headers and the actual send.
 */
public class GenericJettyProxy extends AbstractJettyProxy {

    /**
     * The inbound API request route set and initial settings
     * @param route the configured route for this API
     * @throws Exception If any error occurs.
     */
    public GenericJettyProxy(final Properties route) throws Exception {
        super(route);
    }

	protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * The targets whose response has completed and whose service call has not seen it yet.
     */
    private final Set<ProxyTarget> completed = ConcurrentHashMap.newKeySet();
	
    // Sends the proxy request and blocks the calling thread until the response has completed.
    public void service(ProxyTarget proxytarget, HttpServletResponse response) throws ServletException, IOException {
		// Used only to tag debug log lines for this exchange.
		int requestId = proxytarget.getRequestId();
		String rewrittenTarget = proxytarget.getTargetURL();
		
        // With no rewritten URL nothing is sent, so there is no completion to wait for and the
        // method returns after onProxyRewriteFailed.
        if (rewrittenTarget == null) {
            onProxyRewriteFailed(proxytarget,response);
            return;
        }
        Request proxyRequest = getHttpClient().newRequest(rewrittenTarget)
                .method(proxytarget.getMethod())
                .version(HttpVersion.fromString(proxytarget.getProtocol()));
        // Inbound headers are copied first and the proxy headers are applied after them.
        proxytarget.putRequestHeaders(proxyRequest);

        addProxyHeaders(proxytarget, proxyRequest);

        // The timeout is read in milliseconds and covers the whole exchange with the upstream.
        proxyRequest.timeout(getTimeout(), TimeUnit.MILLISECONDS);
        // Targets without content are sent with no body provider.
        if (proxytarget.hasContent()) {
            proxyRequest.content(proxyRequestContent(proxytarget, response, proxyRequest));
        }
        // The request is sent while this thread holds the target's monitor. The completion
        // callbacks take the same monitor to mark the target completed and notify; they may run on
        // this thread while it sends, so it waits only until it sees the mark.
        synchronized(proxytarget) {
	        // Completion can arrive before the wait starts; the entry in the completed set records
	        // it, so the loop below exits without waiting.
	        sendProxyRequest(proxytarget, response, proxyRequest);
	        if ( _log.isDebugEnabled() ) 
	    		_log.debug("{} waiting for proxy request completion", requestId);
	        // remove both tests for and clears the mark, so a wakeup without the mark loops back
	        // to wait and the set does not keep the target afterwards.
	        try {
				// Releases the monitor and blocks until onProxyResponseSuccess or
				// onProxyResponseFailure has marked the target completed.
				while (!completed.remove(proxytarget))
					proxytarget.wait();
			} catch (InterruptedException e) {
				// An interrupt ends the wait early and the method goes on to return.
				if ( _log.isDebugEnabled() ) 
					_log.debug("{} proxy request interrupted!", requestId);
			}
        }
        if ( _log.isDebugEnabled() ) 
    		_log.debug("{} proxy request completed", requestId);

    }
    
    /**
     * Subclass hook for the request body; by default it streams the target's content stream.
     */
    protected ContentProvider proxyRequestContent(ProxyTarget proxytarget, HttpServletResponse response, Request proxyRequest) throws IOException {
        return new ProxyInputStreamContentProvider(proxytarget,response, proxyRequest, proxytarget.getContent());
    }

    @Override
    protected Response.Listener newProxyResponseListener(ProxyTarget proxytarget, HttpServletResponse response) {
        return new ProxyResponseListener(proxytarget, response);
    }

    /**
     * Each chunk goes straight to the servlet output stream; any throwable, such as an IOException
     * from a closed client connection, is passed to callback.failed instead of being thrown.
     */
    protected void onResponseContent(ProxyTarget proxytarget, HttpServletResponse response, Response proxyResponse, byte[] buffer, int offset, int length, Callback callback) {
        try {
        	if ( _log.isDebugEnabled() )
        		_log.debug("{} proxying content to downstream: {} bytes", proxytarget.getRequestId(), length);
            response.getOutputStream().write(buffer, offset, length);
            callback.succeeded();
        } catch (Throwable x) {
            callback.failed(x);
        }
    }
    
    /**
     * Holds the target and servlet response for one exchange so that the client's callbacks can
     * reach them.
     */
    protected class ProxyResponseListener extends Response.Listener.Adapter {
        private final HttpServletResponse response;
        private final ProxyTarget proxytarget;
        
        protected ProxyResponseListener(ProxyTarget proxytarget, HttpServletResponse response) {
        	this.proxytarget = proxytarget;
            this.response = response;
        }

        public void onBegin(Response proxyResponse) {
            // The status is set before headers and body, because writing content commits the
            // servlet response.
            response.setStatus(proxyResponse.getStatus());
        }

        public void onHeaders(Response proxyResponse) {
            onServerResponseHeaders(proxytarget, response, proxyResponse);
        }

        /**
         * Heap buffers are used in place and direct buffers are copied. For example, a heap buffer
         * with arrayOffset 16, position 4 and 10 bytes remaining gives offset 20 and length 10.
         */
        public void onContent(Response proxyResponse, ByteBuffer content, Callback callback) {
            byte[] buffer;
            int offset;
            int length = content.remaining();
            if (content.hasArray()) {
                buffer = content.array();
                offset = content.arrayOffset() + content.position();
            } else {
                buffer = new byte[length];
                content.get(buffer);
                offset = 0;
            }
            onResponseContent(proxytarget, response, proxyResponse, buffer, offset, length, new Callback() {

                @Override
                public void succeeded() {
                    callback.succeeded();
                }

                @Override
                public void failed(Throwable x) {
                    // A failed write fails the client callback and then aborts the upstream
                    // response with the same cause.
                    callback.failed(x);
                    proxyResponse.abort(x);
                }

            });
        }

        /**
         * Exactly one hook runs per exchange, so each completed exchange adds one mark for service
         * to consume.
         */
        public void onComplete(Result result) {
            if (result.isSucceeded())
                onProxyResponseSuccess(proxytarget, response, result.getResponse());
            else
                onProxyResponseFailure(proxytarget, response, result.getResponse(), result.getFailure());
            if ( _log.isDebugEnabled() )
        		_log.debug("{} proxying complete", proxytarget.getRequestId());
        }
    }
    
    /**
     * This override and the failure override both mark the target completed and notify under the
     * target's monitor; without that, service would stay blocked in wait.
     */
    @Override
    protected void onProxyResponseSuccess(ProxyTarget proxytarget, HttpServletResponse proxyResponse, Response serverResponse) {
    	// The base hook runs before the mark is set, so the waiting thread resumes only after the
    	// base class has finished with the response.
    	super.onProxyResponseSuccess(proxytarget, proxyResponse, serverResponse);
    	synchronized(proxytarget) {
    		completed.add(proxytarget);
    		proxytarget.notify();
    	}
    }
    
    @Override
    protected void onProxyResponseFailure(ProxyTarget proxytarget, HttpServletResponse proxyResponse, Response serverResponse, Throwable failure) {
    	// Mirrors the success hook so that a failed exchange also releases the waiting service
    	// call.
    	super.onProxyResponseFailure(proxytarget, proxyResponse, serverResponse, failure);
    	synchronized(proxytarget) {
    		completed.add(proxytarget);
    		proxytarget.notify();
    	}
    }

    /**
     * Streams the request body from the target's InputStream and reports the length the target
     * declares.
     */
    protected class ProxyInputStreamContentProvider extends InputStreamContentProvider
    {
        private final HttpServletResponse response;
        private final Request proxyRequest;
        private final ProxyTarget proxytarget;

        protected ProxyInputStreamContentProvider(ProxyTarget proxytarget, HttpServletResponse response, Request proxyRequest, InputStream input)
        {
            super(input);
            this.proxytarget = proxytarget;
            this.response = response;
            this.proxyRequest = proxyRequest;
        }

        /**
         * The declared length comes from the target and should match the bytes the stream yields;
         * Jetty treats -1 as unknown.
         */
        public long getLength() {
            return proxytarget.getContentLength();
        }

        @Override
        protected ByteBuffer onRead(byte[] buffer, int offset, int length) {
        	if ( _log.isDebugEnabled() )
        		_log.debug("{} proxying content to upstream: {} bytes", proxytarget.getRequestId(), length);
        	
            return onRequestContent(proxytarget, proxyRequest, buffer, offset, length);
        }

        /**
         * Subclass hook for changing outgoing body chunks; by default it returns the chunk the
         * base provider would.
         */
        protected ByteBuffer onRequestContent(ProxyTarget proxytarget, Request proxyRequest, byte[] buffer, int offset, int length) {
            return super.onRead(buffer, offset, length);
        }

        /**
         * A read error on the inbound body is reported through onClientRequestFailure, together
         * with the outgoing request and the servlet response.
         */
        protected void onReadFailure(Throwable failure) {
            onClientRequestFailure(proxytarget, proxyRequest, response, failure);
        }

    }
}
