/*
 * Spring MVC controller that catches every path under its mapping and classifies it the way
 * FacesController does: a path ending in a dot plus letters or digits is a file, and anything else
 * is a template. In public mode a template request gets a bundled HTML page as a ResponseEntity
 * body. A file request returns its own path as a view name for Spring's view resolvers. Other
 * cases throw UnsupportedOperationException.
 */
package co.com.zalmeto.sla.apphub.api;

import co.com.zalmeto.sla.apphub.api.proxy.AppHubRequest;
import co.com.zalmeto.sla.apphub.api.proxy.ProxyRequest;
import co.com.zalmeto.sla.apphub.api.proxy.dispatch.AC_ReadString;
import co.com.zalmeto.sla.commons.dispatch.ActionDispatcher;

import java.net.URL;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.view.InternalResourceViewResolver;
import org.springframework.web.servlet.view.JstlView;

@Controller
public class JspController
{
    private static final Logger log = LoggerFactory.getLogger( JspController.class );

    public static enum ResourceType
    {
        TEMPLATE, FILE
    }

    private InternalResourceViewResolver resolver;

    public JspController( InternalResourceViewResolver resolver )
    {
        this.resolver = resolver;
    }

    /**
     * Same test as page: "app/main.js" is a resource, "login" is not.
     */
    public static boolean isResource( String uri )
    {
        ResourceType type;
        type = uri.matches( ".*\\.[a-zA-Z0-9]+$" ) ? ResourceType.FILE : ResourceType.TEMPLATE;
        return type == ResourceType.FILE;
    }

    @RequestMapping( path =
    {
        "/**"
    } )
    public Object page( HttpServletRequest req,
        @RequestParam Map< String, String > allRequestParams, Locale locale )
        throws Exception
    {
        String uri = (String) req.getAttribute( HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE );
        ResourceType type;
        type = uri.matches( ".*\\.[a-zA-Z0-9]+$" ) ? ResourceType.FILE : ResourceType.TEMPLATE;
        log.debug( "Request received: mode={}, type={}, uri={}", AppHubRequest.get( req ).getConnectionMode( ),
            type, uri );

        if ( AppHubRequest.get( req ).getConnectionMode( ) == ProxyRequest.ConnectionMode.PUBLIC && type == ResourceType.TEMPLATE )
        {
            // Public template page; the endpoint template is set before the placeholders are
            // filled in.
            AppHubRequest.get( req ).getEndpoint( ).setTemplate( "jsp-controller-default" );

            String resname;
            // Resolves to "/co/com/zalmeto/sla/apphub/api/JspController.html" on the classpath.
            resname = "/" + JspController.class.getName( ).replace( '.', '/' ) + ".html";

            URL url;
            url = JspController.class.getResource( resname );

            ActionDispatcher dispatcher;
            dispatcher = AppHubRequest.get( req ).ctx( ).getBean( ActionDispatcher.class );

            AC_ReadString action;
            action = new AC_ReadString( url.openStream( ) );

            String html;
            html = dispatcher.execute( action );
            html = AppHubRequest.get( req ).replacePlaceholders( html );

            // Returned as a ResponseEntity, so Spring writes the HTML as the body instead of
            // treating it as a view name.
            return ResponseEntity.ok( ).body( html );

        }
        else if ( AppHubRequest.get( req ).getConnectionMode( ) == ProxyRequest.ConnectionMode.PROXY
            && type == ResourceType.TEMPLATE )
        {
            JstlView view = (JstlView) resolver.resolveViewName( "login", locale );
            String respath = view.getUrl( );

            URL url;
            url = req.getServletContext( ).getResource( respath );

            throw new UnsupportedOperationException( );
        }
        if ( type == ResourceType.FILE )
        {
            // A controller that returns a String hands Spring a view name, so this file path goes
            // to the view resolvers.
            return uri;
        }
        // Reached only when the path is a template and the mode is neither public nor proxy.
        throw new UnsupportedOperationException( "Cannot determine the requested resource" );
    }

    public static void main( String[] args )
    {
        System.out.println( "hola".matches( ".*\\.[a-zA-Z0-9]+$" ) );
    }

}
