package co.com.zalmeto.sla.stubs.hub;

import co.com.zalmeto.sla.apphub.api.session.SessionBean;

import org.springframework.security.core.userdetails.AuthenticationUserDetailsService;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;

/**
 * The hub stand-in's session bean. A pre-authenticated request's user is the shared session's user.
 */
public class HubSession extends SessionBean implements AuthenticationUserDetailsService< PreAuthenticatedAuthenticationToken >
{
    private static final long serialVersionUID = 1L;

    @Override
    public UserDetails loadUserDetails( PreAuthenticatedAuthenticationToken token )
    {
        return getUser( );
    }
}
