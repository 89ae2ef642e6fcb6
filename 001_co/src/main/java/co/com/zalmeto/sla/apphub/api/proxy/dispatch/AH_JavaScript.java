/*
 * Resolves a short module name to a fixed JavaScript descriptor held in a shared table that the
 * initializer block fills, and execute is just a lookup in it by the action's name. Each entry is
 * built from an identifier made of the name plus an optional version and a protocol-relative
 * script address. Only the jquery and bootstrap entries pass values for the last two constructor
 * arguments, and the rest pass null. A second table records, for each name, the other names in the
 * first table that it lists.
 */
package co.com.zalmeto.sla.apphub.api.proxy.dispatch;

import co.com.zalmeto.sla.apphub.api.html.JavaScript;
import co.com.zalmeto.sla.commons.dispatch.ActionException;
import co.com.zalmeto.sla.commons.dispatch.ActionHandler;
import co.com.zalmeto.sla.commons.dispatch.ActionRuntime;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.ApplicationContext;

public class AH_JavaScript implements ActionHandler<AC_JavaScript, JavaScript> {
	private static final Map<String, JavaScript> MODULES = new HashMap<String, JavaScript>();
	/**
	 * Each value lists other keys of MODULES, for example bootstrap lists jquery and ngframework
	 * lists requirejs.
	 */
	private static final Map<String, List<String>> DEPENDENCIES = new HashMap<String, List<String>>();
	{
		// angular modules
		String name = "ng@ui.router";
		// Underscore and this entry pass null as the version to identifier, while the other
		// entries give a version string.
		MODULES.put(name, new JavaScript(JavaScript.identifier(name, null),
				"//angular-ui.github.io/ui-router/release/angular-ui-router.js", null, null));
		DEPENDENCIES.put(name, Arrays.asList("angularjs"));
		name = "ng@ncy-angular-breadcrumb";
		MODULES.put(name, new JavaScript(JavaScript.identifier(name, "1.0.0"),
				"//cdnjs.cloudflare.com/ajax/libs/angular-breadcrumb/0.4.1/angular-breadcrumb.min.js", null, null));
		DEPENDENCIES.put(name, Arrays.asList("angularjs"));

		// general libraries
		name = "underscore";
		MODULES.put(name, new JavaScript(JavaScript.identifier(name, null),
				"//cdnjs.cloudflare.com/ajax/libs/underscore.js/1.8.3/underscore-min.js", null, null));
		DEPENDENCIES.put(name, Arrays.asList("jquery"));

		// frameworks
		name = "jquery";
		MODULES.put(name, new JavaScript(JavaScript.identifier(name, "2.2.4"),
				"//code.jquery.com/jquery-2.2.4.min.js",
				"sha256-BbhdlvQf/xTY9gja0Dq3HiwQF8LaCRTXxZKRutelT44=", "anonymous"));
		// An empty list means the module lists no other entry, as requirejs does below.
		DEPENDENCIES.put(name, Arrays.asList());
		name = "bootstrap";
		MODULES.put(name, new JavaScript(JavaScript.identifier(name, "3.3.6"),
				"//maxcdn.bootstrapcdn.com/bootstrap/3.3.6/js/bootstrap.min.js",
				"sha384-0mSbJDEHialfmuBBQP6A4Qrprq5OVfW37PRR3j5ELqxss1yVqOtnepnHVP9aJ7xS", "anonymous"));
		DEPENDENCIES.put(name, Arrays.asList("jquery"));
		name = "angularjs";
		MODULES.put(name, new JavaScript(JavaScript.identifier(name, "1.5.6"),
				"//ajax.googleapis.com/ajax/libs/angularjs/1.5.6/angular.min.js", null, null));
		DEPENDENCIES.put(name, Arrays.asList("jquery"));
		name = "angular-sweetalert";
		MODULES.put(name, new JavaScript(JavaScript.identifier(name, "1.0.0"),
				"//oitozero.github.io/ngSweetAlert/bower_components/sweetalert/lib/sweet-alert.min.js", null, null));
		DEPENDENCIES.put(name, Arrays.asList("angularjs"));

		name = "requirejs";
		MODULES.put(name, new JavaScript(JavaScript.identifier(name, "2.2.0"),
				"//cdnjs.cloudflare.com/ajax/libs/require.js/2.2.0/require.js", null, null));
		DEPENDENCIES.put(name, Arrays.asList());

		name = "ngframework";
		// The "%p{static}" part (itself "//host") stays in the URL as written, and nothing in this
		// class expands it.
		MODULES.put(name, new JavaScript(JavaScript.identifier(name, "1.0.0"), "%p{static}/app-hub/ng-framework.js",
				null, null));
		DEPENDENCIES.put(name, Arrays.asList("requirejs"));
	}

	public Class<AC_JavaScript> getActionClass() {
		return AC_JavaScript.class;
	}

	@Override
	public JavaScript execute(ApplicationContext ctx, ActionRuntime rt, AC_JavaScript act) throws ActionException {
		try {
			// HashMap.get returns null for an unknown or null name instead of throwing, so callers
			// receive null for a miss and must handle it.
			return MODULES.get(act.getName());
		} catch (Exception e) {
			throw new ActionException(e);
		}
	}

}
