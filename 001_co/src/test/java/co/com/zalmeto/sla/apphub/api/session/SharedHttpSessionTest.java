/*
 * Checks that a SharedHttpSession keeps plain attributes in a map scoped to the Application bean's
 * package. Also checks that ScopedSerializer restores that map only for a context whose
 * Application lives in the same package, and that shared attributes pass between applications.
 */
package co.com.zalmeto.sla.apphub.api.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import co.com.zalmeto.sla.apphub.api.Application;

import java.lang.reflect.Proxy;

import javax.servlet.ServletContext;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

public class SharedHttpSessionTest
{
    /**
     * A servlet context whose Application bean is the given one, so its namespace is its package.
     */
    private static ServletContext app( Application application )
    {
        StaticWebApplicationContext ctx = new StaticWebApplicationContext( );
        ctx.getBeanFactory( ).registerSingleton( "app", application );
        MockServletContext sc = new MockServletContext( );
        sc.setAttribute( WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, ctx );
        return sc;
    }

    private static ScopedSerializer serializer( ServletContext sc )
    {
        ScopedSerializer serializer = new ScopedSerializer( );
        // The servlet context is set straight into ScopedSerializer's context field, with no
        // Spring wiring.
        ReflectionTestUtils.setField( serializer, "context", sc );
        return serializer;
    }

    @Test
    public void appAttributesAreReadBackByTheirOwnNamespaceAlone( ) throws Exception
    {
        // The lambda's class belongs to this test's package, so that package is the namespace; the
        // dynamic proxy's class lives in a different package.
        ServletContext mine = app( ( ) -> "UTF-8" );
        ServletContext other = app( (Application) Proxy.newProxyInstance( getClass( ).getClassLoader( ), new Class< ? >[ ] { Application.class }, ( p, m, a ) -> "UTF-8" ) );
        MockHttpSession stored = new MockHttpSession( mine );
        SharedHttpSession session = new SharedHttpSession( stored, new MockHttpServletRequest( mine ) );
        session.setAttribute( "visits", 3 );
        session.setSharedAttribute( "user", "alice" );
        assertEquals( 3, session.getAttribute( "visits" ) );

        // Built by hand from the SCOPED prefix and the namespace, matching the key
        // SharedHttpSession stores the map under.
        String key = SharedHttpSession.class.getName( ) + "$SCOPED:" + getClass( ).getPackage( ).getName( );
        byte[ ] bytes = serializer( mine ).serialize( stored.getAttribute( key ) );
        // The serialized form begins with a fixed 36-character prefix and holds the namespace from
        // byte 38 on.
        assertEquals( "c3652c70-795f-4683-a788-1d843e606a60", new String( bytes, 0, 36 ) );
        assertEquals( getClass( ).getPackage( ).getName( ), new String( bytes, 38, getClass( ).getPackage( ).getName( ).length( ) ) );

        ScopedHashMap back = (ScopedHashMap) serializer( mine ).deserialize( bytes );
        assertEquals( 3, back.get( "visits" ) );
        // Another namespace gets null rather than the map, while the shared value, stored as a
        // plain attribute, deserializes for either context.
        assertNull( serializer( other ).deserialize( bytes ) );
        assertEquals( "alice", serializer( other ).deserialize( serializer( mine ).serialize( stored.getAttribute( "user" ) ) ) );
    }
}
