/*
 * Adds every cookie of the captured mock response to the target response. Failures are wrapped in
 * an ActionException.
 */
package co.com.zalmeto.sla.apphub.api.proxy.dispatch;

import co.com.zalmeto.sla.commons.dispatch.ActionException;
import co.com.zalmeto.sla.commons.dispatch.ActionHandler;
import co.com.zalmeto.sla.commons.dispatch.ActionRuntime;

import javax.servlet.http.Cookie;

import org.springframework.context.ApplicationContext;

public class AH_CopyResponseCookies implements ActionHandler<AC_CopyResponseCookies, Void> {

	public Class<AC_CopyResponseCookies> getActionClass() {
		return AC_CopyResponseCookies.class;
	}

	@Override
	public Void execute(ApplicationContext ctx, ActionRuntime rt, AC_CopyResponseCookies act) throws ActionException {
		try
		{
			Cookie[] cookies = act.getSource().getCookies();
			// Each Cookie object is passed on as it is. With no cookies, the loop adds nothing.
			for ( Cookie cookie : cookies )
				act.getTarget().addCookie(cookie);

			return null;
		}
		catch ( Exception e )
		{
			throw new ActionException(e);
		}
	}

}
