/*
 * Starts the SOAP add stub as a separate Java process on a free port and points one shared
 * AddService at it. The tests check the returned sum, concurrent calls, and the refusal of an
 * argument that the operation descriptor does not declare. The stub process is destroyed after all
 * tests have run.
 */
package co.com.zalmeto.sla.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RpcWebServiceProxy through the example's subclass, against the SOAP stand-in.
 */
public class AddServiceTest
{
    static Process stub;
    /**
     * One instance serves every test, the concurrent one included, so it must be usable from
     * several threads at once.
     */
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
    public void callsFromSeveralThreadsAtOnceEachGetTheirOwnSum( ) throws Exception
    {
        ExecutorService threads = Executors.newFixedThreadPool( 8 );
        List< Future< String > > sums = new ArrayList<>( );
        for ( int i = 0; i < 200; i++ )
        {
            String n = String.valueOf( i );
            // n is a fresh local on each iteration, so each lambda captures its own value.
            sums.add( threads.submit( ( ) -> service.add( n, "0.5" ) ) );
        }
        for ( int i = 0; i < 200; i++ )
            assertEquals( i + ".5", sums.get( i ).get( ) );
        threads.shutdown( );
    }

    @Test
    public void parameterTheDescriptorLacksIsRefused( ) throws Exception
    {
        try
        {
            // The three numbers map to arguments a, b and c, and the descriptor has no c, so
            // setting it throws.
            service.add( "1", "2", "3" );
            fail( );
        }
        catch ( IllegalArgumentException e )
        {
            assertEquals( "Parameter name not found: c", e.getMessage( ) );
        }
    }
}
