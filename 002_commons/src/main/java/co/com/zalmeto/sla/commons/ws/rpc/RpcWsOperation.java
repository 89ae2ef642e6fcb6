package co.com.zalmeto.sla.commons.ws.rpc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.jdom2.CDATA;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;

/**
 * SOAP RPC Style Understanding the request.
 */
public class RpcWsOperation
{
    /**
     * The expected response elements are the request root name plus these suffixes, e.g. getQuote
     * gives getQuoteResponse/getQuoteReturn.
     */
    public static final String SUFFIX_RETURN   = "Return";
    public static final String SUFFIX_RESPONSE = "Response";

    private String         name;
    /**
     * The request template; set() edits it in place, so an instance keeps the filled values
     * between calls.
     */
    private Document       doc;
    private SAXBuilder     builder;
    private XMLOutputter   outputter;

    /**
     * @param name the disambiguated name of the operation with respect to other possible operations with the same base name
     * @param url a resource url for an xml file located in the classpath
     * @throws JDOMException
     * @throws IOException
     */
    public RpcWsOperation(String name, URL url, SAXBuilder builder, XMLOutputter outputter) throws JDOMException, IOException
    {
        this.name   = name;
        this.builder   = builder;
        this.outputter = outputter;
        // The builder may be shared between threads, and it parses one document at a time.
        synchronized (this.builder)
        {
            this.doc       = this.builder.build(url);
        }
    }

    public Source asSource() throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        outputter.output(doc, out);
        return new StreamSource(new ByteArrayInputStream(out.toByteArray()));
    }

    public String getName()
    {
        return name;
    }

    /*
     * Assumes an RCP style response
     * Response name: <Declared-Operation-Name>Response
     * Mainly used for getting the xpath expression
     */
    public String getDeclaredName()
    {
        // The descriptor's root element name, e.g. <getQuote> yields getQuote.
        return doc.getRootElement().getName();
    }

    /*
     * Extracts the text of the <name>Return element under <name>Response, or null if it is absent
     */
    public String getResponse(XPathFactory xpathf, Document doc)
    {
        // Unprefixed XPath names match only elements without a namespace, so a namespaced response
        // element gives null.
        String xpathexpr = "/"+getDeclaredName()+SUFFIX_RESPONSE+"/"+getDeclaredName()+SUFFIX_RETURN;
        XPathExpression<Element> xpath = xpathf.compile(xpathexpr, Filters.element());
        // Only the first match is used.
        Element e = xpath.evaluateFirst(doc);
        String value = null;

        if (e != null)
            value = e.getText();
        return value;
    }

    public Document document(String xml) throws JDOMException, IOException
    {
        // The string is encoded with the platform charset before parsing.
        synchronized (builder)
        {
            return builder.build(new InputStreamReader(new ByteArrayInputStream(xml.getBytes())));
        }
    }

    public String xml(Document doc) throws JDOMException, IOException
    {
        return outputter.outputString(doc);
    }

    public String xml(Element element) throws JDOMException, IOException
    {
        return outputter.outputString(element);
    }

    public List<String> args()
    {
        List<String> names = new ArrayList<String>();
        // Argument names are the root's direct child elements, in document order.
        for (Element e : doc.getRootElement().getChildren())
        {
            names.add(e.getName());
        }
        return names;
    }

    /**
     * fill dummy request parameter
     * @param arg
     * @param value
     */
    public void set(String arg, Document value)
    {
        // Only parameters already in the template can be filled; unknown names are rejected, not
        // added.
        if (doc.getRootElement().getChild(arg) == null)
        {
            throw new IllegalArgumentException("Parameter name not found: "+arg);
        }

        // The value is serialised and embedded as CDATA text, not as child elements.
        String xml = outputter.outputString(value);
        CDATA cdata = new CDATA(xml);
        // Clears earlier content, so repeated set() calls replace the value instead of appending
        // to it.
        doc.getRootElement().getChild(arg).removeContent();
        doc.getRootElement().getChild(arg).addContent(cdata);
    }

    /**
     * fill dummy request parameter
     * @param arg
     * @param value
     */
    public void set(String arg, Element value)
    {
        if (doc.getRootElement().getChild(arg) == null)
        {
            throw new IllegalArgumentException("Parameter name not found: "+arg);
        }

        String xml = outputter.outputString(value);
        CDATA cdata = new CDATA(xml);
        doc.getRootElement().getChild(arg).removeContent();
        doc.getRootElement().getChild(arg).addContent(cdata);
    }

    /**
     * fill dummy request parameter
     * @param arg
     * @param value
     */
    public void set(String arg, String value)
    {
        if (doc.getRootElement().getChild(arg) == null)
        {
            throw new IllegalArgumentException("Parameter name not found: "+arg);
        }

        CDATA cdata = new CDATA(value);
        doc.getRootElement().getChild(arg).removeContent();
        doc.getRootElement().getChild(arg).addContent(cdata);
    }

    @Override
    public String toString()
    {
        // Serialises only the root element, with no XML declaration.
        return outputter.outputString(doc.getRootElement());
    }
}
