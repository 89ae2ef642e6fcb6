/*
 * Spring Session cookie serializer whose only change is the cookie name it is given.
 */
package co.com.zalmeto.sla.apphub.api.session;

import org.springframework.session.web.http.DefaultCookieSerializer;

public class CookieSerializer extends DefaultCookieSerializer {

	public CookieSerializer(String name) {
		setCookieName(name);
	}

}
