/*
 * Guest-side contract: the context paths of three framework servlets, plus routing configuration.
 */
package co.com.zalmeto.sla.apphub.api;

public interface GuestApplication extends Application
{
    String getNgAppletContextPath( );

    String getSiteContextPath( );

    String getFacesXhtmlContextPath( );

    Routing getRouting( );

}
