/*
 * Adds the action's stylesheet element to the page head unless some element already has an
 * identifier attribute starting with the stylesheet's identifier URI, and returns true only when
 * it appended one.
 */
package co.com.zalmeto.sla.apphub.api.proxy.dispatch;

import co.com.zalmeto.sla.commons.dispatch.ActionException;
import co.com.zalmeto.sla.commons.dispatch.ActionHandler;
import co.com.zalmeto.sla.commons.dispatch.ActionRuntime;

import org.jsoup.select.Elements;
import org.springframework.context.ApplicationContext;

public class AH_HeadCss implements ActionHandler<AC_HeadCss, Boolean> {

	public Class<AC_HeadCss> getActionClass() {
		return AC_HeadCss.class;
	}

	@Override
	public Boolean execute(ApplicationContext ctx, ActionRuntime rt, AC_HeadCss act) throws ActionException {
		try {
			boolean added = false;
			Elements elements = act.page().select("[identifier^=" + act.css().getIdentifier().getURI(false) + "]");
			// The assignment stores and tests the empty match at once, so running this twice on
			// one page appends once and then returns false.
			if (added = (elements.size() == 0)) {
				act.page().head().appendChild(act.css().asElement(act.page(), act.getRequest()));
			}
			return added;
		} catch (Exception e) {
			throw new ActionException(e);
		}
	}

}
