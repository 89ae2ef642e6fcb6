/*
 * Spring PropertyPlaceholderHelper that also stores the placeholder prefix and suffix it was built
 * with and exposes them through getters, so code holding the helper can read its delimiters.
 */
package co.com.zalmeto.sla.apphub.api.proxy;

import org.springframework.util.PropertyPlaceholderHelper;

public class AppHubPlaceholderHelper extends PropertyPlaceholderHelper {

	private String placeholderPrefix;

	private String placeholderSuffix;

	public AppHubPlaceholderHelper(String placeholderPrefix, String placeholderSuffix) {
		super(placeholderPrefix, placeholderSuffix);

		this.placeholderPrefix = placeholderPrefix;
		this.placeholderSuffix = placeholderSuffix;
	}

	public String getPlaceholderPrefix() {
		return placeholderPrefix;
	}

	public String getPlaceholderSuffix() {
		return placeholderSuffix;
	}
}
