/*
 * AppHubPlaceholderHelper subtype that adds no behaviour and can be told apart only by its type.
 */
package co.com.zalmeto.sla.apphub.api.proxy;

public class ElPlaceholderHelper extends AppHubPlaceholderHelper {

	public ElPlaceholderHelper(String placeholderPrefix, String placeholderSuffix) {
		super(placeholderPrefix, placeholderSuffix);
	}

}
