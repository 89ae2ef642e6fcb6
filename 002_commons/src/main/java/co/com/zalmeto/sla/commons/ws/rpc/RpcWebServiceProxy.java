/*
 * Base class for SOAP clients that send request documents loaded from the classpath and read back
 * a single return value. The constructor builds a WebServiceTemplate. Its HTTPS sender takes the
 * connect and read timeouts from overridable getters each time it opens a connection, and its JAXB
 * marshallers use the subclass's "wsdl" subpackage. A subclass loads an operation with
 * getOperation, fills its arguments, and passes it to rpc. rpc posts the operation to the default
 * URI, parses the raw reply with the builder from getBuilder, and extracts the operation's return
 * text.
 */
package co.com.zalmeto.sla.commons.ws.rpc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.transform.stream.StreamResult;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.jdom2.xpath.XPathFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.ws.client.core.WebServiceTemplate;
import org.springframework.ws.client.core.support.WebServiceGatewaySupport;
import org.springframework.ws.transport.http.HttpsUrlConnectionMessageSender;

/**
 * Generic class to act as a client of a ws.

 * Declare the proxy in the context, ensuring
 * <ul>
 * <lh>setup the following</lh>
 * <li>the default uri for the ws endpoint
 * <li>the typical timeout for requests by overriding the timeout getters
 * <li>initialize your plain document expressions as RpcWsOperation for your benefit
 * </ul>
 */
public class RpcWebServiceProxy extends WebServiceGatewaySupport implements ApplicationContextAware
{
    /**
     * getBuilder falls back to this static builder while the instance builder field is null, so
     * all instances then parse through it.
     */
    public static final SAXBuilder BUILDER    = new SAXBuilder();
    public static final XMLOutputter OUTPUTTER = new XMLOutputter();
    public static final XPathFactory XPATH_FACTORY = XPathFactory.instance();

    /**
     * Runs once at class load, before any instance can parse with BUILDER.
     */
    static
    {
        // external entities and DTDs are not resolved when parsing responses
        BUILDER.setFeature("http://xml.org/sax/features/external-general-entities", false);
        BUILDER.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        BUILDER.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }

    protected final Logger log = LoggerFactory.getLogger(getClass());

    private SAXBuilder builder;
    /**
     * Pretty-printed by the constructor; getOutputter falls back to the static OUTPUTTER only if
     * this is null.
     */
    private XMLOutputter outputter = new XMLOutputter();
    private ApplicationContext ctx;

	/**
	 * Leaves the default URI unset, so it must be set with setDefaultUri before rpc sends
	 * anything.
	 */
	public RpcWebServiceProxy() throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException
	{
		this(null);
	}

	public RpcWebServiceProxy(String uri) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException
	{
        outputter.setFormat(Format.getPrettyFormat());
		WebServiceTemplate ws = new WebServiceTemplate();

		// declare connection time out. The property must be overrided by the default one
		HttpsUrlConnectionMessageSender sender = new HttpsUrlConnectionMessageSender()
		{
			@Override
			protected void prepareConnection(HttpURLConnection connection) throws IOException
			{
				// The superclass sets up the connection first, then the timeouts are applied on
				// top of it. The getters are read for every connection, so a subclass override
				// takes effect.
				super.prepareConnection(connection);
				connection.setConnectTimeout(RpcWebServiceProxy.this.getConnectionTimeout());
				connection.setReadTimeout(RpcWebServiceProxy.this.getReadTimeout());
			}
		};
        sender.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        ws.setMessageSender(sender);
		// marshaller() is called twice, so the marshaller and unmarshaller are separate instances
		// with the same context path.
		ws.setMarshaller(marshaller());
		ws.setUnmarshaller(marshaller());

		setWebServiceTemplate(ws);

		if (uri != null)
		{
			setDefaultUri(uri);
		}
	}

	protected Jaxb2Marshaller marshaller()
	{
		Jaxb2Marshaller marshaller = new Jaxb2Marshaller();
		// getClass() is the runtime subclass, so a proxy in package a.b looks for JAXB classes in
		// a.b.wsdl.
		marshaller.setContextPath(getClass().getPackage().getName()+".wsdl");
		return marshaller;
	}

	public void setApplicationContext(ApplicationContext ctx) throws BeansException
	{
		this.ctx = ctx;
	}

	/**
	 * a common getter for the application context associated with this object
	 * @return application context
	 */
	public ApplicationContext ctx()
	{
		return ctx;
	}

    /*
     * 60 secs
     */
    public int getConnectionTimeout()
    {
        // Milliseconds: 60000 is 60 seconds.
        return 60000;
    }

    /*
     * No timeout
     */
    public int getReadTimeout()
    {
        // For HttpURLConnection a read timeout of 0 means waiting without limit.
        return 0;
    }

    /**
     * returns the default uri of the ws endpoint
     * @return
     */
    public String getUri()
    {
        return getDefaultUri();
    }

    public SAXBuilder getBuilder()
    {
        return (builder != null) ? builder : BUILDER;
    }

    public XMLOutputter getOutputter()
    {
        return (outputter != null) ? outputter : OUTPUTTER;
    }

    protected RpcWsOperation getOperation(Class<?> context, String name) throws JDOMException, IOException
    {
        // For a context class in com.x.y and the name getData, this gives the absolute path
        // /com/x/y/ops/getData.xml.
        String resname = "/" + context.getPackage().getName().replace('.', '/') + "/ops/" + name + ".xml";
        URL url = context.getResource(resname);
        if (url == null)
        {
            throw new IOException("RpcWsOperation xml descriptor not found: "+ resname );
        }
        // The descriptor is parsed again on each call, so each returned operation has its own
        // document that can be filled independently.
        return new RpcWsOperation(name, url, getBuilder(), getOutputter());
    }

    protected String rpc(RpcWsOperation op) throws IOException
    {
        // Measured here and logged in the finally block, so the duration is logged even when
        // sending or parsing throws.
        long time = System.currentTimeMillis();
        try
        {
            log.info("WS Request Start: name={}, declared-name={}, args={}", op.getName(), op.getDeclaredName(), op.args());
            String payloadString = op.toString();
            log.info("WS Request Payload size: {} bytes", payloadString.length());
            log.debug("WS Request Payload data:\n{}", payloadString);
            StreamResult result = new StreamResult(new ByteArrayOutputStream());
            // The reply is collected in memory so it can be parsed and, on failure, put into the
            // error message.
            getWebServiceTemplate().sendSourceAndReceiveToResult(getUri(), op.asSource(), result);
            ByteArrayOutputStream out = (ByteArrayOutputStream)result.getOutputStream();
            log.info("WS Response Length: {} bytes", out.size());
            Document doc;
            try
            {
                // A builder parses one document at a time, and the shared BUILDER serves every
                // instance and thread.
                synchronized (getBuilder())
                {
                    doc = getBuilder().build(new ByteArrayInputStream(out.toByteArray()));
                }
            }
            catch (Exception e)
            {
                // The raw reply is decoded with the platform default charset for this message.
                throw new IOException("Unable to parse soap response as XML: "+new String(out.toByteArray()), e);
            }
            // For a declared name getData this reads /getDataResponse/getDataReturn from the
            // parsed reply's root. It returns null when that element is absent.
            return op.getResponse(XPATH_FACTORY, doc);
        }
        finally
        {
            log.info("WS Request Finished: {} ms", System.currentTimeMillis()-time);
        }
    }
}
