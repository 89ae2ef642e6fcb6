/*
 * Action pairing a jsoup page with a Css and the request, for a handler that answers a Boolean.
 * The page and the Css are read through page() and css(), and the request through getRequest().
 */
package co.com.zalmeto.sla.apphub.api.proxy.dispatch;

import co.com.zalmeto.sla.apphub.api.html.Css;
import co.com.zalmeto.sla.apphub.api.proxy.AppHubRequest;
import co.com.zalmeto.sla.commons.dispatch.Action;

import org.jsoup.nodes.Document;

public class AC_HeadCss implements Action<Boolean> {

	private Document page;
	private Css css;
	private AppHubRequest request;
	
	public AC_HeadCss(Document page, Css css, AppHubRequest request) {
		this.page = page;
		this.css = css;
		this.request = request;
	}
	
	public Document page() {
		return page;
	}
	
	public Css css() {
		return css;
	}
	
	public AppHubRequest getRequest() {
		return request;
	}
	
}
