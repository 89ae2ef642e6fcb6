/*
 * Contract for items that render as jsoup elements, each identified by an ElementIdentifier, with
 * placeholder resolution depending on the request.
 */
package co.com.zalmeto.sla.apphub.api.html;

import co.com.zalmeto.sla.apphub.api.proxy.AppHubRequest;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public interface ElementProvider {

	public ElementIdentifier getIdentifier();

	public Element asElement(Document document, AppHubRequest request);

}
