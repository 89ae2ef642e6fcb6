/*
 * Copies a captured mock response into a servlet response: the content type if present, then the
 * exact byte length, then the body. Any failure is rethrown as an ActionException.
 */
package co.com.zalmeto.sla.apphub.api.proxy.dispatch;

import co.com.zalmeto.sla.commons.dispatch.ActionException;
import co.com.zalmeto.sla.commons.dispatch.ActionHandler;
import co.com.zalmeto.sla.commons.dispatch.ActionRuntime;

import org.springframework.context.ApplicationContext;

public class AH_CopyResponseContent implements ActionHandler<AC_CopyResponseContent, Void> {

	public Class<AC_CopyResponseContent> getActionClass() {
		return AC_CopyResponseContent.class;
	}

	@Override
	public Void execute(ApplicationContext ctx, ActionRuntime rt, AC_CopyResponseContent act) throws ActionException {
		try
		{
			String contentType = act.getSource().getContentType();
			// A null source type leaves whatever type the target already has.
			if ( contentType != null )
				act.getTarget().setContentType(contentType);

			byte[] content = act.getSource().getContentAsByteArray();
			long length = content.length;

			// The length is set from the full byte array before writing. Empty content declares
			// length 0 and writes nothing.
			act.getTarget().setContentLengthLong(length);
			act.getTarget().getOutputStream().write(content);
			
			return null;
		}
		catch ( Exception e )
		{
			throw new ActionException(e);
		}
	}

}
