/*
 * Target framework of type FACES that also records whether the request is for a resource; the flag
 * starts false.
 */
package co.com.zalmeto.sla.apphub.api;

public class JsfTargetFramework extends TargetFramework
{
    public static final Type TYPE = Type.FACES;

    private boolean resourceRequest;

    public JsfTargetFramework( )
    {
        super( TYPE );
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
