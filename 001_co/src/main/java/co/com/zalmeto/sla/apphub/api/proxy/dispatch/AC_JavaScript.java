/*
 * Action whose handler yields a JavaScript for a name. Five no-argument factories use the fixed
 * names, and ng(module) builds a prefixed name for one module.
 */
package co.com.zalmeto.sla.apphub.api.proxy.dispatch;

import co.com.zalmeto.sla.apphub.api.html.JavaScript;
import co.com.zalmeto.sla.commons.dispatch.Action;

public class AC_JavaScript implements Action<JavaScript> {

	/**
	 * UI frameworks
	 */
	public static final String 
		JQUERY = "jquery", 
		BOOTSTRAP = "bootstrap", 
		NGFRAMEWORK = "ngframework", 
		ANGULARJS = "angularjs",
		REQUIREJS = "requirejs",
		NG = "ng@";
	
	private String name;
	
	public AC_JavaScript(String name) {
		this.name = name;
	}
	
	public static AC_JavaScript jquery() {
		return new AC_JavaScript(JQUERY);
	}
	
	public static AC_JavaScript bootstrap() {
		return new AC_JavaScript(BOOTSTRAP);
	}
	
	public static AC_JavaScript ngframework() {
		return new AC_JavaScript(NGFRAMEWORK);
	}
	
	public static AC_JavaScript angularjs() {
		return new AC_JavaScript(ANGULARJS);
	}
	
	public static AC_JavaScript requirejs() {
		return new AC_JavaScript(REQUIREJS);
	}
	
	/**
	 * The prefix is joined directly: ng("forms") gives "ng@forms", and a null module gives
	 * "ng@null" by string concatenation.
	 */
	public static AC_JavaScript ng(String module) {
		return new AC_JavaScript(NG+module);
	}
	
	public String getName() {
		return name;
	}
	
}
