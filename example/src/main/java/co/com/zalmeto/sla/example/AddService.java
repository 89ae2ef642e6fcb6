package co.com.zalmeto.sla.example;

import co.com.zalmeto.sla.commons.ws.rpc.RpcWebServiceProxy;
import co.com.zalmeto.sla.commons.ws.rpc.RpcWsOperation;

/**
 * A SOAP RPC client of the add operation (its descriptor is ops/add.xml beside this class).
 */
public class AddService extends RpcWebServiceProxy
{
    public AddService( String uri ) throws Exception
    {
        super( uri );
    }

    /**
     * The numbers go into the descriptor's arguments a, b, ... in order.
     */
    public String add( String... numbers ) throws Exception
    {
        RpcWsOperation op = getOperation( AddService.class, "add" );
        for ( int i = 0; i < numbers.length; i++ )
            op.set( String.valueOf( (char) ( 'a' + i ) ), numbers[ i ] );
        return rpc( op );
    }
}
