/*
 * Target framework of type JSP that also records whether the request is for a resource; the flag
 * starts false.
 */
package co.com.zalmeto.sla.apphub.api;

public class JspTargetFramework extends TargetFramework
{
    public static final Type TYPE = Type.JSP;

    private boolean resourceRequest;

    public JspTargetFramework( )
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
