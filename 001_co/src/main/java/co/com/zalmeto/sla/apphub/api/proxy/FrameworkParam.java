/*
 * String constants naming framework parameters. FrameworkFilter reads the ENVIRONMENT property
 * from the placeholder properties and hands it to the framework actions.
 */
package co.com.zalmeto.sla.apphub.api.proxy;

public class FrameworkParam {

	public static final String ENVIRONMENT = "environment";

	public static final String APPHUB_NAME = "apphub.name";

	public static final String APPHUB_PORT = "apphub.port";

	public static final String APPHUB = "apphub";

	public static final String APPHUB_TUNNEL = "apphub.tunnel";

	public static final String STATIC_RESOURCES = "static";

	public static final String APP = "app";

	public static final String APP_NAME = "app.name";

}
