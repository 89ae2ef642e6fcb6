/*
 * Root contract shared by hub and guest applications: the character encoding to use.
 */
package co.com.zalmeto.sla.apphub.api;

public interface Application
{
    String getCharacterEncoding( );

}
