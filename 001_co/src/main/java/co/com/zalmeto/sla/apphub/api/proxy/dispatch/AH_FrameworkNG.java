/*
 * Turns every element whose view attribute starts with "ng:" into an AngularJS ui-view and writes
 * the scripts that load and start the applets behind those views. A first pass forwards a GET to
 * each applet's deps endpoint and merges the JSON it returns into shared sets of AngularJS and
 * script modules and into per-view local CSS and JS lists. The head then receives the resolved
 * modules, a ngmodules array, the local files and RequireJS paths. The body receives per-view
 * registration and hook scripts and then a single ngframework.init() call.
 */
package co.com.zalmeto.sla.apphub.api.proxy.dispatch;

import co.com.zalmeto.sla.apphub.api.AppHubApplication;
import co.com.zalmeto.sla.apphub.api.Application;
import co.com.zalmeto.sla.apphub.api.GuestApplication;
import co.com.zalmeto.sla.apphub.api.NgTargetFramework;
import co.com.zalmeto.sla.apphub.api.html.Css;
import co.com.zalmeto.sla.apphub.api.html.JavaScript;
import co.com.zalmeto.sla.apphub.api.proxy.AppHubRequest;
import co.com.zalmeto.sla.commons.dispatch.ActionDispatcher;
import co.com.zalmeto.sla.commons.dispatch.ActionException;
import co.com.zalmeto.sla.commons.dispatch.ActionHandler;
import co.com.zalmeto.sla.commons.dispatch.ActionRuntime;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletResponse;

import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletResponse;

public class AH_FrameworkNG implements ActionHandler<AC_FrameworkNG, Document> {

	private static final Logger log = LoggerFactory.getLogger(AH_FrameworkNG.class);
	
	public Class<AC_FrameworkNG> getActionClass() {
		return AC_FrameworkNG.class;
	}

	public static final JsonParser PARSER = new JsonParser();

	@Override
	public Document execute(ApplicationContext ctx, ActionRuntime rt, AC_FrameworkNG act)
			throws ActionException {
		try {
			Elements views = act.page().select("[view^=ng:]");
			// With no ng view, the page is returned as is, without ng-app or any head assets.
			if (views.size() == 0) {
				return act.page();
			}
			Application webapp = ctx.getBean(Application.class);
			ActionDispatcher dispatcher = ctx.getBean(ActionDispatcher.class);
			String ngapp = "ng-app";
			act.page().select("body").attr("ng-app", ngapp);
			dispatcher.execute(new AC_HeadCss(act.page(), dispatcher.execute(AC_Css.bootstrap()), act.getRequest()));
			dispatcher.execute(new AC_HeadCss(act.page(), dispatcher.execute(AC_Css.framework()), act.getRequest()));
			dispatcher.execute(new AC_HeadJavaScript(act.page(), dispatcher.execute(AC_JavaScript.jquery()), act.getRequest()));
			dispatcher.execute(new AC_HeadJavaScript(act.page(), dispatcher.execute(AC_JavaScript.bootstrap()), act.getRequest()));
			dispatcher.execute(new AC_HeadJavaScript(act.page(), dispatcher.execute(AC_JavaScript.angularjs()), act.getRequest()));
			// Insertion-ordered sets keep modules in first-seen order across all views and drop
			// duplicates; ui.router is always first.
			Set<String> ngModules = new LinkedHashSet<>();
			ngModules.add("ui.router");
			Set<String> jsModules = new LinkedHashSet<>();
			Map<String, Set<String>> jsFiles = new LinkedHashMap<>();
			Map<String, Set<String>> cssFiles = new LinkedHashMap<>();
			for (Element view : views) {
				URI uri = new URI(view.attr("view"));
				view.attr("ui-view", uri.getScheme()+"://"+uri.getHost()+uri.getPath());
				String path = null;
				if (webapp instanceof GuestApplication) {
					path = ((GuestApplication) webapp).getNgAppletContextPath() + uri.getPath() + "/deps";
				} else if (webapp instanceof AppHubApplication) {
					path = ((AppHubApplication) webapp).getCoreProxyContextPath() + "/" + uri.getHost() + "/" + NgTargetFramework.TYPE.getPathElement() + uri.getPath() + "/deps";
				} else {
					throw new IllegalStateException("Unsupported application type: " + webapp.getClass().getName());
				}
				RequestDispatcher reqdispatcher = act.getRequest().getRequestDispatcher(path);
				AppHubRequest req = act.getRequest().make(path); 
				// Forces GET on the forwarded request, whatever method the original request used.
				req.setMethod("GET");
				MockHttpServletResponse res = new MockHttpServletResponse();
				reqdispatcher.forward(req, res);
				// The default holds empty arrays under every key read below, so a non-200 response
				// adds no dependencies instead of failing.
				JsonObject deps = new JsonObject();
				deps.add("global", new JsonObject());
				deps.get("global").getAsJsonObject().add("css", new JsonArray());
				deps.get("global").getAsJsonObject().add("js", new JsonArray());
				deps.get("global").getAsJsonObject().add("ng", new JsonArray());
				deps.add("local", new JsonObject());
				deps.get("local").getAsJsonObject().add("css", new JsonArray());
				deps.get("local").getAsJsonObject().add("js", new JsonArray());
				// Only status 200 is parsed, and placeholders are replaced in the raw text first.
				// A parsed object missing global.ng, global.js, local.js or local.css makes the
				// reads below throw, and execute wraps that in ActionException.
				if (res.getStatus() == HttpServletResponse.SC_OK) {
					String str = res.getContentAsString();
					str = req.replacePlaceholders(str);
					deps = PARSER.parse(str).getAsJsonObject();
				} else {
					log.warn("Could not load the dependencies file. Using en empty configuration: {}", deps);
				}
				JsonArray arr = deps.get("global").getAsJsonObject().get("ng").getAsJsonArray();
				for (int i=0; i<arr.size(); ++i) {
					ngModules.add(arr.get(i).getAsString());
				}
				arr = deps.get("global").getAsJsonObject().get("js").getAsJsonArray();
				for (int i=0; i<arr.size(); ++i) {
					jsModules.add(arr.get(i).getAsString());
				}
				String key = uri.getScheme()+"://"+uri.getHost()+uri.getPath();
				jsFiles.put(key, new LinkedHashSet<>());
				arr = deps.get("local").getAsJsonObject().get("js").getAsJsonArray();
				for (int i=0; i<arr.size(); ++i) {
					jsFiles.get(key).add(arr.get(i).getAsString());
				}
				cssFiles.put(key, new LinkedHashSet<>());
				arr = deps.get("local").getAsJsonObject().get("css").getAsJsonArray();
				for (int i=0; i<arr.size(); ++i) {
					cssFiles.get(key).add(arr.get(i).getAsString());
				}
			}
			// Global modules resolve through AC_JavaScript. An unknown name leaves an HTML comment
			// in the head and a log warning, but does not stop the page.
			for (String module : jsModules) {
				JavaScript js = dispatcher.execute(new AC_JavaScript(module));
				if (js == null) {
					act.page().head().appendChild(new Comment("WARNING: JavaScript module not found: " + module, ""));
					log.warn("JavaScript module not found: {}", module);
				} else {
					act.page().head().appendChild(js.asElement(act.page(), act.getRequest()));
				}
			}
			// Declares ngmodules before any push, so this script must stay ahead of the module
			// loop below.
			Element e = act.page().createElement("script");
			e.appendText("var ngmodules = [];");
			act.page().head().appendChild(e);
			for (String module : ngModules) {
				JavaScript js = dispatcher.execute(AC_JavaScript.ng(module));
				if (js == null) {
					act.page().head().appendChild(new Comment("WARNING: AngularJS module not found: " + module, ""));
					log.warn("AngularJS module not found: {}", module);
				} else {
					act.page().head().appendChild(js.asElement(act.page(), act.getRequest()));
					e = act.page().createElement("script");
					// Only modules that resolved are pushed, so a missing AngularJS module is left
					// out of ngmodules.
					e.appendText("ngmodules.push(\""+module+"\");");
					act.page().head().appendChild(e);
				}
			}
			// Local CSS links and then local script tags are appended per view, in the order the
			// views were processed. Each tag carries an owner attribute holding the view key.
			Iterator<String> keys = cssFiles.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				Set<String> files = cssFiles.get(key);
				for (String file : files) {
					e = act.page().createElement("link");
					e.attr("owner", key);
					e.attr("rel", "stylesheet");
					e.attr("href", file);
					act.page().head().appendChild(e);
				}
			}
			keys = jsFiles.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				Set<String> files = jsFiles.get(key);
				for (String file : files) {
					e = act.page().createElement("script");
					e.attr("owner", key);
					e.attr("src", file);
					act.page().head().appendChild(e);
				}
			}
			// RequireJS and the ngframework script are added after all module and local file tags.
			dispatcher.execute(new AC_HeadJavaScript(act.page(), dispatcher.execute(AC_JavaScript.requirejs()), act.getRequest()));
			dispatcher.execute(new AC_HeadJavaScript(act.page(), dispatcher.execute(AC_JavaScript.ngframework()), act.getRequest()));
			for (Element view : views) {
				URI uri = new URI(view.attr("ui-view"));
				String path = null;
				if (webapp instanceof GuestApplication) {
					path = ((GuestApplication) webapp).getNgAppletContextPath() + uri.getPath() + "/js";
				} else if (webapp instanceof AppHubApplication) {
					path = ((AppHubApplication) webapp).getCoreProxyContextPath() + "/" + uri.getHost() + "/" + NgTargetFramework.TYPE.getPathElement() + uri.getPath() + "/js";
				} else {
					throw new IllegalStateException("Unsupported application type: " + webapp.getClass().getName());
				}
				e = act.page().createElement("script");
				e.attr("owner", uri.toString());
				e.text("require.config({"
						+ "paths:{"
						+ "\"@ng/"+uri.getHost()+uri.getPath()+"/js\":\""+path+"\""
						+ "}, "
						+ "shim:{}"
						+ "});");
				act.page().head().appendChild(e);				
			}
			for (Element view : views) {
				URI uri = new URI(view.attr("ui-view"));
				String path = null;
				if (webapp instanceof GuestApplication) {
					path = ((GuestApplication) webapp).getNgAppletContextPath() + uri.getPath() + "/hook";
				} else if (webapp instanceof AppHubApplication) {
					path = ((AppHubApplication) webapp).getCoreProxyContextPath() + "/" + uri.getHost() + "/" + NgTargetFramework.TYPE.getPathElement() + uri.getPath() + "/hook";
				} else {
					throw new IllegalStateException("Unsupported application type: " + webapp.getClass().getName());
				}
				e = act.page().createElement("script");
				e.attr("owner", uri.toString());
				e.text("ngframework.app().config(function() {ngframework.applet(\""+uri.getHost()+"\", \""+uri.getPath().substring(1)+"\", {});});");
				act.page().body().appendChild(e);							
				e = act.page().createElement("script");
				e.attr("owner", uri.toString());
				e.attr("src", path);
				act.page().body().appendChild(e);							
			}
			act.page().body().appendChild(new Comment("===============================================", ""));
			act.page().body().appendChild(new Comment("NG Framework Init", ""));
			act.page().body().appendChild(new Comment("===============================================", ""));
			// The init call goes in only after every applet registration and hook script, so it
			// runs last in the body.
			e = act.page().createElement("script");
			e.text("ngframework.app().config(function() {ngframework.init();});");
			act.page().body().appendChild(e);							
			act.page().body().appendChild(new Comment("===============================================", ""));
			return act.page();
		} catch (Exception e) {
			throw new ActionException(e);
		}
	}

}
