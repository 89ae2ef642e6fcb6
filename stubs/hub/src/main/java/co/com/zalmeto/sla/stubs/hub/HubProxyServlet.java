package co.com.zalmeto.sla.stubs.hub;

import co.com.zalmeto.sla.apphub.api.proxy.AppHubRequest;
import co.com.zalmeto.sla.apphub.api.proxy.GuestAppTarget;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.proxy.GenericJettyProxy;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The hub stand-in's core proxy path: each request goes on to its guest app.
 */
public class HubProxyServlet extends HttpServlet
{
    @Override
    protected void service( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException
    {
        GenericJettyProxy proxy = WebApplicationContextUtils.getRequiredWebApplicationContext( getServletContext( ) )
            .getBean( "hub.proxy", GenericJettyProxy.class );
        proxy.service( new GuestAppTarget( AppHubRequest.get( req ) ), res );
    }
}
