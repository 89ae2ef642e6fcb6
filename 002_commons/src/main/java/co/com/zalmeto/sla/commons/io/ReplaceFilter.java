package co.com.zalmeto.sla.commons.io;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Properties;

/**
 * A replacement template to perform replacements based on a pair (set.of.values.<key>=<value>)
 * Where the values can be generated for an static set of keys found in a file containing a template.
 * 
 *
 */
public class ReplaceFilter extends Properties 
{
	private String charset;
	private String prefix;
	private String suffix;

	public ReplaceFilter(String prefix, String suffix, Properties props) throws UnsupportedEncodingException {
		this(prefix, suffix, null, props);
	}

	public ReplaceFilter(String prefix, String suffix, String charset, Properties props) throws UnsupportedEncodingException
	{
        // The given properties become defaults: toMap still sees them through propertyNames and
        // getProperty, and values set on this filter later take precedence.
        super(props);
        this.charset = charset;
        this.prefix  = prefix;
        this.suffix  = suffix;
    }

    public InputStream filter(InputStream src) throws UnsupportedEncodingException
    {
        // Tokens default to ${key}; a null charset encodes keys and values with the platform
        // default charset.
        Map<int[],int[]> mappings = ReplaceInputStream.toMap(this, 
        		prefix != null ? prefix : "${", 
        		suffix != null ? suffix : "}", 
        		charset
        		);
        return new ReplaceInputStream(src, mappings);
    }
}
