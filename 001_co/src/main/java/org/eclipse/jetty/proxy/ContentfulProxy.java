package org.eclipse.jetty.proxy;

import java.util.Properties;

/**
 * Adds no behaviour of its own; all proxying comes from GenericJettyProxy.
 */
public class ContentfulProxy extends GenericJettyProxy {

    /**
     * The inbound API request route set and initial settings
     * @param route the configured route for this API
     * @throws Exception If any error occurs.
     */
    public ContentfulProxy(final Properties route) throws Exception {
        super(route);
    }

}
