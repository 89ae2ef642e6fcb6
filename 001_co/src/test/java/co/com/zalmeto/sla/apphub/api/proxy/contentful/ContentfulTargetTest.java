/*
 * Checks how ContentfulTarget turns the path after /contentful into an upstream API URL, which
 * path shapes it refuses, and that its base URI must carry an access_token. Also checks that
 * ContentfulServlet.Cached builds the same cache signature whatever order parameters were added
 * in.
 */
package co.com.zalmeto.sla.apphub.api.proxy.contentful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import co.com.zalmeto.sla.apphub.api.Application;
import co.com.zalmeto.sla.apphub.api.proxy.PropsPlaceholderHelper;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

public class ContentfulTargetTest
{
    /**
     * Builds a GET whose servlet context holds a root context with an Application bean (a lambda
     * answering "UTF-8") and a PropsPlaceholderHelper with "%p{" and "}" delimiters.
     */
    private static MockHttpServletRequest request( String pathInfo, String query )
    {
        StaticWebApplicationContext ctx = new StaticWebApplicationContext( );
        ctx.getBeanFactory( ).registerSingleton( "app", (Application) ( ) -> "UTF-8" );
        ctx.getBeanFactory( ).registerSingleton( "helper", new PropsPlaceholderHelper( "%p{", "}" ) );
        MockServletContext sc = new MockServletContext( );
        sc.setAttribute( WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, ctx );
        MockHttpServletRequest req = new MockHttpServletRequest( sc, "GET", "/contentful" + pathInfo );
        req.setServletPath( "/contentful" );
        req.setPathInfo( pathInfo );
        req.setQueryString( query );
        return req;
    }

    private static String target( String pathInfo, String query ) throws Exception
    {
        ContentfulTarget target = new ContentfulTarget( request( pathInfo, query ) );
        // Scheme, host and port come from the base URI, and its access_token query parameter is
        // carried over.
        target.setBaseUri( "https://cdn.test:8443/?access_token=t0k" );
        return target.getTargetURL( );
    }

    private static void assertRefused( String pathInfo, String message ) throws Exception
    {
        try
        {
            target( pathInfo, null );
            fail( pathInfo );
        }
        catch ( RuntimeException e )
        {
            // Refusals arrive wrapped in a RuntimeException; the message checked is that of its
            // cause.
            assertEquals( message, e.getCause( ).getMessage( ) );
        }
    }

    @Test
    public void pathBecomesTheApiUrlWithTheTokenFirst( ) throws Exception
    {
        // The token comes first, then the client's query, re-encoded so that %20 becomes +.
        assertEquals( "https://cdn.test:8443/spaces/s1/entries/e1?access_token=t0k&locale=es+CO",
            target( "/spaces/s1/entries/e1", "locale=es%20CO" ) );
        // An empty path segment, as in the leading "//", is skipped.
        assertEquals( "https://cdn.test:8443/spaces/s1?access_token=t0k", target( "//spaces/s1", null ) );
        // IDs decoded from the client's path stay one segment upstream
        assertEquals( "https://cdn.test:8443/spaces/s%3F1/entries/e%231?access_token=t0k", target( "/spaces/s?1/entries/e#1", null ) );
    }

    @Test
    public void wrongOrMissingPathElementsAreRefused( ) throws Exception
    {
        // Accepted shapes are spaces/{space}, optionally followed by entries or assets and an ID;
        // anything else, including ".." as an ID, is refused with the message shown.
        assertRefused( "/", "Path element expected after path '/contentful/'" );
        assertRefused( "/entries/s1", "Unexpected path element 'entries' after path '/contentful/'" );
        assertRefused( "/spaces", "Space ID expected after path '/contentful/'" );
        assertRefused( "/spaces/s1/links/x", "Unexpected path element 'links' after path '/contentful/'" );
        assertRefused( "/spaces/s1/assets", "Resource ID expected after path '/contentful/'" );
        assertRefused( "/spaces/s1/entries/..", "Unexpected path element '..' after path '/contentful/'" );
    }

    @Test( expected = IllegalArgumentException.class )
    public void baseUriWithoutTokenIsRefused( ) throws Exception
    {
        new ContentfulTarget( request( "/spaces/s1", null ) ).setBaseUri( "https://cdn.test/?other=1" );
    }

    @Test
    public void cacheSignatureSortsParameterNamesAndValues( )
    {
        MockHttpServletRequest one = request( "/spaces/s1", null );
        // Names and values are added in opposite orders to the two requests, b as 2,1 and as 1,2,
        // to show that both are sorted.
        one.addParameter( "b", "2", "1" );
        one.addParameter( "a", "x" );
        MockHttpServletRequest two = request( "/spaces/s1", null );
        two.addParameter( "a", "x" );
        two.addParameter( "b", "1", "2" );
        String signature = ContentfulServlet.Cached.getSignature( one );
        assertEquals( signature, ContentfulServlet.Cached.getSignature( two ) );
        // The signature lists pathInfo, then each parameter as a JSON array of sorted values, then
        // an empty Headers section, since these requests carry no headers.
        assertEquals( "#---START---#\n[General]\nPathInfo = /spaces/s1\n\n[Parameters]\na = [\"x\"]\nb = [\"1\",\"2\"]\n\n[Headers]\n#---END---#", signature );
    }
}
