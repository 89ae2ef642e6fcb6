/*
 * Mutable holder for one endpoint. The guest application and the path are set at construction, and
 * the path can be replaced later. The target framework and the template stay null until their
 * setters are called, so readers must allow for null.
 */
package co.com.zalmeto.sla.apphub.api;

public class Endpoint
{
    private GuestApplicationInfo app;
    private String path;
    private TargetFramework targetFramework;
    private String template;

    public Endpoint( GuestApplicationInfo app, String path )
    {
        this.app = app;
        this.path = path;
    }

    public GuestApplicationInfo getAppInfo( )
    {
        return this.app;
    }

    public String getPath( )
    {
        return this.path;
    }

    public TargetFramework getTargetFramework( )
    {
        return this.targetFramework;
    }

    public void setTargetFramework( TargetFramework targetFramework )
    {
        this.targetFramework = targetFramework;
    }

    public void setPath( String path )
    {
        this.path = path;
    }

    public void setTemplate( String template )
    {
        this.template = template;
    }

    public String getTemplate( )
    {
        return this.template;
    }

}
