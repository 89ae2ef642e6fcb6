/*
 * Servlet filter that sets a ThreadLocal flag to true while the rest of the chain runs. It passes
 * the request on after converting it through AppHubRequest.get.
 */
package co.com.zalmeto.sla.apphub.api.proxy;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class AppHubWrapperFilter implements Filter {

	public static final ThreadLocal<Boolean> ACTIVE = new ThreadLocal<>();

	@Override
	public void init(FilterConfig cfg) throws ServletException {

	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
	        throws IOException, ServletException {

		ACTIVE.set(true);
		try {
			req = AppHubRequest.get(req);
			chain.doFilter(req, res);
		} finally {
			// Clearing happens in finally, so the flag is reset even when the chain throws and a
			// pooled thread does not keep it set for a later request.
			ACTIVE.set(null);
		}

	}

	@Override
	public void destroy() {

	}
}
