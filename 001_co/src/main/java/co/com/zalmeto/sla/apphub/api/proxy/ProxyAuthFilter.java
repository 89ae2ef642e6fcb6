/*
 * Records per thread, from request headers, whether a request came through the proxy and whether
 * it asked for the framework, and echoes the first flag in an AppHub response header. doFilter
 * sets both thread-local flags before the chain runs, and requestDestroyed clears them. The class
 * must therefore also be registered as a request listener, or the flags outlast the request on a
 * pooled thread.
 */
package co.com.zalmeto.sla.apphub.api.proxy;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyAuthFilter implements Filter, ServletRequestListener {

    private static final Logger log = LoggerFactory.getLogger(ProxyAuthFilter.class);


    public static final ThreadLocal<Boolean> PROXY = new ThreadLocal<Boolean>();
    public static final ThreadLocal<Boolean> APPHUB_FRAMEWORK = new ThreadLocal<Boolean>();

    public void init(FilterConfig config) throws ServletException {
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpreq = (HttpServletRequest)req;
        String auth = httpreq.getHeader("AppHub-Auth");
        // Presence alone counts: any value, even an empty one, gives true.
        PROXY.set(auth != null);

        String framework = httpreq.getHeader("AppHub-Framework");
        // parseBoolean gives true only for "true" in any letter case, so "yes" or "1" give false.
        APPHUB_FRAMEWORK.set(framework != null && Boolean.parseBoolean(framework));

        HttpServletResponse httpres = (HttpServletResponse)res;
        // Set before the chain runs, so it is in place before the response can be committed; the
        // value is the text "true" or "false".
        httpres.setHeader("AppHub", "" + PROXY.get());

        chain.doFilter(req, res);
    }

    public void requestInitialized(ServletRequestEvent event) {
    }

    public void requestDestroyed(ServletRequestEvent event) {
        PROXY.set(null);
        APPHUB_FRAMEWORK.set(null);
    }

    public void destroy() {
    }
}
