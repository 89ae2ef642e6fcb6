/*
 * Answers routing questions for one environment key of a JSON object: whether the key exists, what
 * its subdomain is, and whether access and tunnel traffic use https. Each lookup first calls
 * assertEnvironmentSupport, so an unknown environment throws IllegalArgumentException instead of
 * falling back to a default. The scheme may be one string that covers both directions, or an
 * object with separate access and tunnel entries.
 */
package co.com.zalmeto.sla.apphub.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A {@code Routing} object, which wraps a {@code JsonObject}, which stores routing schemes depending
 * on the deployment environment level.
 * 
 * <pre>
 * {
 * &nbsp;&nbsp;&nbsp;&quot;dev&quot;: {
 * &nbsp;&nbsp;&nbsp;... ...
 * &nbsp;&nbsp;&nbsp;&quot;subdomain&quot;: &quot;&lt;subdomain-value&gt;&quot;,
 * &nbsp;&nbsp;&nbsp;&quot;scheme&quot;: &quot;https|http&quot; | {
 * &nbsp;&nbsp;&nbsp;&quot;access&quot;: &quot;https|http&quot;,  [default: http]
 * &nbsp;&nbsp;&nbsp;&quot;tunnel&quot;: &quot;https|http&quot;  [default: http]
 * &nbsp;&nbsp;&nbsp;}
 * &nbsp;&nbsp;&nbsp;... ...
 * &nbsp;&nbsp;&nbsp;},
 * &nbsp;&nbsp;&nbsp;&quot;qa&quot;: {
 * &nbsp;&nbsp;&nbsp;... ...
 *   }
 *   ... ...
 * }
 * </pre>
 * 
 */
public class Routing
{
    /**
     * Held as given; nothing in this class changes it.
     */
    private JsonObject data;

    public Routing( JsonObject data )
    {
        this.data = data;
    }

    public void assertEnvironmentSupport( String environment )
    {
        if ( !hasEnvironment( environment ) )
            throw new IllegalArgumentException( "No routing configuration found for environment: " + environment );
    }

    public boolean hasEnvironment( String environment )
    {
        // A key whose value is not an object counts as absent: {"dev": "x"} gives false for "dev".
        return data.has( environment ) && data.get( environment ).isJsonObject( );
    }

    public String getSubdomain( String environment )
    {
        assertEnvironmentSupport( environment );

        JsonObject data;
        // This local shadows the field and holds only the environment's own object.
        data = this.data.get( environment ).getAsJsonObject( );
        // A missing subdomain is an error, unlike a missing scheme, which falls back to http.
        if ( !data.has( "subdomain" ) )
            throw new IllegalArgumentException( "No subdomain found for environment: " + environment );
        return data.get( "subdomain" ).getAsString( );
    }

    public boolean isHttpsForAccess( String environment )
    {
        assertEnvironmentSupport( environment );

        JsonObject data;
        data = this.data.get( environment ).getAsJsonObject( );

        // No scheme means http, so the answer is false.
        if ( !data.has( "scheme" ) )
            return false;
        JsonElement scheme;
        // Simplified format: string
        scheme = data.get( "scheme" );
        // A plain string covers both directions and is compared without regard to case: "HTTPS"
        // gives true here and in isHttpsForTunnel.
        if ( scheme.isJsonPrimitive( ) && scheme.getAsJsonPrimitive( ).isString( ) )
        {
            return scheme.getAsString( ).equalsIgnoreCase( "https" );
        }
        // Full format: object
        if ( scheme.isJsonObject( ) && scheme.getAsJsonObject( ).has( "access" ) )
        {
            JsonElement access;
            // Only a string access value counts: {"scheme": {"access": "https"}} gives true here
            // but false for the tunnel.
            access = scheme.getAsJsonObject( ).get( "access" );
            if ( access.isJsonPrimitive( ) && access.getAsJsonPrimitive( ).isString( ) )
            {
                return access.getAsString( ).equalsIgnoreCase( "https" );
            }
        }
        // Any other shape, such as a number or an object without access, falls back to http.
        return false;
    }

    public boolean isHttpsForTunnel( String environment )
    {
        assertEnvironmentSupport( environment );

        JsonObject data;
        data = this.data.get( environment ).getAsJsonObject( );

        // Same rules as isHttpsForAccess, except the object form reads the tunnel entry.
        if ( !data.has( "scheme" ) )
            return false;
        JsonElement scheme;
        // Simplified format: string
        scheme = data.get( "scheme" );
        if ( scheme.isJsonPrimitive( ) && scheme.getAsJsonPrimitive( ).isString( ) )
        {
            return scheme.getAsString( ).equalsIgnoreCase( "https" );
        }
        // Full format: object
        if ( scheme.isJsonObject( ) && scheme.getAsJsonObject( ).has( "tunnel" ) )
        {
            JsonElement tunnel;
            tunnel = scheme.getAsJsonObject( ).get( "tunnel" );
            if ( tunnel.isJsonPrimitive( ) && tunnel.getAsJsonPrimitive( ).isString( ) )
            {
                return tunnel.getAsString( ).equalsIgnoreCase( "https" );
            }
        }
        // A tunnel entry that is missing or not a string falls back to http.
        return false;
    }

}
