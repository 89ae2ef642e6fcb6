/*
 * Checks how Routing reads an environment's scheme. A plain string sets both access and tunnel and
 * is matched ignoring case. An object sets each side on its own, and a side left out, or no scheme
 * at all, means no HTTPS.
 */
package co.com.zalmeto.sla.apphub.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;

import org.junit.Test;

public class RoutingTest
{
    private final Routing routing = new Routing( JsonParser.parseString( "{"
        + "\"short\": {\"subdomain\": \"s\", \"scheme\": \"HTTPS\"},"
        + "\"full\": {\"subdomain\": \"f\", \"scheme\": {\"tunnel\": \"https\"}},"
        + "\"none\": {\"subdomain\": \"n\"},"
        + "\"text\": \"not an object\"}" ).getAsJsonObject( ) );

    @Test
    public void schemeStringAppliesToBothAndObjectSeparately( )
    {
        assertTrue( routing.isHttpsForAccess( "short" ) );
        assertTrue( routing.isHttpsForTunnel( "short" ) );
        assertFalse( routing.isHttpsForAccess( "full" ) );
        assertTrue( routing.isHttpsForTunnel( "full" ) );
        assertFalse( routing.isHttpsForAccess( "none" ) );
        assertEquals( "f", routing.getSubdomain( "full" ) );
    }

    @Test( expected = IllegalArgumentException.class )
    public void environmentThatIsNoObjectIsUnsupported( )
    {
        // An environment whose value is not a JSON object is refused.
        routing.getSubdomain( "text" );
    }
}
