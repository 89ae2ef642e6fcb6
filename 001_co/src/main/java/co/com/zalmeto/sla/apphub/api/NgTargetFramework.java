/*
 * Target framework of type NG that carries an applet name and a resource-request flag; the name
 * starts null and the flag false until they are set.
 */
package co.com.zalmeto.sla.apphub.api;

public class NgTargetFramework extends TargetFramework
{
    public static final Type TYPE = Type.NG;

    private String name;
    private boolean resourceRequest;

    public NgTargetFramework( )
    {
        super( TYPE );
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public String getName( )
    {
        return this.name;
    }

    public void setResourceRequest( boolean resourceRequest )
    {
        this.resourceRequest = resourceRequest;
    }

    public boolean isResourceRequest( )
    {
        return this.resourceRequest;
    }

}
