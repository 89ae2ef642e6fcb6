package co.com.zalmeto.sla.example;

import java.io.IOException;
import java.net.CookieStore;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.WWWAuthenticationProtocolHandler;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.eclipse.jetty.xml.XmlConfiguration;

/**
 * Runs a web app (its own web.xml and Spring XML) in Jetty with the example's jetty.xml on a free
 * port, and sends it requests as a browser would.
 */
public class ExampleServer
{
    public static final String ACCEPT = "text/html,application/xhtml+xml,*/*;q=0.8";

    private final Server server = new Server( );

    private final HttpClient client = new HttpClient( );

    public ExampleServer( String webapp ) throws Exception
    {
        this( webapp, null );
    }

    /**
     * @param classes the app's own classes, where the test class path lacks them
     */
    public ExampleServer( String webapp, String classes ) throws Exception
    {
        System.setProperty( "http.port", "0" );
        new XmlConfiguration( Resource.newResource( "../jetty.xml" ) ).configure( server );
        WebAppContext context = new WebAppContext( webapp, "/" );
        context.setParentLoaderPriority( true );
        context.setExtraClasspath( classes );
        // The library's own Jetty classes come from the test class path, as jetty:run takes them
        // from the app's libraries.
        context.getServerClasspathPattern( ).add( "-org.eclipse.jetty.proxy.", "-org.eclipse.jetty.client." );
        context.setConfigurations( new Configuration[ ]
        {
            new AnnotationConfiguration( ), new WebInfConfiguration( ), new WebXmlConfiguration( ),
            new MetaInfConfiguration( ), new FragmentConfiguration( ), new JettyWebXmlConfiguration( )
        } );
        server.setHandler( context );
        server.start( );
        client.setFollowRedirects( false );
        client.start( );
        // A 401 comes back as it is, as a browser shows it.
        client.getProtocolHandlers( ).remove( WWWAuthenticationProtocolHandler.NAME );
    }

    public int port( )
    {
        return ( (ServerConnector) server.getConnectors( )[ 0 ] ).getLocalPort( );
    }

    /**
     * A request to this server for the given host (without port), e.g. "example.localdomain".
     */
    public Request request( String host, String path )
    {
        return client.newRequest( "http://localhost:" + port( ) + path ).header( "Host", host + ":" + port( ) )
            .header( "Accept", ACCEPT );
    }

    public CookieStore cookies( )
    {
        return client.getCookieStore( );
    }

    public ContentResponse get( String path ) throws Exception
    {
        return request( "example.localdomain", path ).send( );
    }

    public void stop( ) throws Exception
    {
        client.stop( );
        server.stop( );
    }

    /**
     * Starts a stand-in of stubs/ (a single-file Java program) with the given arguments, its port
     * first, and waits until it listens.
     */
    public static Process startStub( String file, int port, String... args ) throws Exception
    {
        List< String > command = new ArrayList<>( Arrays.asList( Paths.get( System.getProperty( "java.home" ), "bin", "java" ).toString( ),
            "../stubs/" + file, String.valueOf( port ) ) );
        command.addAll( Arrays.asList( args ) );
        Process process = new ProcessBuilder( command ).inheritIO( ).start( );
        for ( int i = 0; i < 200; i++ )
        {
            try ( Socket socket = new Socket( "127.0.0.1", port ) )
            {
                return process;
            }
            catch ( IOException e )
            {
                Thread.sleep( 100 );
            }
        }
        process.destroy( );
        throw new IllegalStateException( "The stand-in " + file + " did not start" );
    }

    public static int freePort( ) throws IOException
    {
        try ( ServerSocket socket = new ServerSocket( 0 ) )
        {
            return socket.getLocalPort( );
        }
    }
}
