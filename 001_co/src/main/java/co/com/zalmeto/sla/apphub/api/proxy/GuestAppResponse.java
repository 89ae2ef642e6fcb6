/*
 * Response wrapper that rewrites redirect locations. sendRedirect resolves placeholders through
 * the AppHubRequest stored as an attribute of the request bound to the current thread. In PROXY
 * connection mode it also cuts absolute URLs down to path, query and fragment, then prefixes the
 * x-forwarded host, using https when routing for the environment asks for it.
 */
package co.com.zalmeto.sla.apphub.api.proxy;

import co.com.zalmeto.sla.apphub.api.GuestApplication;

import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class GuestAppResponse extends HttpServletResponseWrapper {

	// Logger

	private static final Logger log = LoggerFactory.getLogger(GuestAppResponse.class);

	// Fields

	protected static final DecimalFormat FORMAT = new DecimalFormat("000");

	// Constructor

	protected GuestAppResponse(HttpServletResponse response) {
		super(response);

		// Wrapping a GuestAppResponse again is rejected, so the redirect rewriting cannot be
		// applied twice through nested wrappers.
		if (response instanceof GuestAppResponse) {
			throw new IllegalArgumentException("Already a ProxyHttpServletResponse");
		}
	}

	// Instance helpers

	public void destroy() {

	}

	@Override
	public void sendRedirect(String location) throws IOException {

		log.debug("[SEND-REDIRECT] Location: {}", location);

		// Requires a request bound to RequestContextHolder on this thread and an AppHubRequest
		// stored under AppHubRequest.INSTANCE.
		ServletRequestAttributes sra = (ServletRequestAttributes) RequestContextHolder
		        .getRequestAttributes();

		AppHubRequest req = (AppHubRequest) sra.getRequest()
		        .getAttribute(AppHubRequest.INSTANCE);

		location = req.replacePlaceholders(location);

		/*
		 * Fix proxy & x-forwarded host & port
		 */

		if (req.getConnectionMode() == ProxyRequest.ConnectionMode.PROXY) {

			GuestApplication app = req.ctx().getBean(GuestApplication.class);
			// The environment name comes from the same placeholder mechanism and picks the access
			// scheme from the routing.
			String environment = req.replacePlaceholders("%p{environment}");

			boolean https = app.getRouting().isHttpsForAccess(environment);

			String xforwardedport = req.getHeader("x-forwarded-port");
			// An absent port header defaults to "80".
			xforwardedport = (xforwardedport == null ? "80" : xforwardedport).trim();

			String xforwardedhost = req.getHeader("x-forwarded-host");

			log.debug("[SEND-REDIRECT] x-forwarded: host={}, port={}", xforwardedhost,
			        xforwardedport);
			log.debug("[SEND-REDIRECT] routing: environment={}, https={}", environment, https);

			if (location != null) {

				/*
				 * Full url: get path, query and fragment
				 */

				if (location.toLowerCase().matches("(http|https)://.*")) {
					URL url = new URL(location);
					location = url.getFile() + (url.getRef() != null ? "#" + url.getRef() : "");
				}

				/*
				 * Handle forwarded host and/or port
				 */

				if (location.startsWith("/")) {
					location = (xforwardedhost != null ? (https ? "https:" : "") + "//" + xforwardedhost
					        : "") + location;
					location = req.replacePlaceholders(location);
				}

			}

		}

		log.debug("[SEND-REDIRECT] Fixed - Location: {}", location);

		// Outside PROXY mode, only placeholder replacement has been applied to the location.
		super.sendRedirect(location);

		log.debug("[SEND-REDIRECT] Check - Location: {}",
		        super.getHeader("Location"));

	}

}
