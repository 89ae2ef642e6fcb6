/*
 * Immutable description of a guest applet: a type, a name and a resource flag, all set once in the
 * constructor.
 */
package co.com.zalmeto.sla.apphub.api;

public class GuestAppletInfo
{
    public static enum Type
    {
        NG( "/ng" );

        private String path;

        private Type( String path )
        {
            this.path = path;
        }

        public String path( )
        {
            return this.path;
        }

        /**
         * Adds a missing leading slash before an exact comparison: "ng" and "/ng" match NG, but
         * "/ng/" does not.
         */
        public boolean matches( String path )
        {
            if ( !path.startsWith( "/" ) )
                path = "/" + path;
            return this.path.equals( path );
        }
    }

    private Type type;
    private String name;
    private boolean resource;

    public GuestAppletInfo( Type type, String name, boolean resource )
    {
        this.type = type;
        this.name = name;
        this.resource = resource;
    }

    public String getName( )
    {
        return name;
    }

    public Type getType( )
    {
        return type;
    }

    public boolean isResource( )
    {
        return this.resource;
    }
}
