/*
 * Action whose handler yields a Css for a name. The three factories cover the framework names, and
 * the public constructor accepts any other string.
 */
package co.com.zalmeto.sla.apphub.api.proxy.dispatch;

import co.com.zalmeto.sla.apphub.api.html.Css;
import co.com.zalmeto.sla.commons.dispatch.Action;

public class AC_Css implements Action<Css> {

	/**
	 * UI frameworks
	 */
	public static final String 
		JQUERY = "jquery", 
		BOOTSTRAP = "bootstrap",
		FRAMEWORK = "framework";
	
	private String name;
	
	public AC_Css(String name) {
		this.name = name;
	}
	
	public static AC_Css jquery() {
		return new AC_Css(JQUERY);
	}
	
	public static AC_Css bootstrap() {
		return new AC_Css(BOOTSTRAP);
	}
	
	public static AC_Css framework() {
		return new AC_Css(FRAMEWORK);
	}
	
	public String getName() {
		return name;
	}
	
}
