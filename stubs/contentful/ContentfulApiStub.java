/*
 * Stand-in for the Contentful delivery API (it can't be had here), for the example guest app's
 * /contentful proxy. It answers GET /spaces/{space}, /spaces/{space}/entries/{id} and
 * /spaces/{space}/assets/{id} with the JSON files {data}/{space}/space.json,
 * {data}/{space}/entries/{id}.json and {data}/{space}/assets/{id}.json: 401 when access_token is
 * not the token it was started with, 404 when there is no such file, gzip when the request
 * accepts it. It prints each request it answers.
 *
 * Run with the JDK alone: java ContentfulApiStub.java PORT TOKEN DATA-DIR
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.GZIPOutputStream;

public class ContentfulApiStub
{
    public static void main( String[ ] args ) throws IOException
    {
        int port = Integer.parseInt( args[ 0 ] );
        String token = args[ 1 ];
        Path data = Paths.get( args[ 2 ] );
        HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
        server.createContext( "/", exchange -> {
            try
            {
                answer( exchange, token, data );
            }
            finally
            {
                exchange.close( );
            }
        } );
        server.start( );
        System.out.println( "Contentful stand-in on port " + port + ", data in " + data.toAbsolutePath( ) );
    }

    private static void answer( HttpExchange exchange, String token, Path data ) throws IOException
    {
        String path = exchange.getRequestURI( ).getPath( );
        System.out.println( exchange.getRequestMethod( ) + " " + path );
        // Only the access_token query parameter is read here, so a request that sends its token in
        // an Authorization Bearer header, which the Contentful delivery API also accepts, gets 401
        // from this stub.
        if ( !token.equals( param( exchange.getRequestURI( ).getRawQuery( ), "access_token" ) ) )
        {
            send( exchange, 401, "{\"sys\":{\"type\":\"Error\",\"id\":\"AccessTokenInvalid\"},\"message\":\"The access token you sent could not be found or is invalid.\"}" );
            return;
        }
        Path file = null;
        String[ ] parts = path.split( "/" );
        boolean safe = path.matches( "(/[A-Za-z0-9_-]+)+" );
        // Only these two path shapes map to a file, so collection paths such as
        // /spaces/{space}/entries and environment paths such as
        // /spaces/{space}/environments/{env}/entries/{id}, which the Contentful delivery API
        // serves, get 404 here.
        if ( safe && parts.length == 3 && parts[ 1 ].equals( "spaces" ) )
            file = data.resolve( parts[ 2 ] ).resolve( "space.json" );
        else if ( safe && parts.length == 5 && parts[ 1 ].equals( "spaces" ) && ( parts[ 3 ].equals( "entries" ) || parts[ 3 ].equals( "assets" ) ) )
            file = data.resolve( parts[ 2 ] ).resolve( parts[ 3 ] ).resolve( parts[ 4 ] + ".json" );
        if ( !"GET".equals( exchange.getRequestMethod( ) ) || file == null || !Files.isRegularFile( file ) )
        {
            send( exchange, 404, "{\"sys\":{\"type\":\"Error\",\"id\":\"NotFound\"},\"message\":\"The resource could not be found.\"}" );
            return;
        }
        send( exchange, 200, new String( Files.readAllBytes( file ), StandardCharsets.UTF_8 ) );
    }

    private static String param( String query, String name )
    {
        if ( query == null )
            return null;
        for ( String pair : query.split( "&" ) )
        {
            int eq = pair.indexOf( '=' );
            if ( eq > 0 && pair.substring( 0, eq ).equals( name ) )
                return URLDecoder.decode( pair.substring( eq + 1 ), StandardCharsets.UTF_8 );
        }
        return null;
    }

    private static void send( HttpExchange exchange, int status, String json ) throws IOException
    {
        byte[ ] body = json.getBytes( StandardCharsets.UTF_8 );
        String accept = exchange.getRequestHeaders( ).getFirst( "Accept-Encoding" );
        if ( accept != null && accept.toLowerCase( ).contains( "gzip" ) )
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream( );
            try ( GZIPOutputStream gzip = new GZIPOutputStream( bytes ) )
            {
                gzip.write( body );
            }
            body = bytes.toByteArray( );
            exchange.getResponseHeaders( ).set( "Content-Encoding", "gzip" );
        }
        exchange.getResponseHeaders( ).set( "Content-Type", "application/vnd.contentful.delivery.v1+json" );
        exchange.getResponseHeaders( ).set( "ETag", "\"" + Integer.toHexString( json.hashCode( ) ) + "\"" );
        exchange.sendResponseHeaders( status, body.length );
        try ( OutputStream out = exchange.getResponseBody( ) )
        {
            out.write( body );
        }
    }
}
