/*
 * Holds a script reference (src plus optional integrity and crossorigin) keyed by a js-typed
 * ElementIdentifier. asElement renders it as a jsoup script element and resolves placeholders in
 * the src when a request is supplied.
 */
package co.com.zalmeto.sla.apphub.api.html;

import co.com.zalmeto.sla.apphub.api.proxy.AppHubRequest;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;

public class JavaScript implements ElementProvider {

	private ElementIdentifier identifier;

	private String src;

	private String integrity;

	private String crossorigin;

	public JavaScript(ElementIdentifier identifier, String src, String integrity, String crossorigin) {
		// Identifiers of any other type are rejected, so every JavaScript carries a js identifier.
		// A null identifier fails here with a NullPointerException.
		if (identifier.getType() != ElementType.js) {
			throw new IllegalArgumentException("Identifier is not of type: " + ElementType.js);
		}
		this.identifier = identifier;
		this.src = src;
		this.integrity = integrity;
		this.crossorigin = crossorigin;
	}

	public static ElementIdentifier identifier(String name, String version) {
		return new ElementIdentifier(ElementType.js, name, version);
	}

	@Override
	public Element asElement(Document document, AppHubRequest request) {

		// Without a document, a detached element with an empty base URI is built, so the element
		// can be rendered outside a parsed page.
		Element e = document != null ? document.createElement("script") : new Element(Tag.valueOf("script"), "");
		e.attr("identifier", this.identifier.toString());
		// The stored src stays a template that is resolved per request. A null request emits it
		// unchanged.
		e.attr("src", request != null ? request.replacePlaceholders(this.src) : this.src);
		// Null attributes are omitted rather than written with empty values.
		if (this.integrity != null) {
			e.attr("integrity", this.integrity);
		}
		if (this.crossorigin != null) {
			e.attr("crossorigin", this.crossorigin);
		}

		return e;
	}

	@Override
	public ElementIdentifier getIdentifier() {
		return identifier;
	}

	public String getSrc() {
		return src;
	}

	public String getIntegrity() {
		return integrity;
	}

	public String getCrossorigin() {
		return crossorigin;
	}

}
