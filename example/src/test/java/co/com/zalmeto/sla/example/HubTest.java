/*
 * Starts the example app, then a hub app from the stubs directory that proxies to it under
 * /apps/example. The guest's address reaches the hub through a system property set between the two
 * starts. Tests run in name order because the last one stops the guest, to check that the hub
 * answers 502 within ten seconds.
 */
package co.com.zalmeto.sla.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.jetty.client.api.ContentResponse;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The example app behind the hub stand-in (stubs/hub). The last test stops the example app. Needs
 * Redis on localhost:6379.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class HubTest
{
    static ExampleServer guest;
    static ExampleServer hub;

    @BeforeClass
    public static void start( ) throws Exception
    {
        guest = new ExampleServer( "src/main/webapp" );
        // This must be set before the hub is built, since the hub takes the guest's address from
        // it.
        System.setProperty( "hub.example.url", "http://localhost:" + guest.port( ) );
        // The hub's own classes come from its build output because the test class path lacks them.
        hub = new ExampleServer( "../stubs/hub/src/main/webapp", "../stubs/hub/target/classes" );
    }

    @AfterClass
    public static void stop( ) throws Exception
    {
        hub.stop( );
        guest.stop( );
    }

    private static ContentResponse get( String path ) throws Exception
    {
        return hub.request( "hub.localdomain", path ).send( );
    }

    @Test
    public void guestPageGetsTheHubsPlaceholders( ) throws Exception
    {
        String html = get( "/apps/example/web/page.jsp" ).getContentAsString( );
        assertTrue( html, html.contains( "A JSP page of example on localdomain" ) );
        assertTrue( html, html.contains( "Hub //hub.localdomain:" + hub.port( ) + ", app root /apps/example." ) );
        // a parameter without a value goes on without one
        assertTrue( get( "/apps/example/web/visits.jsp?flag" ).getContentAsString( ).contains( "<li>flag=</li>" ) );
    }

    @Test
    public void protectedMappingNeedsTheSignedInUser( ) throws Exception
    {
        assertEquals( 200, get( "/apps/example/web/hello.txt" ).getStatus( ) );
        assertEquals( 403, get( "/apps/example/web/account.jsp" ).getStatus( ) );
        // Signing in on the hub puts the user into the shared session, which the guest's protected
        // page then accepts.
        assertEquals( "Signed in as bob", get( "/signin?user=bob" ).getContentAsString( ) );
        ContentResponse res = get( "/apps/example/web/account.jsp" );
        assertEquals( 200, res.getStatus( ) );
        assertTrue( res.getContentAsString( ).contains( "Signed in as bob" ) );
    }

    @Test
    public void templatePageExpandsTheGuestsViewsThroughTheCoreProxyPath( ) throws Exception
    {
        // A hub template page pulls in the guest's JSP, JSF and applet views, with every guest URL
        // rewritten under /apps/example.
        String html = get( "/pages/demo.html" ).getContentAsString( );
        assertTrue( html.contains( "<h1 class=\"page\">A JSP page of example on localdomain</h1>" ) );
        assertTrue( html.contains( "<h2 class=\"faces\">A JSF page of example on localdomain</h2>" ) );
        assertTrue( html.contains( "src=\"/apps/example/ng/hello/js/main.js\"" ) );
        assertTrue( html.contains( "\"@ng/example/hello/js\":\"/apps/example/ng/hello/js\"" ) );
        assertTrue( html.contains( "src=\"/apps/example/ng/hello/hook\"" ) );
    }

    @Test
    public void withTheGuestDownTheProxyAnswers502( ) throws Exception
    {
        guest.stop( );
        // Timing the request checks that the failed connection ends the call quickly instead of
        // waiting for a long timeout.
        long start = System.currentTimeMillis( );
        assertEquals( 502, get( "/apps/example/web/page.jsp" ).getStatus( ) );
        assertTrue( System.currentTimeMillis( ) - start < 10000 );
    }
}
