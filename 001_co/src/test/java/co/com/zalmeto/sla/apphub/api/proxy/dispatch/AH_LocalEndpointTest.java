/*
 * Checks how AH_LocalEndpoint picks a target framework from the first path element of the request
 * URI. The elements ng, web and faces select the Angular, JSP and JSF frameworks. A root path
 * gives the "local" app with no framework, and an Angular path without an applet name fails.
 */
package co.com.zalmeto.sla.apphub.api.proxy.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import co.com.zalmeto.sla.apphub.api.Endpoint;
import co.com.zalmeto.sla.apphub.api.JsfTargetFramework;
import co.com.zalmeto.sla.apphub.api.JspTargetFramework;
import co.com.zalmeto.sla.apphub.api.NgTargetFramework;
import co.com.zalmeto.sla.apphub.api.proxy.AppHubRequest;
import co.com.zalmeto.sla.commons.dispatch.ActionException;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class AH_LocalEndpointTest
{
    private static Endpoint endpoint( String uri )
    {
        // Runs the action with null for its first two arguments; the request reaches it inside an
        // AC_Endpoint.
        return new AH_LocalEndpoint( ).execute( null, null, new AC_Endpoint( new AppHubRequest( new MockHttpServletRequest( "GET", uri ) ) ) );
    }

    @Test
    public void firstPathElementSelectsTheFramework( )
    {
        NgTargetFramework ng = (NgTargetFramework) endpoint( "/ng/hello" ).getTargetFramework( );
        assertEquals( "hello", ng.getName( ) );
        assertFalse( ng.isResourceRequest( ) );
        // A leading double slash is tolerated, and a path past the applet name, such as
        // js/main.js, makes it a resource request.
        assertTrue( ( (NgTargetFramework) endpoint( "//ng/hello/js/main.js" ).getTargetFramework( ) ).isResourceRequest( ) );
        assertTrue( ( (JspTargetFramework) endpoint( "/web/hello.txt" ).getTargetFramework( ) ).isResourceRequest( ) );
        assertFalse( ( (JsfTargetFramework) endpoint( "/faces/page" ).getTargetFramework( ) ).isResourceRequest( ) );
        Endpoint root = endpoint( "/" );
        assertEquals( "local", root.getAppInfo( ).getName( ) );
        assertNull( root.getTargetFramework( ) );
    }

    @Test
    public void angularPathWithoutAppletNameFails( )
    {
        try
        {
            // The ActionException's cause carries the message.
            endpoint( "/ng" );
            fail( );
        }
        catch ( ActionException e )
        {
            assertEquals( "Path does not define the angular applet's name", e.getCause( ).getMessage( ) );
        }
    }
}
