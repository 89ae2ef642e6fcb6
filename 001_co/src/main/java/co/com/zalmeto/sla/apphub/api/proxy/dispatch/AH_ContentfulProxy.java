/*
 * Handles AC_ContentfulProxy by letting the ContentfulProxy bean from the application context
 * service the action's target into the action's response. It then returns that same response
 * object. Any failure, including one thrown by the proxy, is wrapped in an ActionException.
 */
package co.com.zalmeto.sla.apphub.api.proxy.dispatch;

import co.com.zalmeto.sla.apphub.api.proxy.ProxyTarget;
import co.com.zalmeto.sla.commons.dispatch.ActionException;
import co.com.zalmeto.sla.commons.dispatch.ActionHandler;
import co.com.zalmeto.sla.commons.dispatch.ActionRuntime;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.proxy.ContentfulProxy;
import org.springframework.context.ApplicationContext;

public class AH_ContentfulProxy implements ActionHandler<AC_ContentfulProxy, HttpServletResponse> {

	public Class<AC_ContentfulProxy> getActionClass() {
		return AC_ContentfulProxy.class;
	}

	@Override
	public HttpServletResponse execute(ApplicationContext ctx, ActionRuntime rt, AC_ContentfulProxy act) throws ActionException {
		try
		{
			// The target is used only through its ProxyTarget type, which is what service()
			// receives.
			ProxyTarget target = act.getTarget();
			HttpServletResponse response = act.getResponse(); 
			
			ContentfulProxy proxy = ctx.getBean(ContentfulProxy.class);
	        proxy.service(target, response);
	        
	        return response;
		}
		catch ( Exception e )
		{
			throw new ActionException(e);
		}
	}

}
