/*
 * Checks the session that the example app shares through Redis. The first answer sets a JSESSIONID
 * cookie and an APPHUB_SESSION cookie holding its Base64 form, and stores the session in Redis. A
 * protected page needs a signed-in user, and a secure link carries hidden parameters only for the
 * session that made it. Cookies are cleared before each test, so each test starts as a new
 * browser.
 */
package co.com.zalmeto.sla.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpCookie;
import java.net.URI;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.http.HttpField;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Needs Redis on localhost:6379. The client keeps the cookies it is sent, as a browser does.
 */
public class SharedSessionTest
{
    static ExampleServer server;

    @BeforeClass
    public static void start( ) throws Exception
    {
        server = new ExampleServer( "src/main/webapp" );
    }

    @AfterClass
    public static void stop( ) throws Exception
    {
        server.stop( );
    }

    @Before
    public void newBrowser( )
    {
        server.cookies( ).removeAll( );
    }

    @Test
    public void firstAnswerSetsTheSessionCookiesAndStoresTheSessionInRedis( ) throws Exception
    {
        ContentResponse res = server.get( "/web/hello.txt" );
        Map< String, String > cookies = new HashMap<>( );
        for ( HttpField field : res.getHeaders( ) )
            if ( field.getName( ).equalsIgnoreCase( "Set-Cookie" ) )
                for ( HttpCookie cookie : HttpCookie.parse( field.getValue( ) ) )
                    cookies.put( cookie.getName( ), cookie.getValue( ) );
        String id = cookies.get( "JSESSIONID" );
        // APPHUB_SESSION decodes to exactly the JSESSIONID value, so both cookies name the same
        // session.
        assertEquals( id, new String( Base64.getDecoder( ).decode( cookies.get( "APPHUB_SESSION" ) ) ) );
        try ( Jedis redis = new Jedis( "localhost", 6379 ) )
        {
            // The session is stored under the key spring:session:sessions: followed by its id.
            assertTrue( redis.exists( "spring:session:sessions:" + id ) );
        }
    }

    @Test
    public void protectedPageNeedsTheSignedInUser( ) throws Exception
    {
        assertEquals( 403, server.get( "/web/account" ).getStatus( ) );
        assertEquals( "Signed in as alice", server.get( "/signin?user=alice" ).getContentAsString( ) );
        ContentResponse res = server.get( "/web/account" );
        assertEquals( 200, res.getStatus( ) );
        assertTrue( res.getContentAsString( ).contains( "<h1 class=\"account\">Signed in as alice</h1>" ) );
    }

    @Test
    public void secureLinkGivesItsParametersToItsOwnSessionAlone( ) throws Exception
    {
        String page = server.get( "/web/visits" ).getContentAsString( );
        assertTrue( page.contains( "Visits: 1" ) );
        // The link's query holds only a secure-hash, with no readable parameters.
        Matcher link = Pattern.compile( "href=\"(/web/visits.jsp\\?secure-hash=[^\"]+)\"" ).matcher( page );
        assertTrue( page, link.find( ) );
        // The page writes the link HTML-escaped, so &amp; is turned back into & before the link is
        // requested.
        String url = link.group( 1 ).replace( "&amp;", "&" );
        assertFalse( url.contains( "order" ) );
        // Following the link in the same session raises the visit count and reveals the parameters
        // order and item that were stored behind the hash.
        page = server.get( url ).getContentAsString( );
        assertTrue( page.contains( "Visits: 2" ) );
        assertTrue( page.contains( "<li>order=42</li>" ) );
        assertTrue( page.contains( "<li>item=book</li>" ) );

        // With the cookies gone the request starts a new session, and the same link is refused
        // with 401.
        server.cookies( ).removeAll( );
        assertEquals( 401, server.get( url ).getStatus( ) );
    }
}
