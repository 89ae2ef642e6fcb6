/*
 * Marks the current thread as serving a guest app while the rest of the filter chain runs. It
 * passes on the request as returned by AppHubRequest.get and the response wrapped in
 * GuestAppResponse.
 */
package co.com.zalmeto.sla.apphub.api.proxy;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class GuestAppWrapperFilter implements Filter {

    public static final ThreadLocal<Boolean> ACTIVE = new ThreadLocal<Boolean>();


    public void init(FilterConfig config) throws ServletException {
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        ACTIVE.set(true);
        try {
            req = AppHubRequest.get(req);
            chain.doFilter(req, new GuestAppResponse((HttpServletResponse)res));
        }
        finally {
            // Cleared in finally, even when the chain throws, so a pooled thread never starts its
            // next request still marked. Readers see null here, not false.
            ACTIVE.set(null);
        }
    }

    public void destroy() {
    }
}
