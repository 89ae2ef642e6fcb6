package co.com.zalmeto.sla.stubs.hub;

import co.com.zalmeto.sla.apphub.api.AppHubApplication;
import co.com.zalmeto.sla.apphub.api.AbstractGuestApplication;
import co.com.zalmeto.sla.apphub.api.Routing;

import com.google.gson.JsonParser;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Stand-in for the hub (an AppHubApplication, another program): guest apps under the core proxy
 * path /apps, template pages under the page builder path /pages, routing from env.routing.
 */
public class HubApplication implements AppHubApplication, ApplicationContextAware
{
    private Routing routing;

    @Override
    public void setApplicationContext( ApplicationContext ctx ) throws BeansException
    {
        routing = new Routing( JsonParser.parseString( ctx.getBean( AbstractGuestApplication.BEAN_ROUTING, String.class ) ).getAsJsonObject( ) );
    }

    @Override
    public String getCharacterEncoding( )
    {
        return "ISO-8859-1";
    }

    @Override
    public String getCoreProxyContextPath( )
    {
        return "/apps";
    }

    @Override
    public String getPageBuilderContextPath( )
    {
        return "/pages";
    }

    @Override
    public boolean isEndpointURI( String uri )
    {
        return uri.startsWith( getCoreProxyContextPath( ) + "/" );
    }

    @Override
    public Routing getRouting( )
    {
        return routing;
    }
}
