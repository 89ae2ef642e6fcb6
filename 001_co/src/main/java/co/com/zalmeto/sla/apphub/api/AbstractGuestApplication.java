/*
 * Base class for guest web applications that collects two kinds of startup data. Spring calls
 * setApplicationContext, which parses the JSON string bean "env.routing" into a Routing. The
 * servlet container calls contextInitialized, which stores the web application context and works
 * out a context path for each of three named servlets. The three path getters then return those
 * prefixes, and each one throws IllegalStateException if its servlet was not registered, so they
 * belong after contextInitialized. Both get methods look up beans through the stored context,
 * which is null before that event.
 */
package co.com.zalmeto.sla.apphub.api;

import com.google.gson.JsonParser;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRegistration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public abstract class AbstractGuestApplication implements GuestApplication, ServletContextListener, ApplicationContextAware
{
    /**
     * Created per instance from getClass(), so log lines carry the concrete subclass name rather
     * than this base class.
     */
    protected final Logger log;

    /**
     * Servlet registration names looked up in contextInitialized; each must match the servlet name
     * declared in the web application exactly.
     */
    public static final String SERVLET_NG_APPLET = "@ng-applet";
    public static final String SERVLET_SITE = "@site";
    public static final String SERVLET_FACES_XHTML = "@faces-xhtml";

    /**
     * Name of the String bean holding the routing JSON that setApplicationContext parses.
     */
    public static final String BEAN_ROUTING = "env.routing";

    /**
     * Set only by contextInitialized; ctx() returns null until then, so both get methods need that
     * event to have happened.
     */
    private WebApplicationContext ctx;
    private String ngAppletContextPath;
    private String siteContextPath;
    private String facesXhtmlContextPath;

    private Routing routing;

    public AbstractGuestApplication( )
    {
        this.log = LoggerFactory.getLogger( getClass( ) );
    }

    public  WebApplicationContext ctx( ) {
        return this.ctx;
    }

    /**
     * Looks up the single bean of type c; Spring throws if there is none or more than one.
     */
    public < T > T get( Class< T > c )
    {
        return ctx( ).getBean( c );
    }

    /**
     * Looks up the bean named id and requires it to be of type c.
     */
    public < T > T get( Class< T > c, String id )
    {
        return ctx( ).getBean( id, c );
    }

    @Override
    public String getCharacterEncoding( )
    {
        // A constant for every instance, not read from configuration; subclasses may override it.
        return "ISO-8859-1";
    }

    public String getNgAppletContextPath( )
    {
        // Throws instead of returning null, so a missing servlet fails at the call site with its
        // name in the message.
        if ( ngAppletContextPath == null )
            throw new IllegalStateException( "A servlet with name '" + SERVLET_NG_APPLET + "' was not found" );
        return this.ngAppletContextPath;
    }

    public String getSiteContextPath( )
    {
        if ( siteContextPath == null )
            throw new IllegalStateException( "A servlet with name '" + SERVLET_SITE + "' was not found" );
        return this.siteContextPath;
    }

    public String getFacesXhtmlContextPath( )
    {
        if ( facesXhtmlContextPath == null )
            throw new IllegalStateException( "A servlet with name '" + SERVLET_FACES_XHTML + "' was not found" );
        return this.facesXhtmlContextPath;
    }

    @Override
    public void contextInitialized( ServletContextEvent evt )
    {
        // getRequiredWebApplicationContext throws IllegalStateException when no root context is
        // registered, so startup stops here rather than leaving ctx null.
        this.ctx = WebApplicationContextUtils.getRequiredWebApplicationContext( evt.getServletContext( ) );

        ServletRegistration sreg;
        sreg = evt.getServletContext( ).getServletRegistration( SERVLET_NG_APPLET );
        if ( sreg != null )
        {
            if ( sreg.getMappings( ).size( ) > 1 )
                throw new IllegalArgumentException( "The servlet '" + SERVLET_NG_APPLET + "' should only have one url mapping" );
            if ( !sreg.getMappings( ).iterator( ).next( ).trim( ).endsWith( "/*" ) )
                throw new IllegalArgumentException( "The mapping for sevlet '" + SERVLET_NG_APPLET + "' should end with '/*'" );
            this.ngAppletContextPath = sreg.getMappings( ).iterator( ).next( ).trim( );
            this.ngAppletContextPath = this.ngAppletContextPath.substring( 0, this.ngAppletContextPath.length( ) - 2 );
            log.info( "Servlet '{}' detected with context path '{}'", SERVLET_NG_APPLET, this.ngAppletContextPath );
        }
        else
        {
            // A missing servlet is only logged here; the failure waits until its getter is called.
            log.warn( "A servlet with name '{}' was not found", SERVLET_NG_APPLET );
        }

        sreg = evt.getServletContext( ).getServletRegistration( SERVLET_SITE );
        if ( sreg != null )
        {
            if ( sreg.getMappings( ).size( ) > 1 )
                throw new IllegalArgumentException( "The servlet '" + SERVLET_SITE + "' should only have one url mapping" );
            if ( !sreg.getMappings( ).iterator( ).next( ).trim( ).endsWith( "/*" ) )
                throw new IllegalArgumentException( "The mapping for sevlet '" + SERVLET_SITE + "' should end with '/*'" );
            this.siteContextPath = sreg.getMappings( ).iterator( ).next( ).trim( );
            this.siteContextPath = this.siteContextPath.substring( 0, this.siteContextPath.length( ) - 2 );
            log.info( "Servlet '{}' detected with context path '{}'", SERVLET_SITE, this.siteContextPath );
        }
        else
        {
            log.warn( "A servlet with name '{}' was not found", SERVLET_SITE );
        }

        sreg = evt.getServletContext( ).getServletRegistration( SERVLET_FACES_XHTML );
        if ( sreg != null )
        {
            if ( sreg.getMappings( ).size( ) > 1 )
                throw new IllegalArgumentException( "The servlet '" + SERVLET_FACES_XHTML + "' should only have one url mapping" );
            if ( !sreg.getMappings( ).iterator( ).next( ).trim( ).endsWith( "/*" ) )
                throw new IllegalArgumentException( "The mapping for sevlet '" + SERVLET_FACES_XHTML + "' should end with '/*'" );
            this.facesXhtmlContextPath = sreg.getMappings( ).iterator( ).next( ).trim( );
            this.facesXhtmlContextPath = this.facesXhtmlContextPath.substring( 0, this.facesXhtmlContextPath.length( ) - 2 );
            log.info( "Servlet '{}' detected with context path '{}'", SERVLET_FACES_XHTML, this.facesXhtmlContextPath );
        }
        else
        {
            log.warn( "A servlet with name '{}' was not found", SERVLET_FACES_XHTML );
        }
    }

    @Override
    public void setApplicationContext( ApplicationContext ctx ) throws BeansException
    {
        // The parameter is used only to read the routing JSON; the ctx field is not set here. A
        // missing bean makes getBean throw, and a non-object JSON value makes getAsJsonObject
        // throw, so either one fails bean creation.
        final String value = ctx.getBean( BEAN_ROUTING, String.class );
        this.routing = new Routing( new JsonParser( ).parse( value ).getAsJsonObject( ) );
    }

    @Override
    public Routing getRouting( )
    {
        // Null until Spring has called setApplicationContext.
        return this.routing;
    }

    @Override
    public void contextDestroyed( ServletContextEvent evt )
    {
    }

    public final void destroy( )
    {
        // Final, so subclasses cannot replace it; it only logs and releases nothing.
        log.debug( "Web application bean destroyed" );
    }

}
