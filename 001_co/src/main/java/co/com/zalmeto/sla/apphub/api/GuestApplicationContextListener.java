package co.com.zalmeto.sla.apphub.api;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Hands the servlet context's start and end to the root context's Application bean. Declare it in
 * web.xml after Spring's ContextLoaderListener, so that the root context is up when it runs.
 */
public class GuestApplicationContextListener implements ServletContextListener
{
    private ServletContextListener app( ServletContextEvent evt )
    {
        return (ServletContextListener) WebApplicationContextUtils.getRequiredWebApplicationContext( evt.getServletContext( ) )
            .getBean( Application.class );
    }

    @Override
    public void contextInitialized( ServletContextEvent evt )
    {
        app( evt ).contextInitialized( evt );
    }

    @Override
    public void contextDestroyed( ServletContextEvent evt )
    {
        app( evt ).contextDestroyed( evt );
    }
}
