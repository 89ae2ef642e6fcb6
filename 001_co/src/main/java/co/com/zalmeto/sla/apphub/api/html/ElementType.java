/*
 * Element kinds whose scheme strings double as identifier URI schemes. parse relies on an exact
 * constant-name match.
 */
package co.com.zalmeto.sla.apphub.api.html;

public enum ElementType {

	js("js"), css("css");

	private String scheme;

	ElementType(String scheme) {
		this.scheme = scheme;
	}

	public String scheme() {
		return scheme;
	}

	public static ElementType parse(String scheme) {
		return valueOf(scheme);
	}

}
