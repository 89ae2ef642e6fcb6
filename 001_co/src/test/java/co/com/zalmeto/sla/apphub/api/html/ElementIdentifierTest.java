package co.com.zalmeto.sla.apphub.api.html;

import static org.junit.Assert.assertEquals;

import java.net.URI;

import org.junit.Test;

public class ElementIdentifierTest
{
    @Test
    public void identifierFromAUriPrintsAsOneFromNameAndVersion( )
    {
        assertEquals( JavaScript.identifier( "jquery", "2.2.4" ).toString( ), new ElementIdentifier( URI.create( "js://jquery/2.2.4" ) ).toString( ) );
    }
}
