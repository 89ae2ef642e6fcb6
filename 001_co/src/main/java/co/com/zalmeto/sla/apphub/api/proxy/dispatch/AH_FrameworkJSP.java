/*
 * Expands every element whose view attribute starts with "jsp:" by forwarding to the referenced
 * view internally and grafting the rendered markup into the page. When at least one such element
 * exists, shared stylesheets and scripts are added to the head first. Each view's response is
 * captured in a MockHttpServletResponse, parsed with Jsoup, and its head and body nodes are moved
 * into the page head and the view element. Error statuses are replaced by a bundled template from
 * getHttpErrorPage.
 */
package co.com.zalmeto.sla.apphub.api.proxy.dispatch;

import co.com.zalmeto.sla.apphub.api.AppHubApplication;
import co.com.zalmeto.sla.apphub.api.Application;
import co.com.zalmeto.sla.apphub.api.GuestApplication;
import co.com.zalmeto.sla.apphub.api.NgController;
import co.com.zalmeto.sla.apphub.api.html.Css;
import co.com.zalmeto.sla.apphub.api.html.JavaScript;
import co.com.zalmeto.sla.apphub.api.proxy.AppHubRequest;
import co.com.zalmeto.sla.commons.dispatch.ActionDispatcher;
import co.com.zalmeto.sla.commons.dispatch.ActionException;
import co.com.zalmeto.sla.commons.dispatch.ActionHandler;
import co.com.zalmeto.sla.commons.dispatch.ActionRuntime;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletResponse;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletResponse;

public class AH_FrameworkJSP implements ActionHandler<AC_FrameworkJSP, Document> {

	private static final Logger log = LoggerFactory.getLogger(AH_FrameworkJSP.class);
	
	public Class<AC_FrameworkJSP> getActionClass() {
		return AC_FrameworkJSP.class;
	}

	@Override
	public Document execute(ApplicationContext ctx, ActionRuntime rt, AC_FrameworkJSP act)
			throws ActionException {
		try {
			Elements views = act.page().select("[view^=jsp:]");
			// With no JSP view, the page comes back untouched and no head assets are added.
			if (views.size() == 0) {
				return act.page();
			}
			Application webapp = ctx.getBean(Application.class);
			ActionDispatcher dispatcher = ctx.getBean(ActionDispatcher.class);
			// The inner dispatch resolves the Css or JavaScript descriptor, and the outer head
			// action inserts it into the page head.
			dispatcher.execute(new AC_HeadCss(act.page(), dispatcher.execute(AC_Css.bootstrap()), act.getRequest()));
			dispatcher.execute(new AC_HeadCss(act.page(), dispatcher.execute(AC_Css.framework()), act.getRequest()));
			dispatcher.execute(new AC_HeadJavaScript(act.page(), dispatcher.execute(AC_JavaScript.jquery()), act.getRequest()));
			dispatcher.execute(new AC_HeadJavaScript(act.page(), dispatcher.execute(AC_JavaScript.bootstrap()), act.getRequest()));
			for (Element view : views) {
				URI uri = new URI(view.attr("view"));
				log.debug("Processing template configured view: {}", uri);
				String path = null;
				if (webapp instanceof GuestApplication) {
					path = uri.getPath();
				} else if (webapp instanceof AppHubApplication) {
					path = ((AppHubApplication) webapp).getCoreProxyContextPath() + "/" + uri.getHost() + uri.getPath();
				} else {
					throw new IllegalStateException("Unsupported application type: " + webapp.getClass().getName());
				}
				log.debug("Real view path: {}", path);
				RequestDispatcher reqdispatcher = act.getRequest().getRequestDispatcher(path);
				AppHubRequest req = act.getRequest().make(path);
				MockHttpServletResponse res = new MockHttpServletResponse();
				reqdispatcher.forward(req, res);
				// Only output with a positive length or non-empty text is parsed; otherwise doc
				// stays null and the view gets nothing.
				boolean content = res.getContentLength()>0 || res.getContentAsString().length()>0;
				Document doc = !content ? null : Jsoup.parse(new ByteArrayInputStream(res.getContentAsByteArray()), act.getCharset(), "");
				// Statuses from 400 to 600 inclusive use the error template. The view's own body
				// goes into the first data-wrapper element when there is one; otherwise an h1 is
				// built, for example "HTTP Status 502 - Offline" for status 502. When no
				// data-wrapper exists, the template is used as it is.
				if (res.getStatus() >= 400 && res.getStatus() <= 600) {
					Document err = getHttpErrorPage(req, act.getCharset(), dispatcher);
					Elements elements = err.select("[data-wrapper]");
					if (elements.size() > 0) {
						if (doc != null) {
							// The nodes are copied first because appendChild removes each node
							// from its old parent, which would alter the list being iterated.
							List<Node> nodes = new ArrayList<>();
							nodes.addAll(doc.body().childNodes());
							for (Node node : nodes) {
								elements.get(0).appendChild(node);
							}
						} else {
							Element e = err.createElement("h1");
							String message = res.getErrorMessage();
							if (res.getStatus() == HttpServletResponse.SC_BAD_GATEWAY) {
								message = "Offline";
							}
							e.text("HTTP Status " + res.getStatus() + (message!=null ? " - " + message : ""));
							elements.get(0).appendChild(e);
						}
					}
					doc = err;
				}
				// Head nodes of the rendered document go to the page head, and body nodes go
				// inside the view element, in their original order.
				if (doc != null) {
					List<Node> nodes = new ArrayList<>();
					nodes.addAll(doc.head().childNodes());
					for (Node node : nodes) {
						act.page().head().appendChild(node);
					}
					nodes = new ArrayList<>();
					nodes.addAll(doc.body().childNodes());
					for (Node node : nodes) {
						view.appendChild(node);
					}
				}
			}
			return act.page();
		} catch (Exception e) {
			throw new ActionException(e);
		}
	}
	
	public Document getHttpErrorPage(AppHubRequest req, String charset, 
			ActionDispatcher dispatcher) throws IOException {
		// Builds the name AH_FrameworkJSP-ERROR-HTTP.html under this class's package directory.
		String resname = "/" + AH_FrameworkJSP.class.getName().replace('.', '/') + "-ERROR-HTTP.html";
		// The leading slash makes the name absolute, so it resolves from the classpath root and
		// not from NgController's package.
		URL url = NgController.class.getResource(resname);
		String html = dispatcher.execute(new AC_ReadString(url.openStream()));
		html = req.replacePlaceholders(html);
		return Jsoup.parse(new ByteArrayInputStream(html.getBytes(charset)), charset, "");
	}

}
