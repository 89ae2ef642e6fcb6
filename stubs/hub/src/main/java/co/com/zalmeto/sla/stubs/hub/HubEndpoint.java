package co.com.zalmeto.sla.stubs.hub;

import co.com.zalmeto.sla.apphub.api.Endpoint;
import co.com.zalmeto.sla.apphub.api.GuestApplicationInfo;
import co.com.zalmeto.sla.apphub.api.proxy.AppHubRequest;
import co.com.zalmeto.sla.apphub.api.proxy.dispatch.AC_Endpoint;
import co.com.zalmeto.sla.apphub.api.proxy.dispatch.AH_LocalEndpoint;
import co.com.zalmeto.sla.commons.dispatch.ActionException;
import co.com.zalmeto.sla.commons.dispatch.ActionHandler;
import co.com.zalmeto.sla.commons.dispatch.ActionRuntime;

import java.net.URL;
import java.util.Map;

import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.context.ApplicationContext;

/**
 * The hub stand-in's endpoints: /apps/{app}/{rest} is guest app {app} (its URL from the apps
 * setting) at path /{rest}, with the target framework that the library's AH_LocalEndpoint finds
 * for /{rest}.
 */
public class HubEndpoint implements ActionHandler< AC_Endpoint, Endpoint >
{
    private Map< String, String > apps;

    public void setApps( Map< String, String > apps )
    {
        this.apps = apps;
    }

    @Override
    public Class< AC_Endpoint > getActionClass( )
    {
        return AC_Endpoint.class;
    }

    @Override
    public Endpoint execute( ApplicationContext ctx, ActionRuntime rt, AC_Endpoint act ) throws ActionException
    {
        try
        {
            String[ ] parts = act.getRequest( ).getRequestURI( ).split( "/", 4 );
            String rest = "/" + ( parts.length > 3 ? parts[ 3 ] : "" );
            AppHubRequest local = new AppHubRequest( new HttpServletRequestWrapper( act.getRequest( ) )
            {
                @Override
                public String getRequestURI( )
                {
                    return rest;
                }
            } );
            Endpoint found = new AH_LocalEndpoint( ).execute( ctx, rt, new AC_Endpoint( local ) );
            String url = apps.get( parts[ 2 ] );
            Endpoint endpoint = new Endpoint( new GuestApplicationInfo( parts[ 2 ], url == null ? null : new URL( url ) ), rest );
            endpoint.setTargetFramework( found.getTargetFramework( ) );
            return endpoint;
        }
        catch ( ActionException e )
        {
            throw e;
        }
        catch ( Exception e )
        {
            throw new ActionException( e );
        }
    }
}
