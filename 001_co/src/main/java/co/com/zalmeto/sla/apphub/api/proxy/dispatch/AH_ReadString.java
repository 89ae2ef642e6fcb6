/*
 * Reads the action's input stream to its end and returns the text, decoding with the action's
 * charset or, when that is null, the platform default.
 */
package co.com.zalmeto.sla.apphub.api.proxy.dispatch;

import co.com.zalmeto.sla.commons.dispatch.ActionException;
import co.com.zalmeto.sla.commons.dispatch.ActionHandler;
import co.com.zalmeto.sla.commons.dispatch.ActionRuntime;

import java.io.InputStreamReader;

import org.springframework.context.ApplicationContext;

public class AH_ReadString implements ActionHandler<AC_ReadString, String> {

	public Class<AC_ReadString> getActionClass() {
		return AC_ReadString.class;
	}

	@Override
	public String execute(ApplicationContext ctx, ActionRuntime rt, AC_ReadString act) throws ActionException {
		try {
			StringBuilder text = new StringBuilder();
			// A read fills at most 2048 chars and only the count it returns is appended, so a
			// 5000-char stream may take reads of 2048, 2048 and 904.
			char[] chars = new char[2048];
			int read;
			InputStreamReader reader = act.getCharset() == null ? new InputStreamReader(act.getInputStream())
					: new InputStreamReader(act.getInputStream(), act.getCharset());
			try {
				while ((read = reader.read(chars)) != -1) {
					text.append(chars, 0, read);
				}
			} finally {
				// Closing the reader also closes the action's input stream, even when a read
				// throws.
				reader.close();
			}
			return text.toString();
		} catch (Exception e) {
			if (e instanceof ActionException) throw (ActionException)e;
			throw new ActionException(e);
		}
	}

}
