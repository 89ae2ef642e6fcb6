package co.com.zalmeto.sla.example;

import co.com.zalmeto.sla.apphub.api.AbstractGuestApplication;

/**
 * The example guest application: the library's defaults, under this package's namespace.
 */
public class ExampleApplication extends AbstractGuestApplication
{
}
