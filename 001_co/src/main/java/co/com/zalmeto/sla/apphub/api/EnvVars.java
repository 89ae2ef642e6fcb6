/*
 * Holds the bean name "env.ecosystem" as a shared constant.
 */
package co.com.zalmeto.sla.apphub.api;

public class EnvVars
{
    public static final String BEAN_ECOSYSTEM = "env.ecosystem";

}
