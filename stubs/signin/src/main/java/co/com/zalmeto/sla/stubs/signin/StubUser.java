package co.com.zalmeto.sla.stubs.signin;

import co.com.zalmeto.sla.apphub.api.session.AppHubUser;

import java.util.Collection;
import java.util.Collections;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * The user that the sign-in stand-in puts in the shared session: a name and the role USER.
 */
public class StubUser implements AppHubUser
{
    private static final long serialVersionUID = 1L;

    private final String name;

    public StubUser( String name )
    {
        this.name = name;
    }

    @Override
    public String getName( )
    {
        return name;
    }

    @Override
    public String getUsername( )
    {
        return name;
    }

    @Override
    public String getDocType( )
    {
        return null;
    }

    @Override
    public String getDocNumber( )
    {
        return null;
    }

    @Override
    public Collection< ? extends GrantedAuthority > getAuthorities( )
    {
        return Collections.singletonList( new SimpleGrantedAuthority( "ROLE_USER" ) );
    }

    @Override
    public String getPassword( )
    {
        return null;
    }

    @Override
    public boolean isAccountNonExpired( )
    {
        return true;
    }

    @Override
    public boolean isAccountNonLocked( )
    {
        return true;
    }

    @Override
    public boolean isCredentialsNonExpired( )
    {
        return true;
    }

    @Override
    public boolean isEnabled( )
    {
        return true;
    }
}
