/*
 * Action typed to produce a Document. It holds the parsed jsoup page plus request, charset and
 * ecosystem values, fixed at construction. Handlers read the page through page() and the rest
 * through getters.
 */
package co.com.zalmeto.sla.apphub.api.proxy.dispatch;

import co.com.zalmeto.sla.apphub.api.proxy.AppHubRequest;
import co.com.zalmeto.sla.commons.dispatch.Action;

import org.jsoup.nodes.Document;

public class AC_FrameworkNG implements Action<Document> {

	private AppHubRequest request;
	private Document page;
	private String charset;
	private String ecosystem;
	
	public AC_FrameworkNG(AppHubRequest request, Document page, String charset, String ecosystem) {
		this.request = request;
		this.page = page;
		this.charset = charset;
		this.ecosystem = ecosystem;
	}

	public AppHubRequest getRequest() {
		return request;
	}
	
	public Document page() {
		return page;
	}
	
	public String getCharset() {
		return charset;
	}
	
	public String getEcosystem() {
		return ecosystem;
	}
	
}
