/*
 * Target framework with no extra state, fixed to Type.JSP.
 */
package co.com.zalmeto.sla.apphub.api;

public class GenericTargetFramework extends TargetFramework
{

    public GenericTargetFramework( )
    {
        super( Type.JSP );
    }
}
