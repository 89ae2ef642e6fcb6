/*
 * Proxy target that builds the upstream URL for a client request. rewriteTarget finds the Endpoint
 * through the AC_Endpoint dispatcher action, appends the endpoint path to the application URL and
 * re-encodes the query string in the application's character encoding. Every outgoing request also
 * gets a Connection-Mode header set to PROXY.
 */
package co.com.zalmeto.sla.apphub.api.proxy;

import co.com.zalmeto.sla.apphub.api.Application;
import co.com.zalmeto.sla.apphub.api.Endpoint;
import co.com.zalmeto.sla.apphub.api.proxy.dispatch.AC_Endpoint;
import co.com.zalmeto.sla.commons.dispatch.ActionDispatcher;

import java.nio.charset.Charset;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.net.URLCodec;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.eclipse.jetty.client.api.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class GuestAppTarget extends HttpServletRequestTarget {

	// Logger

	private static final Logger log = LoggerFactory.getLogger(GuestAppTarget.class);

	// Constructors

	public GuestAppTarget(HttpServletRequest request) {
		super(request);
	}

	// Abstract implementation

	@Override
	public Logger log() {
		return log;
	}

	@Override
	public void putRequestHeaders(Request request) {
		super.putRequestHeaders(request);
		// Added after the inherited headers from super.putRequestHeaders.
		request.header("Connection-Mode", ProxyRequest.ConnectionMode.PROXY.name());
	}

	@Override
	protected String rewriteTarget(HttpServletRequest clientRequest) {
		try {

			// The Spring context is looked up from the servlet context of the request field, not
			// of clientRequest. getRequiredWebApplicationContext throws IllegalStateException when
			// no root web context is registered.
			ApplicationContext ctx = WebApplicationContextUtils
			        .getRequiredWebApplicationContext(request.getServletContext());
			Application app = ctx.getBean(Application.class);
			ActionDispatcher dispatcher = ctx.getBean(ActionDispatcher.class);

			Endpoint endpoint = dispatcher
			        .execute(new AC_Endpoint(AppHubRequest.get(clientRequest)));

			String uri = endpoint.getAppInfo().getUrl().toString() + endpoint.getPath();

			if (clientRequest.getQueryString() != null) {

				URLCodec codec = new URLCodec(app.getCharacterEncoding());
				StringBuilder query = new StringBuilder();

				// Pairs are decoded with the application charset and then re-encoded. For example,
				// q=a%20b&flag becomes q=a+b&flag, since URLCodec writes a space as '+' and a pair
				// without a value keeps no '='.
				List<NameValuePair> params = URLEncodedUtils.parse(clientRequest.getQueryString(),
				        Charset.forName(app.getCharacterEncoding()));

				for (NameValuePair param : params) {
					if (query.length() != 0) {
						query.append("&");
					}
					query.append(codec.encode(param.getName())).append(param.getValue() != null ? "=" + codec.encode(param.getValue()) : "");
				}

				// An empty query string parses to no pairs, so no '?' is appended.
				if (query.length() > 0) {
					uri += "?" + query.toString();
				}
			}

			log.debug("URL rewrite from '{}' to '{}'", clientRequest.getRequestURI()
			        + (clientRequest.getQueryString() != null
			                ? "?" + clientRequest.getQueryString() : ""),
			        uri);

			return uri;

		} catch (Exception e) {
			// Any failure, including an unknown charset name, is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

}
