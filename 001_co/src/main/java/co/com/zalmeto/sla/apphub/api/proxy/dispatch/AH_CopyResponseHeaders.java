/*
 * Copies the headers of a captured mock response into the target response, skipping excluded
 * names. Each copied value is logged at debug level. Failures are wrapped in an ActionException.
 */
package co.com.zalmeto.sla.apphub.api.proxy.dispatch;

import co.com.zalmeto.sla.commons.dispatch.ActionException;
import co.com.zalmeto.sla.commons.dispatch.ActionHandler;
import co.com.zalmeto.sla.commons.dispatch.ActionRuntime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class AH_CopyResponseHeaders implements ActionHandler<AC_CopyResponseHeaders, Void> {
	private static final Logger log = LoggerFactory.getLogger(AH_CopyResponseHeaders.class);
	
	public Class<AC_CopyResponseHeaders> getActionClass() {
		return AC_CopyResponseHeaders.class;
	}

	@Override
	public Void execute(ApplicationContext ctx, ActionRuntime rt, AC_CopyResponseHeaders act) throws ActionException {
		try
		{
			for ( String name : act.getSource().getHeaderNames() ) {
				// The comparison is case-insensitive because both sides are lowercased.
				if ( act.getExclude().contains(name.toLowerCase()) ) continue;
				
				// Each value is added with addHeader, so a header with several values keeps them
				// all, and values already on the target are added to rather than replaced.
				for ( Object value : act.getSource().getHeaderValues(name) ) {
					act.getTarget().addHeader(name, value.toString());
					log.debug("{}: {}", name, value);
				}
			}

			return null;
		}
		catch ( Exception e )
		{
			throw new ActionException(e);
		}
	}

}
