/*
 * Action pairing a jsoup page with a JavaScript and the request, for a handler that answers a
 * Boolean. The page and the script are read through page() and js(), and the request through
 * getRequest().
 */
package co.com.zalmeto.sla.apphub.api.proxy.dispatch;

import co.com.zalmeto.sla.apphub.api.html.JavaScript;
import co.com.zalmeto.sla.apphub.api.proxy.AppHubRequest;
import co.com.zalmeto.sla.commons.dispatch.Action;

import org.jsoup.nodes.Document;

public class AC_HeadJavaScript implements Action<Boolean> {

	private Document page;
	private JavaScript js;
	private AppHubRequest request;
	
	public AC_HeadJavaScript(Document page, JavaScript js, AppHubRequest request) {
		this.page = page;
		this.js = js;
		this.request = request;
	}
	
	public Document page() {
		return page;
	}
	
	public JavaScript js() {
		return js;
	}
	
	public AppHubRequest getRequest() {
		return request;
	}
	
}
