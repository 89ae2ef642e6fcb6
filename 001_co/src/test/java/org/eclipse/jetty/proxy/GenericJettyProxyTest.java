/*
 * Checks that GenericJettyProxy turns a failure raised on the calling thread by its stopped HTTP
 * client into a finished response with status 502. The test timeout bounds the run at ten seconds,
 * so a call that never ends fails the test instead of blocking the build.
 */
package org.eclipse.jetty.proxy;

import static org.junit.Assert.assertEquals;

import co.com.zalmeto.sla.apphub.api.proxy.HttpServletRequestTarget;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class GenericJettyProxyTest
{
    /**
     * A stopped client fails the request on the calling thread, while it sends.
     */
    @Test( timeout = 10000 )
    public void requestFailedWhileSendingStillEndsTheCall( ) throws Exception
    {
        GenericJettyProxy proxy = new GenericJettyProxy( new Properties( ) );
        // Stopping the client before the call makes the send fail on the test thread instead of on
        // a client worker thread.
        proxy.getHttpClient( ).stop( );
        HttpServletRequestTarget target = new HttpServletRequestTarget( new MockHttpServletRequest( "GET", "/x" ) )
        {
            public Logger log( )
            {
                return LoggerFactory.getLogger( GenericJettyProxyTest.class );
            }

            protected String rewriteTarget( HttpServletRequest clientRequest )
            {
                return "http://localhost:9/x";
            }
        };
        MockHttpServletResponse res = new MockHttpServletResponse( );
        proxy.service( target, res );
        // 502 Bad Gateway is the status the proxy sets when the upstream exchange fails.
        assertEquals( 502, res.getStatus( ) );
    }
}
