/*
 * Adds nothing to AppHubPlaceholderHelper; it only passes the placeholder prefix and suffix
 * through.
 */
package co.com.zalmeto.sla.apphub.api.proxy;

public class PropsPlaceholderHelper extends AppHubPlaceholderHelper {

    public PropsPlaceholderHelper(String placeholderPrefix, String placeholderSuffix) {
        super(placeholderPrefix, placeholderSuffix);
    }
}
