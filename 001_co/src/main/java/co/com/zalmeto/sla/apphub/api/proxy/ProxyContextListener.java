/*
 * Hands Spring's request-context listener an AppHubRequest wrapping the incoming request instead
 * of the raw one. As a result, the request Spring binds to the thread for the rest of the request
 * is the wrapper.
 */
package co.com.zalmeto.sla.apphub.api.proxy;

import javax.servlet.ServletRequestEvent;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextListener;

public class ProxyContextListener extends RequestContextListener {

    @Override
    public void requestInitialized(ServletRequestEvent requestEvent) {
        ServletRequestEvent evt = new ServletRequestEvent(
            requestEvent.getServletContext(),
            new AppHubRequest((HttpServletRequest)requestEvent.getServletRequest())
        );
        super.requestInitialized(evt);
    }
}
