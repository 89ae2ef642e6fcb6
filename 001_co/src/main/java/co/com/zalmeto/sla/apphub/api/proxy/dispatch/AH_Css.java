/*
 * Resolves a stylesheet name to a fixed Css descriptor, so other handlers can get a stylesheet
 * from the dispatcher by name.
 */
package co.com.zalmeto.sla.apphub.api.proxy.dispatch;

import co.com.zalmeto.sla.apphub.api.html.Css;
import co.com.zalmeto.sla.commons.dispatch.ActionException;
import co.com.zalmeto.sla.commons.dispatch.ActionHandler;
import co.com.zalmeto.sla.commons.dispatch.ActionRuntime;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.ApplicationContext;

public class AH_Css implements ActionHandler<AC_Css, Css> {

	/**
	 * Registers three stylesheets under their lookup names; entries without an integrity hash or
	 * crossorigin value pass null for both.
	 */
	public AH_Css() {
		MODULES.put("bootstrap", new Css(
				Css.identifier("bootstrap", "3.3.6"),
				"//maxcdn.bootstrapcdn.com/bootstrap/3.3.6/css/bootstrap.min.css",
				"sha384-1q8mTJOASx8j1Au+a5WDVnPi2lkFfwwEAa8hDDdjZlpLegxhjVME1fgjWPGmkzs7",
				"anonymous"));
		MODULES.put("ng-sweet-alert", new Css(
				Css.identifier("ng-sweet-alert", "1.0.0"),
				"//oitozero.github.io/ngSweetAlert/bower_components/sweetalert/lib/sweet-alert.css",
				null,
				null));
		MODULES.put("framework", new Css(
				Css.identifier("framework", "1.0.0"),
				"%p{static}/app-hub/style.css",
				null,
				null));
	}
	
	/**
	 * Keyed by the name an AC_Css action carries; because the map is static, every handler
	 * instance shares it.
	 */
	private static final Map<String, Css> MODULES = new HashMap<>(); 
	
	public Class<AC_Css> getActionClass() {
		return AC_Css.class;
	}

	@Override
	public Css execute(ApplicationContext ctx, ActionRuntime rt, AC_Css act)
			throws ActionException {
		try {
			// A name that is not in the map returns null rather than throwing.
			return MODULES.get(act.getName());
		} catch (Exception e) {
			throw new ActionException(e);
		}
	}

}
