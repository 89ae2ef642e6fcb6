package co.com.zalmeto.sla.example;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.client.HttpClient;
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
        System.setProperty( "example.port", "0" );
        new XmlConfiguration( Resource.newResource( "jetty.xml" ) ).configure( server );
        WebAppContext context = new WebAppContext( webapp, "/" );
        context.setParentLoaderPriority( true );
        context.setConfigurations( new Configuration[ ]
        {
            new AnnotationConfiguration( ), new WebInfConfiguration( ), new WebXmlConfiguration( ),
            new MetaInfConfiguration( ), new FragmentConfiguration( ), new JettyWebXmlConfiguration( )
        } );
        server.setHandler( context );
        server.start( );
        client.setFollowRedirects( false );
        client.start( );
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

    public ContentResponse get( String path ) throws Exception
    {
        return request( "example.localdomain", path ).send( );
    }

    public void stop( ) throws Exception
    {
        client.stop( );
        server.stop( );
    }
}
