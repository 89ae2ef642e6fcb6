/*
 * Feeds Spring Security's pre-authentication with the user held in the current SessionBean. On
 * each request, both the principal and the authentication details are read from the SessionBean
 * bean in the web application context, so a user must already be stored there with setUser. The
 * principal is that user's username and the details are the whole AppHubUser.
 */
package co.com.zalmeto.sla.apphub.api.proxy.security;

import co.com.zalmeto.sla.apphub.api.session.SessionBean;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.ApplicationContext;
import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class PreAuthenticatedProcessingFilter extends AbstractPreAuthenticatedProcessingFilter {

	public PreAuthenticatedProcessingFilter(AuthenticationManager authenticationManager) {
		setAuthenticationDetailsSource(new AuthenticationDetailsSourceImpl());
		setAuthenticationManager(authenticationManager);
	}

	@Override
	protected Object getPreAuthenticatedPrincipal(HttpServletRequest req) {
		ApplicationContext ctx = WebApplicationContextUtils.getRequiredWebApplicationContext(req.getServletContext());
		SessionBean ssn = ctx.getBean(SessionBean.class);
		if (ssn.getUser() == null) {
			// With a null principal the base filter makes no authentication attempt for this
			// request.
			return null;
		}
		return ssn.getUser().getUsername();
	}

	@Override
	protected Object getPreAuthenticatedCredentials(HttpServletRequest request) {
		// A constant, since identity comes only from the session's username.
		return "N/A";
	}

	public static class AuthenticationDetailsSourceImpl implements AuthenticationDetailsSource<HttpServletRequest, UserDetails> {

		@Override
		public UserDetails buildDetails(HttpServletRequest req) {
			ApplicationContext ctx = WebApplicationContextUtils.getRequiredWebApplicationContext(req.getServletContext());
			SessionBean ssn = ctx.getBean(SessionBean.class);
			return ssn.getUser();
		}

	}
}
