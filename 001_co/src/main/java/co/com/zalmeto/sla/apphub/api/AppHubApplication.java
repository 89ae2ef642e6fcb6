/*
 * Hub-side contract adding proxy and page builder paths, endpoint URI checks and routing.
 */
package co.com.zalmeto.sla.apphub.api;

public interface AppHubApplication extends Application
{
    String getCoreProxyContextPath( );

    String getPageBuilderContextPath( );

    boolean isEndpointURI( String uri );

    Routing getRouting( );
}
