package co.com.zalmeto.sla.apphub.api;

import java.net.URL;

/**
 * A guest application's name and the URL it is reached at.
 */
public class GuestApplicationInfo
{
    private String name;
    private URL url;

    public GuestApplicationInfo( String name, URL url )
    {
        this.name = name;
        this.url = url;
    }

    public String getName( )
    {
        return this.name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public URL getUrl( )
    {
        return this.url;
    }

}
