/*
 * Action holding a single jsoup page for a handler that returns a Document.
 */
package co.com.zalmeto.sla.apphub.api.proxy.dispatch;

import co.com.zalmeto.sla.commons.dispatch.Action;

import org.jsoup.nodes.Document;

public class AC_NormalizeFramework implements Action<Document> {

	private Document page;
	
	public AC_NormalizeFramework(Document page) {
		this.page = page;
	}
	
	public Document page() {
		return page;
	}
	
	
}
