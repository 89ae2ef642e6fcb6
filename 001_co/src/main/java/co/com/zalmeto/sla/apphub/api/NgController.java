/*
 * Spring MVC controller for Angular applets addressed by a name segment. The bare "{name}" path
 * returns a bundled HTML page in public mode, with request placeholders filled in. The deps and
 * hook paths map the name to a fixed file, and the js, html, css and res paths pass the request
 * path on. Those String results are view names that Spring's view resolvers turn into content, and
 * produces limits each match to requests that accept that content type.
 */
package co.com.zalmeto.sla.apphub.api;

import co.com.zalmeto.sla.apphub.api.proxy.AppHubRequest;
import co.com.zalmeto.sla.apphub.api.proxy.ProxyRequest;
import co.com.zalmeto.sla.apphub.api.proxy.dispatch.AC_ReadString;
import co.com.zalmeto.sla.commons.dispatch.ActionDispatcher;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.HandlerMapping;

@Controller
public class NgController
{
    private static final Logger log = LoggerFactory.getLogger( NgController.class );

    @RequestMapping( path =
    {
        "{name}"
    } )
    public ResponseEntity< String > applet( final HttpServletRequest req, @PathVariable( "name" ) String name )
        throws IOException
    {
        log.debug( "Connection mode: {}", AppHubRequest.get( req ).getConnectionMode( ) );
        // Only public mode gets a page; any other connection mode returns null.
        if ( AppHubRequest.get( req ).getConnectionMode( ) == ProxyRequest.ConnectionMode.PUBLIC )
        {
            // The endpoint template is set before the placeholders are filled in, the same order
            // the other controllers use.
            AppHubRequest.get( req ).getEndpoint( ).setTemplate( "ng-controller-default" );

            String resname;
            // The page must sit on the classpath at
            // "/co/com/zalmeto/sla/apphub/api/NgController.html".
            resname = "/" + NgController.class.getName( ).replace( '.', '/' ) + ".html";

            URL url;
            url = NgController.class.getResource( resname );

            ActionDispatcher dispatcher;
            dispatcher = AppHubRequest.get( req ).ctx( ).getBean( ActionDispatcher.class );

            AC_ReadString action;
            // Read through the ActionDispatcher bean, whose execute returns the page text.
            action = new AC_ReadString( url.openStream( ) );

            String html;
            html = dispatcher.execute( action );
            html = AppHubRequest.get( req ).replacePlaceholders( html );

            // Wrapped in a ResponseEntity, so the HTML is written as the body rather than resolved
            // as a view.
            return ResponseEntity.ok( ).body( html );
        }

        return null;
    }

    @RequestMapping( path =
    {
        "{name}/deps"
    }, produces = MediaType.APPLICATION_JSON_VALUE )
    public String dependencies( HttpServletRequest req, @PathVariable( "name" ) String name )
        throws IOException
    {
        // Returned as a view name: for name "cart" the view "cart/deps.json" is rendered.
        return name + "/deps.json";
    }

    @RequestMapping( path =
    {
        "{name}/hook"
    }, produces = "application/javascript" )
    public String hook( HttpServletRequest req, @PathVariable( "name" ) String name )
        throws IOException
    {
        // For name "cart" this gives the view "cart/init.js".
        return name + "/init.js";
    }

    @RequestMapping( path =
    {
        "{name}/js/**"
    }, produces = "application/javascript" )
    public String js( HttpServletRequest req, @PathVariable( "name" ) String name )
        throws IOException
    {
        String uri = (String) req.getAttribute( HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE );
        // The leading slash is dropped so the path works as a relative view name:
        // "/cart/js/app.js" becomes "cart/js/app.js".
        if ( uri.startsWith( "/" ) )
            uri = uri.substring( 1 );
        return uri;
    }

    @RequestMapping( path =
    {
        "{name}/html/**"
    }, produces = "text/html" )
    public String html( HttpServletRequest req, @PathVariable( "name" ) String name )
        throws IOException
    {
        String uri = (String) req.getAttribute( HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE );
        // Same stripping as js: "/cart/html/view.html" becomes "cart/html/view.html".
        if ( uri.startsWith( "/" ) )
            uri = uri.substring( 1 );
        return uri;
    }

    @RequestMapping( path =
    {
        "{name}/css/**"
    }, produces = "text/css" )
    public String css( HttpServletRequest req, @PathVariable( "name" ) String name )
        throws IOException
    {
        String uri = (String) req.getAttribute( HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE );
        // Same stripping: "/cart/css/site.css" becomes "cart/css/site.css".
        if ( uri.startsWith( "/" ) )
            uri = uri.substring( 1 );
        return uri;
    }

    @RequestMapping( path =
    {
        "{name}/res/**"
    } )
    public String res( HttpServletRequest req, @PathVariable( "name" ) String name )
        throws IOException
    {
        // With no produces attribute, this mapping has no content-type limit; the path is stripped
        // the same way as the others.
        String uri = (String) req.getAttribute( HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE );
        if ( uri.startsWith( "/" ) )
            uri = uri.substring( 1 );
        return uri;
    }
}
