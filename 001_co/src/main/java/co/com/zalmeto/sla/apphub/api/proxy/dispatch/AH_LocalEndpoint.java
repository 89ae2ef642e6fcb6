/*
 * Turns the request URI into an Endpoint for a guest application named "local". It takes the
 * target framework from the first path segment and flags whether the request is for a resource.
 * For an Ng target, the second segment becomes the applet name, and any segment after it marks a
 * resource request. JSP and JSF targets let their controllers classify the whole path instead.
 * Every failure, including a null URI or a missing applet name, comes back wrapped in
 * ActionException.
 */
package co.com.zalmeto.sla.apphub.api.proxy.dispatch;

import co.com.zalmeto.sla.apphub.api.Endpoint;
import co.com.zalmeto.sla.apphub.api.FacesController;
import co.com.zalmeto.sla.apphub.api.GuestApplicationInfo;
import co.com.zalmeto.sla.apphub.api.JsfTargetFramework;
import co.com.zalmeto.sla.apphub.api.JspController;
import co.com.zalmeto.sla.apphub.api.JspTargetFramework;
import co.com.zalmeto.sla.apphub.api.NgTargetFramework;
import co.com.zalmeto.sla.apphub.api.TargetFramework;
import co.com.zalmeto.sla.commons.dispatch.ActionException;
import co.com.zalmeto.sla.commons.dispatch.ActionHandler;
import co.com.zalmeto.sla.commons.dispatch.ActionRuntime;

import java.util.StringTokenizer;

import org.springframework.context.ApplicationContext;

/**
 * this endpoint has no host, its just used for the proxy operations (format is
 * /[JSP | ANGULAR | @appname]/[*|relative path]/[resource])
 */
public class AH_LocalEndpoint implements ActionHandler<AC_Endpoint, Endpoint> {

	public Class<AC_Endpoint> getActionClass() {
		return AC_Endpoint.class;
	}

	@Override
	public Endpoint execute(ApplicationContext ctx, ActionRuntime rt, AC_Endpoint act) throws ActionException {
		try {
			String path = act.getRequest().getRequestURI();
			if (path == null) {
				throw new IllegalArgumentException("No path info found");
			}

			path = path.trim();

			Endpoint endpoint = new Endpoint(new GuestApplicationInfo("local", null), path);
			// Splitting on "/" skips empty segments, so "/x//shop/app.js" yields x, shop and
			// app.js.
			StringTokenizer tokenizer = new StringTokenizer(path, "/");
			// An empty or all-slash path yields no token, and the endpoint is returned with no
			// target framework set.
			if (tokenizer.hasMoreElements()) {
				// format: [JSF | JSP | ANGULAR |RESOURCE | @appname | /]/[*|relative path]/[resource]
				String token = tokenizer.nextToken();
				TargetFramework target = TargetFramework.create(token);
				endpoint.setTargetFramework(target);
				if (target instanceof NgTargetFramework) {
					NgTargetFramework ngtarget = (NgTargetFramework) target;
					if (!tokenizer.hasMoreElements()) {
						throw new IllegalArgumentException("Path does not define the angular applet's name");
					}
					token = tokenizer.nextToken(); // /[name]
					ngtarget.setName(token);
					// Example with an Ng target: "/x/shop" gives name shop and false, while
					// "/x/shop/a/b.js" gives true.
					boolean resource = tokenizer.hasMoreTokens(); // "/[url]"
					ngtarget.setResourceRequest(resource);
				} else if (target instanceof JspTargetFramework) {
					JspTargetFramework jsptarget = (JspTargetFramework) target;
					// This check is given the whole trimmed path, not the tokens that are left.
					boolean resource = JspController.isResource(path);
					jsptarget.setResourceRequest(resource);
				} else if (target instanceof JsfTargetFramework) {
					JsfTargetFramework facestarget = (JsfTargetFramework) target;
					boolean resource = FacesController.isResource(path);
					facestarget.setResourceRequest(resource);
				}
			}

			return endpoint;
		} catch (Exception e) {
			throw new ActionException(e);
		}
	}

}
