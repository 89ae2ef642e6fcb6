/*
 * Servlet response held entirely in memory, built on Spring's mock response and tagged as a
 * ProxyResponse.
 */
package co.com.zalmeto.sla.apphub.api.proxy;

import java.text.DecimalFormat;

import org.springframework.mock.web.MockHttpServletResponse;

public class InMemoryHttpResponse extends MockHttpServletResponse implements ProxyResponse {

    protected static final DecimalFormat FORMAT = new DecimalFormat("000");


    @Override
    public String getHeader(String name) {
        return super.getHeader(name);
    }

    @Override
    public void setContentLengthLong(long length) {
        // The long length is narrowed to int, so it must fit in int range to be stored as given.
        super.setContentLength((int)length);
    }

    @Override
    public void addHeader(String name, String value) {
        super.addHeader(name, value);
    }
}
