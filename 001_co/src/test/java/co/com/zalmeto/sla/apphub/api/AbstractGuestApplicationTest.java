package co.com.zalmeto.sla.apphub.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletRegistration;

import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

public class AbstractGuestApplicationTest
{
    private final Map< String, String[ ] > mappings = new HashMap<>( );

    /**
     * Builds a ServletContext from a dynamic proxy. getAttribute answers only the root context
     * key, and getServletRegistration answers only names in mappings, with a registration whose
     * getMappings returns them; every other call returns null.
     */
    private ServletContextEvent event( )
    {
        Object root = new StaticWebApplicationContext( );
        ServletContext sc = (ServletContext) Proxy.newProxyInstance( getClass( ).getClassLoader( ), new Class< ? >[ ] { ServletContext.class },
            ( p, m, args ) -> {
                if ( m.getName( ).equals( "getAttribute" ) )
                    return WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE.equals( args[ 0 ] ) ? root : null;
                if ( m.getName( ).equals( "getServletRegistration" ) && mappings.containsKey( args[ 0 ] ) )
                    return Proxy.newProxyInstance( getClass( ).getClassLoader( ), new Class< ? >[ ] { ServletRegistration.class },
                        ( q, n, a ) -> n.getName( ).equals( "getMappings" ) ? Arrays.asList( mappings.get( args[ 0 ] ) ) : null );
                return null;
            } );
        return new ServletContextEvent( sc );
    }

    private void assertRefused( String message )
    {
        try
        {
            // A fresh anonymous subclass per call, so each refusal is checked against the current
            // mappings alone.
            new AbstractGuestApplication( ) { }.contextInitialized( event( ) );
            fail( );
        }
        catch ( IllegalArgumentException e )
        {
            assertEquals( message, e.getMessage( ) );
        }
    }

    @Test
    public void servletPathsComeFromTheirOneWildcardMapping( )
    {
        mappings.put( "@ng-applet", new String[ ] { " /apps/ng/* " } );
        AbstractGuestApplication app = new AbstractGuestApplication( ) { };
        app.contextInitialized( event( ) );
        assertEquals( "/apps/ng", app.getNgAppletContextPath( ) );
        try
        {
            app.getSiteContextPath( );
            fail( );
        }
        catch ( IllegalStateException e )
        {
            assertEquals( "A servlet with name '@site' was not found", e.getMessage( ) );
        }
    }

    @Test
    public void servletWithTwoMappingsOrNoWildcardIsRefused( )
    {
        // Each refusal is an IllegalArgumentException from contextInitialized, and its message is
        // compared word for word.
        mappings.put( "@site", new String[ ] { "/web/*", "/site/*" } );
        assertRefused( "The servlet '@site' should only have one url mapping" );
        mappings.put( "@site", new String[ ] { "/web" } );
        assertRefused( "The mapping for sevlet '@site' should end with '/*'" );
    }
}
