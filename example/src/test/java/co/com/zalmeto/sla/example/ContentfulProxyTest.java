/*
 * Runs the example app in Jetty in front of a content API stub started as a child process, with
 * Redis database 1 as the response cache. Tests run in name order so that the test that stops the
 * stub runs last; the 404 check in the other test needs the stub alive. The upstream URI is passed
 * to the app through a system property that is set before the server is built.
 */
package co.com.zalmeto.sla.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.jetty.client.api.ContentResponse;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import redis.clients.jedis.Jedis;

/**
 * The last test stops the stand-in to see the cache answer alone. Needs Redis on localhost:6379 (see README); starts the Contentful stand-in itself.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class ContentfulProxyTest
{
    static ExampleServer server;
    static Process stub;

    @BeforeClass
    public static void start( ) throws Exception
    {
        int port = ExampleServer.freePort( );
        stub = ExampleServer.startStub( "contentful/ContentfulApiStub.java", port, "test-token", "../stubs/contentful/data" );
        try ( Jedis redis = new Jedis( "localhost", 6379 ) )
        {
            redis.select( 1 );
            // The key is written before the server starts, so its later absence shows that the app
            // cleared database 1 at startup.
            redis.set( "left-from-an-earlier-run", "x" );
        }
        // This must be set before the server is built, because the app takes its upstream URI,
        // including the token the stub expects, from this property.
        System.setProperty( "contentful.base-uri", "http://localhost:" + port + "/?access_token=test-token" );
        server = new ExampleServer( "src/main/webapp" );
    }

    @AfterClass
    public static void stop( ) throws Exception
    {
        server.stop( );
        stub.destroy( );
    }

    @Test
    public void entriesAreProxiedResolvedAndCachedInRedis( ) throws Exception
    {
        try ( Jedis redis = new Jedis( "localhost", 6379 ) )
        {
            redis.select( 1 );
            assertNull( "the cache is flushed at start", redis.get( "left-from-an-earlier-run" ) );
        }
        ContentfulResponse plain = get( "/contentful/spaces/demo/entries/welcome" );
        // The body is expected to keep its two-space indented JSON layout.
        assertTrue( plain.text.contains( "\n  \"sys\": {\n" ) );
        assertEquals( "Link", plain.json.getAsJsonObject( "fields" ).getAsJsonObject( "author" ).getAsJsonObject( "sys" ).get( "type" ).getAsString( ) );
        // Even though gzip is accepted, the proxied answer comes back with no Content-Encoding and
        // no ETag.
        assertNull( plain.response.getHeaders( ).get( "Content-Encoding" ) );
        assertNull( plain.response.getHeaders( ).get( "ETag" ) );

        // With ?resolve, link objects are replaced by the entries and assets they point to.
        JsonObject resolved = get( "/contentful/spaces/demo/entries/welcome?resolve" ).json.getAsJsonObject( "fields" );
        assertEquals( "Ana Ruiz", resolved.getAsJsonObject( "author" ).getAsJsonObject( "fields" ).get( "name" ).getAsString( ) );
        assertEquals( "Asset", resolved.getAsJsonObject( "photo" ).getAsJsonObject( "sys" ).get( "type" ).getAsString( ) );
        assertEquals( "Our logo", resolved.getAsJsonObject( "photo" ).get( "caption" ).getAsString( ) );
        // ana links back to welcome: the link to ana inside that welcome stays a link
        JsonObject home = resolved.getAsJsonObject( "author" ).getAsJsonObject( "fields" ).getAsJsonObject( "home" ).getAsJsonObject( "fields" );
        // Expansion stops at an entry that is already being expanded, so the cycle from welcome to
        // its author and back to welcome ends in a link instead of recursing.
        assertEquals( "Link", home.getAsJsonObject( "author" ).getAsJsonObject( "sys" ).get( "type" ).getAsString( ) );

        // Waiting for the process to exit means no later request can reach the stub, so matching
        // text shows the answer came from the Redis cache.
        stub.destroy( );
        stub.waitFor( );
        assertEquals( plain.text, get( "/contentful/spaces/demo/entries/welcome" ).text );
    }

    @Test
    public void anUpstreamErrorPassesOnAndAWrongPathFails( ) throws Exception
    {
        ContentResponse missing = server.get( "/contentful/spaces/demo/entries/nobody" );
        // A missing entry keeps the upstream 404 status and its error body.
        assertEquals( 404, missing.getStatus( ) );
        assertTrue( missing.getContentAsString( ).contains( "\"NotFound\"" ) );
        ContentResponse wrong = server.get( "/contentful/foo" );
        // A path outside the entry API fails inside the app with 500, and no upstream JSON appears
        // in the body.
        assertEquals( 500, wrong.getStatus( ) );
        assertFalse( wrong.getContentAsString( ).contains( "\"sys\"" ) );
    }

    static class ContentfulResponse
    {
        ContentResponse response;
        String text;
        JsonObject json;
    }

    /**
     * Sends the request for host example.localdomain with gzip accepted, requires status 200, and
     * parses the body as a JSON object. A non-200 answer or a body that is not a JSON object fails
     * the calling test.
     */
    private static ContentfulResponse get( String path ) throws Exception
    {
        ContentfulResponse res = new ContentfulResponse( );
        res.response = server.request( "example.localdomain", path ).header( "Accept-Encoding", "gzip" ).send( );
        assertEquals( 200, res.response.getStatus( ) );
        res.text = res.response.getContentAsString( );
        res.json = JsonParser.parseString( res.text ).getAsJsonObject( );
        return res;
    }
}
