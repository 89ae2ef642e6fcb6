/*
 * Appends the action's script element to the page head only when no element's identifier attribute
 * begins with the script's identifier URI, returning whether the append happened.
 */
package co.com.zalmeto.sla.apphub.api.proxy.dispatch;

import co.com.zalmeto.sla.commons.dispatch.ActionException;
import co.com.zalmeto.sla.commons.dispatch.ActionHandler;
import co.com.zalmeto.sla.commons.dispatch.ActionRuntime;

import org.jsoup.select.Elements;
import org.springframework.context.ApplicationContext;

public class AH_HeadJavaScript implements ActionHandler<AC_HeadJavaScript, Boolean> {

	public Class<AC_HeadJavaScript> getActionClass() {
		return AC_HeadJavaScript.class;
	}

	@Override
	public Boolean execute(ApplicationContext ctx, ActionRuntime rt, AC_HeadJavaScript act) throws ActionException {
		try {
			boolean added = false;
			Elements elements = act.page().select("[identifier^=" + act.js().getIdentifier().getURI(false) + "]");
			// Because the appended element is then found by the prefix select above, repeat calls
			// for the same script on the same page return false and add nothing.
			if (added = (elements.size() == 0)) {
				act.page().head().appendChild(act.js().asElement(act.page(), act.getRequest()));
			}
			return added;
		} catch (Exception e) {
			throw new ActionException(e);
		}
	}

}
