/*
 * Stand-in for a SOAP RPC web service (none can be had here), for the commons library's
 * RpcWebServiceProxy. An RPC-style SOAP 1.1 endpoint on POST / with one operation, add, whose
 * arguments are numbers: it answers <addResponse><addReturn>SUM</addReturn></addResponse> in the
 * body. Any other operation, or an argument that is no number, gets a SOAP fault.
 *
 * Run with the JDK alone: java SoapAddStub.java PORT
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapAddStub
{
    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

    public static void main( String[ ] args ) throws IOException
    {
        int port = Integer.parseInt( args[ 0 ] );
        HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
        server.createContext( "/", exchange -> {
            try
            {
                answer( exchange );
            }
            finally
            {
                exchange.close( );
            }
        } );
        server.start( );
        System.out.println( "SOAP stand-in on port " + port );
    }

    private static void answer( HttpExchange exchange ) throws IOException
    {
        Element operation;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance( );
            factory.setNamespaceAware( true );
            factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
            Document doc = factory.newDocumentBuilder( ).parse( exchange.getRequestBody( ) );
            // The Header element is never read, so a header marked mustUnderstand passes
            // unchecked, where a SOAP 1.1 service that does not understand it answers with a
            // MustUnderstand fault.
            Element body = (Element) doc.getElementsByTagNameNS( SOAP, "Body" ).item( 0 );
            operation = firstElement( body.getFirstChild( ) );
        }
        catch ( Exception e )
        {
            // An envelope in another namespace, such as SOAP 1.2, has no Body found here and ends
            // in this Client fault, where a SOAP 1.1 service answers VersionMismatch.
            send( exchange, 500, fault( "Client", "Not a SOAP request: " + e.getMessage( ) ) );
            return;
        }
        String name = operation == null ? null : operation.getLocalName( );
        System.out.println( "SOAP operation: " + name );
        if ( !"add".equals( name ) )
        {
            send( exchange, 500, fault( "Client", "Unknown operation: " + name ) );
            return;
        }
        BigDecimal sum = BigDecimal.ZERO;
        for ( Element arg = firstElement( operation.getFirstChild( ) ); arg != null; arg = firstElement( arg.getNextSibling( ) ) )
        {
            try
            {
                sum = sum.add( new BigDecimal( arg.getTextContent( ).trim( ) ) );
            }
            catch ( NumberFormatException e )
            {
                send( exchange, 500, fault( "Client", "Argument " + arg.getLocalName( ) + " is no number" ) );
                return;
            }
        }
        send( exchange, 200, "<addResponse><addReturn>" + sum.toPlainString( ) + "</addReturn></addResponse>" );
    }

    private static Element firstElement( Node node )
    {
        while ( node != null && node.getNodeType( ) != Node.ELEMENT_NODE )
            node = node.getNextSibling( );
        return (Element) node;
    }

    private static String fault( String code, String message )
    {
        return "<soapenv:Fault><faultcode>soapenv:" + code + "</faultcode><faultstring>"
            + message.replace( "&", "&amp;" ).replace( "<", "&lt;" ) + "</faultstring></soapenv:Fault>";
    }

    private static void send( HttpExchange exchange, int status, String body ) throws IOException
    {
        byte[ ] bytes = ( "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP + "\"><soapenv:Body>"
            + body + "</soapenv:Body></soapenv:Envelope>" ).getBytes( StandardCharsets.UTF_8 );
        exchange.getResponseHeaders( ).set( "Content-Type", "text/xml; charset=utf-8" );
        exchange.sendResponseHeaders( status, bytes.length );
        try ( OutputStream out = exchange.getResponseBody( ) )
        {
            out.write( bytes );
        }
    }
}
