package co.com.zalmeto.sla.stubs.signin;

import co.com.zalmeto.sla.apphub.api.session.SessionBean;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Stand-in for the hub's sign-in, which is not part of this project: GET /signin?user=NAME puts a
 * user of that name in the shared session through the app's SessionBean; without a name it signs
 * the user out. No password is asked for.
 */
public class SignInServlet extends HttpServlet
{
    @Override
    protected void doGet( HttpServletRequest req, HttpServletResponse res ) throws IOException
    {
        String name = req.getParameter( "user" );
        SessionBean ssn = WebApplicationContextUtils.getRequiredWebApplicationContext( getServletContext( ) ).getBean( SessionBean.class );
        ssn.setUser( name == null || name.isEmpty( ) ? null : new StubUser( name ) );
        res.setContentType( "text/plain" );
        res.getWriter( ).print( name == null || name.isEmpty( ) ? "Signed out" : "Signed in as " + name );
    }
}
