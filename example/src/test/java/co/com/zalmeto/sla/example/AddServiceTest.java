package co.com.zalmeto.sla.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RpcWebServiceProxy through the example's subclass, against the SOAP stand-in.
 */
public class AddServiceTest
{
    static Process stub;
    static AddService service;

    @BeforeClass
    public static void start( ) throws Exception
    {
        int port = ExampleServer.freePort( );
        stub = ExampleServer.startStub( "soap/SoapAddStub.java", port );
        service = new AddService( "http://localhost:" + port + "/" );
    }

    @AfterClass
    public static void stop( )
    {
        stub.destroy( );
    }

    @Test
    public void addReturnsTheSumFromTheResponse( ) throws Exception
    {
        assertEquals( "5.5", service.add( "2", "3.5" ) );
    }

    @Test
    public void parameterTheDescriptorLacksIsRefused( ) throws Exception
    {
        try
        {
            service.add( "1", "2", "3" );
            fail( );
        }
        catch ( IllegalArgumentException e )
        {
            assertEquals( "Parameter name not found: c", e.getMessage( ) );
        }
    }
}
