/*
 * User details plus a display name and an identity document type and number.
 */
package co.com.zalmeto.sla.apphub.api.session;

import org.springframework.security.core.userdetails.UserDetails;

public interface AppHubUser extends UserDetails {
	public String getName();
	public String getDocType();
	public String getDocNumber();
}
