/*
 * Action carrying a ContentfulTarget and the response that AH_ContentfulProxy fills and returns.
 * With only a target, a fresh MockHttpServletResponse holds the reply in memory, which is the
 * source type the AC_Copy* actions take.
 */
package co.com.zalmeto.sla.apphub.api.proxy.dispatch;

import co.com.zalmeto.sla.apphub.api.proxy.contentful.ContentfulTarget;
import co.com.zalmeto.sla.commons.dispatch.Action;

import javax.servlet.http.HttpServletResponse;

import org.springframework.mock.web.MockHttpServletResponse;

public class AC_ContentfulProxy implements Action<HttpServletResponse> {

	private ContentfulTarget target;
	private HttpServletResponse response;
	
	public AC_ContentfulProxy(ContentfulTarget target) {
		this(target, new MockHttpServletResponse());
	}
	
	public AC_ContentfulProxy(ContentfulTarget target, HttpServletResponse response) {
		this.target = target;
		this.response = response;
	}
	
	public ContentfulTarget getTarget() {
		return target;
	}

	public HttpServletResponse getResponse() {
		return response;
	}
}
