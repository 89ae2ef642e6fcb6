/*
 * Servlet filter that gives every request a session and sends out its id. It creates the session
 * if absent, then adds a JSESSIONID cookie with that id to both the AppHubRequest for this request
 * and the response before continuing the chain.
 */
package co.com.zalmeto.sla.apphub.api.session;

import co.com.zalmeto.sla.apphub.api.proxy.AppHubRequest;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionEnforcer implements Filter {

	private static final Logger log = LoggerFactory.getLogger(SessionEnforcer.class);

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpSession ssn = ((HttpServletRequest) req).getSession(true);
		Cookie cookie = new Cookie("JSESSIONID", ssn.getId());
		// Path "/" makes the browser send the cookie for every path on the host.
		cookie.setPath("/");
		AppHubRequest.get(req).addCookie(cookie);
		((HttpServletResponse) res).addCookie(cookie);
		log.debug("Using session with id {}", ssn.getId());
		chain.doFilter(req, res);
	}

	@Override
	public void init(FilterConfig cfg) throws ServletException {
	}

}
