/*
 * Holds a stylesheet reference (href plus optional integrity and crossorigin) keyed by a css-typed
 * ElementIdentifier. asElement renders it as a jsoup link element and resolves placeholders in the
 * href when a request is supplied.
 */
package co.com.zalmeto.sla.apphub.api.html;

import co.com.zalmeto.sla.apphub.api.proxy.AppHubRequest;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;

public class Css implements ElementProvider {

	private ElementIdentifier identifier;

	private String href;

	private String integrity;

	private String crossorigin;

	public Css(ElementIdentifier identifier, String href, String integrity, String crossorigin) {
		// Identifiers of any other type are rejected, so every Css carries a css identifier. A
		// null identifier fails here with a NullPointerException.
		if (identifier.getType() != ElementType.css) {
			throw new IllegalArgumentException("Identifier is not of type: " + ElementType.css);
		}
		this.identifier = identifier;
		this.href = href;
		this.integrity = integrity;
		this.crossorigin = crossorigin;
	}

	public static ElementIdentifier identifier(String name, String version) {
		return new ElementIdentifier(ElementType.css, name, version);
	}

	@Override
	public Element asElement(Document document, AppHubRequest request) {

		// Without a document, a detached element with an empty base URI is built, so callers can
		// render outside a parsed page.
		Element e = document != null ? document.createElement("link") : new Element(Tag.valueOf("link"), "");
		e.attr("identifier", this.identifier.toString());
		e.attr("rel", "stylesheet");
		// Placeholders are resolved per request, so the stored href stays a template. With a null
		// request the raw template is emitted.
		e.attr("href", request != null ? request.replacePlaceholders(this.href) : this.href);
		// Null attributes are left out rather than written with empty values.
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

	public String getHref() {
		return href;
	}

	public String getIntegrity() {
		return integrity;
	}

	public String getCrossorigin() {
		return crossorigin;
	}

}
