/*
 * Action naming a captured mock response, a servlet response and the header names to leave out.
 * AH_CopyResponseHeaders copies every other header.
 */
package co.com.zalmeto.sla.apphub.api.proxy.dispatch;

import co.com.zalmeto.sla.commons.dispatch.Action;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.mock.web.MockHttpServletResponse;

public class AC_CopyResponseHeaders implements Action<Void> {

	private MockHttpServletResponse source;
	private HttpServletResponse target;
	private List<String> exclude;
	
	public AC_CopyResponseHeaders(MockHttpServletResponse source, HttpServletResponse target, String... exclude) {
		this.source = source;
		this.target = target;
		
		// Names are lowercased here, and the handler lowercases each source header name, so
		// 'Content-Length' and 'content-length' exclude the same header.
		this.exclude = new ArrayList<>();
		for ( String name : exclude )
			this.exclude.add(name.toLowerCase());
	}
	
	public MockHttpServletResponse getSource() {
		return source;
	}

	public HttpServletResponse getTarget() {
		return target;
	}
	
	public List<String> getExclude() {
		return exclude;
	}
	
}
