package co.com.zalmeto.sla.apphub.api.proxy.dispatch;

import co.com.zalmeto.sla.commons.dispatch.ActionException;
import co.com.zalmeto.sla.commons.dispatch.ActionHandler;
import co.com.zalmeto.sla.commons.dispatch.ActionRuntime;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * Normalizes the HTML page by inserting the charset and viewport meta tags
 */
public class AH_NormalizeFramework implements ActionHandler<AC_NormalizeFramework, Document> {
	private static final Logger log = LoggerFactory.getLogger(AH_NormalizeFramework.class);

	public Class<AC_NormalizeFramework> getActionClass() {
		return AC_NormalizeFramework.class;
	}

	@Override
	public Document execute(ApplicationContext ctx, ActionRuntime rt, AC_NormalizeFramework act)
			throws ActionException {
		try {
			List<Node> nodes = new ArrayList<Node>();
			// Three meta tags are built in this order and inserted together ahead of every
			// existing child of the page's head.
			Element e = act.page().createElement("meta");
			// Both charset declarations name ISO-8859-1, so changing one means changing the other.
			e.attr("charset", "ISO-8859-1");
			nodes.add(e);
			e = act.page().createElement("meta");
			e.attr("http-equiv", "Content-Type");
			e.attr("content", "text/html;charset=ISO-8859-1");
			nodes.add(e);
			e = act.page().createElement("meta");
			e.attr("name", "viewport");
			e.attr("content", "width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no");
			nodes.add(e);
			// Existing meta tags are not checked, so running this twice on one page inserts
			// duplicates.
			act.page().head().insertChildren(0, nodes);
			return act.page();
		} catch (Exception e) {
			throw new ActionException(e);
		}
	}

}
