/*
 * Decides access to proxied URLs from a per-environment JSON file bundled with the application
 * class. Each vote loads the file, takes the entry for the requested endpoint's application and
 * walks its "app-mappings" in order. The first mapping whose pattern matches and whose access rule
 * gives a decision ends the vote.
 */
package co.com.zalmeto.sla.apphub.api.proxy.security;

import co.com.zalmeto.sla.apphub.api.AppHubApplication;
import co.com.zalmeto.sla.apphub.api.Application;
import co.com.zalmeto.sla.apphub.api.proxy.AppHubRequest;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.FilterInvocation;

public class ProtectedResourceDecisionVoter implements AccessDecisionVoter<Object>, ApplicationContextAware {

	static private final Logger log = LoggerFactory.getLogger(ProtectedResourceDecisionVoter.class);

	private ApplicationContext ctx;

	@Override
	public void setApplicationContext(ApplicationContext ctx) throws BeansException {
		this.ctx = ctx;
		Application app = ctx.getBean(Application.class);
	}

	@Override
	public boolean supports(ConfigAttribute attribute) {
		return true;
	}

	@Override
	public boolean supports(Class<?> clazz) {
		return true;
	}

	@Override
	public int vote(Authentication authentication, Object filter, Collection<ConfigAttribute> attributes) {
		try {
			String url = ((FilterInvocation) filter).getRequestUrl();
			AppHubApplication app = ctx.getBean(AppHubApplication.class);
			AppHubRequest req = ctx.getBean(AppHubRequest.class);
			// For package a.b this gives "/RES/a/b/APPS.%p{environment}.json";
			// req.replacePlaceholders then resolves the placeholder, the same call the error
			// message below uses to show the environment.
			String respath = "/RES/" + app.getClass().getPackage().getName().replace('.', '/') + "/APPS.%p{environment}.json";
			respath = req.replacePlaceholders(respath);
			URL res = app.getClass().getResource(respath);
			JsonObject data;
			// The file is read and parsed on every vote; a missing resource leaves res null, and
			// the failure ends as a RuntimeException from the catch below.
			try (InputStreamReader reader = new InputStreamReader(res.openStream())) {
				data = new GsonBuilder().create().fromJson(reader, JsonObject.class);
			}
			if (!data.has(req.getEndpoint().getAppInfo().getName())) {
				throw new IllegalArgumentException("Can not find application cofniguration: app=" + req.getEndpoint().getAppInfo().getName() + ", env=" + req.replacePlaceholders("%p{environment}"));
			}
			JsonObject appdata = data.get(req.getEndpoint().getAppInfo().getName()).getAsJsonObject();
			JsonArray mappings = appdata.get("app-mappings").getAsJsonArray();
			for (int j = 0; j < mappings.size(); j++) {
				JsonObject info = mappings.get(j).getAsJsonObject();
				String urlpattern = info.get("url-pattern").getAsString();
				// Patterns are regular expressions placed under the proxy context path and the
				// application name: "/proxy" + "/crm" + "/api/.*" gives "/proxy/crm/api/.*", and
				// String.matches needs the whole URL to match.
				urlpattern = app.getCoreProxyContextPath() + "/" + req.getEndpoint().getAppInfo().getName() + urlpattern;
				if (url.matches(urlpattern)) {
					// A mapping without a string "access" value counts as public; access values
					// other than public or protected go on to the next mapping.
					String access = (info.has("access") && info.get("access").isJsonPrimitive() && info.get("access").getAsJsonPrimitive().isString()) ? info.get("access").getAsString() : "public";
					if (access.equalsIgnoreCase("protected")) {
						if (authentication instanceof AnonymousAuthenticationToken) {
							return ACCESS_DENIED;
						}
						// A token that is neither anonymous nor authenticated gets no decision
						// here, and later mappings are still tried.
						if (authentication.isAuthenticated()) {
							return ACCESS_GRANTED;
						}
					} else if (access.equalsIgnoreCase("public")) {
						return ACCESS_GRANTED;
					}
				}
			}
			// When no mapping decides, the choice is left to the other voters.
			return ACCESS_ABSTAIN;
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}

}
