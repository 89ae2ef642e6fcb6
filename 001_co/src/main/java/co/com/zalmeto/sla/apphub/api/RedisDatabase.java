/*
 * Gives each Redis use a fixed database index: SESSION is 0 and the cache constant is 1.
 */
package co.com.zalmeto.sla.apphub.api;

public enum RedisDatabase
{
    SESSION( 0 ), CONTENTFUL_CACHE( 1 );

    private int index;

    private RedisDatabase( int index )
    {
        this.index = index;
    }

    public int index( )
    {
        return this.index;
    }

}
