package co.com.zalmeto.sla.apphub.api.html;

import java.net.URI;

import org.springframework.util.StringUtils;

/**
 * JS or CSS element identifier as:<br>
 * <code>js|css://name/version</code>.
 *
 */
public class ElementIdentifier {

	private ElementType type;

	private String name;

	private String version;

	public ElementIdentifier(URI uri) {
		this.type = ElementType.parse(uri.getScheme());
		this.name = uri.getHost();
		this.version = StringUtils.trimLeadingCharacter(uri.getPath(), '/');
	}

	public ElementIdentifier(ElementType type, String name, String version) {
		this.type = type;
		this.name = name;
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public ElementType getType() {
		return type;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public String toString() {
		return getURI(true);
	}

	public String getURI(boolean fullyQualified) {
		return type.scheme() + "://" + name + "/" + (fullyQualified ? (version != null ? version : "") : "");
	}

}
