/*
 * Servlet that wraps a JSF FacesServlet: the lifecycle calls init, destroy, getServletConfig and
 * getServletInfo pass straight to it, and service decides per request. A path ending in a dot plus
 * letters or digits counts as a file and goes to the FacesServlet; in proxy mode its servlet path
 * is first rewritten through placeholders. A path without such an ending counts as a template, and
 * in public mode it is answered with a bundled HTML page stored next to this class. A template
 * request in any other mode throws UnsupportedOperationException.
 */
package co.com.zalmeto.sla.apphub.api;

import co.com.zalmeto.sla.apphub.api.proxy.AppHubRequest;
import co.com.zalmeto.sla.apphub.api.proxy.ProxyRequest;
import co.com.zalmeto.sla.apphub.api.proxy.dispatch.AC_ReadString;
import co.com.zalmeto.sla.commons.dispatch.ActionDispatcher;

import java.io.IOException;
import java.net.URL;

import javax.faces.webapp.FacesServlet;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FacesController implements Servlet
{
    private static final Logger log = LoggerFactory.getLogger( FacesController.class );

    /**
     * Outcome of the extension test on the request path.
     */
    public static enum ResourceType
    {
        TEMPLATE, FILE
    }

    /**
     * Created in the constructor and set up through init, so init must run before service.
     */
    private FacesServlet faces;

    public FacesController( )
    {
        this.faces = new FacesServlet( );
    }

    /**
     * Uses the same regex as service: "/css/site.css" is a resource, while "/home" and
     * "/v1.2/page" are not, because the dot must be followed only by letters or digits up to the
     * end.
     */
    public static boolean isResource( String uri )
    {
        ResourceType type;
        type = uri.matches( ".*\\.[a-zA-Z0-9]+$" ) ? ResourceType.FILE : ResourceType.TEMPLATE;
        return type == ResourceType.FILE;
    }

    @Override
    public void destroy( )
    {
        this.faces.destroy( );
    }

    @Override
    public ServletConfig getServletConfig( )
    {
        return this.faces.getServletConfig( );
    }

    @Override
    public String getServletInfo( )
    {
        return this.faces.getServletInfo( );
    }

    @Override
    public void init( ServletConfig cfg ) throws ServletException
    {
        this.faces.init( cfg );
    }

    @Override
    public void service( ServletRequest request, ServletResponse response ) throws ServletException, IOException
    {
        AppHubRequest req = AppHubRequest.get( request );
        HttpServletResponse res = (HttpServletResponse) response;

        // The test runs on the path info, so the servlet path prefix plays no part in it.
        String uri = req.getPathInfo( );
        ResourceType type;
        type = uri.matches( ".*\\.[a-zA-Z0-9]+$" ) ? ResourceType.FILE : ResourceType.TEMPLATE;
        log.debug( "Request received: mode={}, type={}, uri={}", AppHubRequest.get( req ).getConnectionMode( ),
            type, uri );

        if ( AppHubRequest.get( req ).getConnectionMode( ) == ProxyRequest.ConnectionMode.PUBLIC && type == ResourceType.TEMPLATE )
        {
            Application app;
            // Looked up here only to take the response charset.
            app = req.ctx( ).getBean( Application.class );

            // Set on the request's endpoint before the placeholders are filled in.
            AppHubRequest.get( req ).getEndpoint( ).setTemplate( "faces-xhtml-controller-default" );

            String resname;
            // Built from the class name, so the page must sit on the classpath at
            // "/co/com/zalmeto/sla/apphub/api/FacesController.html".
            resname = "/" + FacesController.class.getName( ).replace( '.', '/' ) + ".html";

            URL url;
            url = FacesController.class.getResource( resname );

            ActionDispatcher dispatcher;
            dispatcher = AppHubRequest.get( req ).ctx( ).getBean( ActionDispatcher.class );

            AC_ReadString action;
            // The stream is read through the application's ActionDispatcher rather than directly,
            // and execute returns the text.
            action = new AC_ReadString( url.openStream( ) );

            String html;
            html = dispatcher.execute( action );
            // Placeholders in the page are resolved against this request before the page is
            // written.
            html = AppHubRequest.get( req ).replacePlaceholders( html );

            res.setContentType( "text/html" );
            // The charset comes from the Application bean; for AbstractGuestApplication it is
            // ISO-8859-1 unless a subclass overrides it.
            res.setCharacterEncoding( app.getCharacterEncoding( ) );
            res.getWriter( ).append( html );
        }
        else if ( type == ResourceType.FILE )
        {
            HttpServletRequestWrapper wrapper;
            // Only getServletPath changes; every other call goes to the original request.
            wrapper = new HttpServletRequestWrapper( req )
            {
                @Override
                public String getServletPath( )
                {
                    // In proxy mode the servlet path gets the tunnel and app name placeholders as
                    // a prefix, and these are then resolved. For a servlet path "/faces", the
                    // FacesServlet sees "%p{apphub.tunnel}/%p{app.name}/faces" with both
                    // placeholders filled in.
                    if ( req.getConnectionMode( ) == ProxyRequest.ConnectionMode.PROXY )
                    {
                        String path;
                        path = "%p{apphub.tunnel}/%p{app.name}" + super.getServletPath( );
                        path = req.replacePlaceholders( path );
                        return path;
                    }
                    return super.getServletPath( );
                }

            };
            this.faces.service( wrapper, response );
        }
        else
        {
            // Reached only by a template request outside public mode.
            throw new UnsupportedOperationException( "Cannot determine the requested resource" );
        }
    }
}
