/*
 * Action naming a captured mock response as source and a servlet response as target.
 * AH_CopyResponseCookies adds every cookie of the source to the target.
 */
package co.com.zalmeto.sla.apphub.api.proxy.dispatch;

import co.com.zalmeto.sla.commons.dispatch.Action;

import javax.servlet.http.HttpServletResponse;

import org.springframework.mock.web.MockHttpServletResponse;

public class AC_CopyResponseCookies implements Action<Void> {

	private MockHttpServletResponse source;
	private HttpServletResponse target;
	
	public AC_CopyResponseCookies(MockHttpServletResponse source, HttpServletResponse target) {
		this.source = source;
		this.target = target;
	}
	
	public MockHttpServletResponse getSource() {
		return source;
	}

	public HttpServletResponse getTarget() {
		return target;
	}
}
