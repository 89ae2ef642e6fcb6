/*
 * Boots the example web app once in Jetty and checks what its guest pages produce. This covers the
 * applet page with its scripts, styles and modules in order, applet files with their placeholders
 * filled, JSP and JSF pages wrapped in the template, the refusal of IP or dotless hosts, proxy
 * mode driven by framework headers, and ETags that carry a placeholders hash. All requests go
 * through one server and one client, and they differ only in path and headers.
 */
package co.com.zalmeto.sla.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.jetty.client.api.ContentResponse;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class GuestPagesTest
{
    static ExampleServer server;

    @BeforeClass
    public static void start( ) throws Exception
    {
        server = new ExampleServer( "src/main/webapp" );
    }

    @AfterClass
    public static void stop( ) throws Exception
    {
        server.stop( );
    }

    /**
     * Each part must be found starting after the position of the previous one, and a missing part
     * gives -1, which fails next > at. For text "abc", parts "a" then "c" pass (a at 0, c found
     * from 1 at 2). Parts "c" then "a" fail, because the search for a starts at 3 and returns -1.
     */
    private static void assertOrder( String text, String... parts )
    {
        int at = -1;
        for ( String part : parts )
        {
            int next = text.indexOf( part, at + 1 );
            assertTrue( "missing or out of order: " + part + "\n" + text, next > at );
            at = next;
        }
    }

    @Test
    public void appletPageInstallsTheAngularFramework( ) throws Exception
    {
        ContentResponse res = server.get( "/ng/hello" );
        assertEquals( 200, res.getStatus( ) );
        String html = res.getContentAsString( );
        assertTrue( html.startsWith( "<!doctype html>" ) );
        // The order checks that the styles, the framework scripts, the warning for an unknown
        // module, the module list, the applet's own files and its init calls land in the head and
        // body in this sequence. A module that cannot be found leaves an HTML comment instead of
        // breaking the page.
        assertOrder( html, "<head>", "<meta charset=\"ISO-8859-1\">", "name=\"viewport\"", "bootstrap.min.css", "href=\"//static.localdomain:21000/app-hub/style.css\"",
            "jquery-2.2.4.min.js", "angular.min.js", "underscore-min.js", "<!--WARNING: JavaScript module not found: left-pad-->",
            "var ngmodules = [];", "ngmodules.push(\"ui.router\");", "ngmodules.push(\"ncy-angular-breadcrumb\");",
            "href=\"/ng/hello/css/style.css\"", "src=\"/ng/hello/js/main.js\"", "require.js",
            "src=\"//static.localdomain:21000/app-hub/ng-framework.js\"", "\"@ng/local/hello/js\":\"/ng/hello/js\"", "</head>",
            "<body ng-app=\"ng-app\">", "ui-view=\"ng://local/hello\"", "ngframework.applet(\"local\", \"hello\", {});",
            "src=\"/ng/hello/hook\"", "ngframework.init();" );
    }

    @Test
    public void appletFilesComeWithTheirPlaceholdersResolved( ) throws Exception
    {
        // Every kind of applet file comes back with its placeholders filled: the dependency list
        // gets the applet's URL prefix, scripts and text get the environment, and CSS gets the
        // static host.
        assertTrue( server.get( "/ng/hello/deps" ).getContentAsString( ).contains( "\"css\": [\"/ng/hello/css/style.css\"]" ) );
        assertEquals( "console.log(\"applet hello of local started on localdomain\");\n", server.get( "/ng/hello/hook" ).getContentAsString( ) );
        assertTrue( server.get( "/ng/hello/js/main.js" ).getContentAsString( ).contains( "{ applet: \"hello\", environment: \"localdomain\" }" ) );
        assertTrue( server.get( "/ng/hello/html/greeting.html" ).getContentAsString( ).contains( "Hello from the hello applet" ) );
        assertTrue( server.get( "/ng/hello/css/style.css" ).getContentAsString( ).contains( "url(//static.localdomain:21000/img/hello.png)" ) );
        assertEquals( "A note for localdomain.\n", server.get( "/ng/hello/res/note.txt" ).getContentAsString( ) );
    }

    @Test
    public void jspPageIsRenderedIntoTheTemplate( ) throws Exception
    {
        String html = server.get( "/web/page" ).getContentAsString( );
        // The JSP's output sits inside a div named by its view URI, after the template's styles
        // and scripts.
        assertOrder( html, "bootstrap.min.css", "style.css", "jquery-2.2.4.min.js", "<div view=\"jsp://local/web/page.jsp\">",
            "<h1 class=\"page\">A JSP page of local on localdomain</h1>", "</div>" );
        // An unknown page gives a standard 404 error page, and a plain text file under /web has
        // its placeholder filled.
        assertTrue( server.get( "/web/missing" ).getContentAsString( ).contains( "<h1>HTTP Status 404" ) );
        assertEquals( "Hello, localdomain!\n", server.get( "/web/hello.txt" ).getContentAsString( ) );
        // any success status keeps its body, and an error keeps the body the page wrote
        ContentResponse res = server.get( "/web/status.jsp?status=201" );
        assertEquals( 201, res.getStatus( ) );
        assertEquals( "Status 201 on localdomain\n", res.getContentAsString( ) );
        res = server.get( "/web/status.jsp?status=410" );
        assertEquals( 410, res.getStatus( ) );
        assertTrue( res.getContentAsString( ).startsWith( "Status 410 on " ) );
        // a type that is not filtered keeps its headers too
        assertTrue( server.get( "/page.xhtml" ).getHeaders( ).containsKey( "Last-Modified" ) );
    }

    @Test
    public void facesPageIsRenderedIntoTheTemplate( ) throws Exception
    {
        assertOrder( server.get( "/faces/page" ).getContentAsString( ), "bootstrap.min.css", "<div view=\"jsf://local/faces/page.xhtml\">",
            "<h2 class=\"faces\">A JSF page of local on localdomain</h2>", "</div>" );
    }

    @Test
    public void ipAddressOrDotlessHostIsRefused( ) throws Exception
    {
        // Both an IP address and a host without a dot are refused with 500, and the page body is
        // not served.
        assertEquals( 500, server.request( "127.0.0.1", "/web/hello.txt" ).send( ).getStatus( ) );
        ContentResponse res = server.request( "example", "/web/hello.txt" ).send( );
        assertEquals( 500, res.getStatus( ) );
        assertFalse( res.getContentAsString( ).contains( "Hello" ) );
    }

    @Test
    public void proxyModeTakesPlaceholdersFromTheFrameworkHeaders( ) throws Exception
    {
        // The framework header carries the placeholders as JSON. In proxy mode these values are
        // used, so the page shows app example and the static host //cdn.localdomain.
        String placeholders = "{\"placeholders\":{\"environment\":\"localdomain\",\"app\":\"/apps/example\",\"app.name\":\"example\",\"static\":\"//cdn.localdomain\"}}";
        ContentResponse res = server.get( "/web/page.jsp" );
        // Without Connection-Mode PROXY the AppHub header is false. With it and the framework
        // header, the header is true.
        assertEquals( "false", res.getHeaders( ).get( "AppHub" ) );
        res = server.request( "example.localdomain", "/web/page.jsp" ).header( "Connection-Mode", "PROXY" )
            .header( "AppHub-Framework-001", placeholders ).header( "AppHub-Auth", "Basic x" ).send( );
        assertEquals( "true", res.getHeaders( ).get( "AppHub" ) );
        assertTrue( res.getContentAsString( ).contains( "A JSP page of example on localdomain" ) );
        assertTrue( res.getContentAsString( ).contains( "static files at //cdn.localdomain." ) );
        // The redirect Location is rebuilt for the front host: x-forwarded-host and the app path
        // go before the page path, with no scheme, and the query and fragment are kept.
        res = server.request( "example.localdomain", "/web/redirect.jsp" ).header( "Connection-Mode", "PROXY" )
            .header( "AppHub-Framework-001", placeholders ).header( "x-forwarded-host", "hub.localdomain:9090" ).send( );
        assertEquals( 302, res.getStatus( ) );
        assertEquals( "//hub.localdomain:9090/apps/example/web/page?from=redirect#top", res.getHeaders( ).get( "Location" ) );
    }

    @Test
    public void ifNoneMatchWithThePlaceholdersHashGives304( ) throws Exception
    {
        // The ETag has the form W/"..."|hash, where the part after the last bar depends on the
        // placeholders.
        String etag = server.get( "/web/hello.txt" ).getHeaders( ).get( "ETag" );
        assertTrue( etag, etag.matches( "W/\".+\"\\|.+" ) );
        assertEquals( 304, server.request( "example.localdomain", "/web/hello.txt" ).header( "If-None-Match", etag ).send( ).getStatus( ) );
        // Changing only the part after the last bar turns the match into a miss, so that part
        // decides whether a 304 is given.
        String other = etag.substring( 0, etag.lastIndexOf( '|' ) ) + "|other";
        assertEquals( 200, server.request( "example.localdomain", "/web/hello.txt" ).header( "If-None-Match", other ).send( ).getStatus( ) );
    }
}
