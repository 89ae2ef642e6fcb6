/*
 * Turns a client request into the URL of an upstream content API, which the rewriteTarget override
 * returns. setBaseUri must run first: it stores the scheme, the host and port, and every base-URI
 * query parameter in the shared placeholders map, and it requires an access_token among them.
 * rewriteTarget then checks the client path against spaces/{space}[/entries|assets/{id}] and
 * builds a template of %p{...} placeholders. The PropsPlaceholderHelper bean fills that template
 * from a per-call copy of the map, and the client's own query is appended re-encoded. Beans are
 * looked up in the web application context of the inherited request.
 */
package co.com.zalmeto.sla.apphub.api.proxy.contentful;

import co.com.zalmeto.sla.apphub.api.Application;
import co.com.zalmeto.sla.apphub.api.proxy.HttpServletRequestTarget;
import co.com.zalmeto.sla.apphub.api.proxy.PropsPlaceholderHelper;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.net.URLCodec;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.util.UriUtils;

public class ContentfulTarget extends HttpServletRequestTarget {

	private static final Logger log = LoggerFactory.getLogger(ContentfulTarget.class);

    public static final String 
    	PARAM_ACCESS_TOKEN = "access_token",
    	PLACEHOLDER_SCHEME = "scheme",
		PLACEHOLDER_HOST_AND_PORT = "host:port",
		PLACEHOLDER_QUERY = "query:",
		PLACEHOLDER_ACCESS_TOKEN = PLACEHOLDER_QUERY+PARAM_ACCESS_TOKEN,
		PLACEHOLDER_SPACE_ID = "spaceId",
		PLACEHOLDER_RESOURCE_ID = "resourceId";
    
    public static final String
		PATH_ELEMENT_SPACES = "spaces",
		PATH_ELEMENT_ENTRIES = "entries",
		PATH_ELEMENT_ASSETS = "assets";

	/**
	 * Placeholder values shared by all rewrites: 'scheme', 'host:port' and one 'query:<name>'
	 * entry per base-URI parameter. setBaseUri writes to this map but never clears it, so values
	 * from an earlier call stay.
	 */
	private Properties placeholders = new Properties();
	
	public ContentfulTarget(HttpServletRequest request)
    {
        super(request);
    }

	public void setBaseUri(String uri) throws URISyntaxException {
		setBaseUri(new URI(uri));
	}
	
	public void setBaseUri(URI uri) {
		placeholders.setProperty( PLACEHOLDER_SCHEME, uri.getScheme() );
		// The port is kept only when it is explicit and is neither 80 nor 443, whatever the
		// scheme. Port 8443 on host h gives 'h:8443', while 443 or no port (getPort() is -1) gives
		// 'h'.
		placeholders.setProperty( PLACEHOLDER_HOST_AND_PORT, 
				uri.getHost() + 
					((uri.getPort() > 0 && uri.getPort() != 80 && uri.getPort() != 443) ? (":"+uri.getPort()) : ""));
		
		if ( uri.getRawQuery() != null && uri.getRawQuery().length() > 0 ) {

			// The Application bean supplies the charset that decodes the parameters.
			// getRequiredWebApplicationContext throws IllegalStateException when the servlet
			// context has no web application context.
			ApplicationContext ctx = WebApplicationContextUtils.getRequiredWebApplicationContext( request.getServletContext() );
			Application app = ctx.getBean(Application.class);
			
			List<NameValuePair> params = URLEncodedUtils.parse(uri.getRawQuery(), Charset.forName(app.getCharacterEncoding()));
			// A repeated parameter name keeps its last value.
			for ( NameValuePair param : params )
				placeholders.setProperty(PLACEHOLDER_QUERY+param.getName(), param.getValue());
		}
		
		// This check runs after the merge, so a token left over from an earlier call also
		// satisfies it.
		if ( placeholders.getProperty(PLACEHOLDER_ACCESS_TOKEN) == null )
			throw new IllegalArgumentException("No '"+PARAM_ACCESS_TOKEN+"' parameter found in URI's query");
	}

	/**
	 * The client's "if-none-match" header is not passed on to the proxied request.
	 */
	@Override
	protected boolean isHeaderAllowed(String header) {
		if ( header.equalsIgnoreCase("if-none-match") )
			return false;
		else
			return true;
	}
	
	@Override
	public Logger log() {
		return log;
	}

	/**
	 * Example: path info '/spaces/abc/entries/xyz' yields
	 * '%p{scheme}://%p{host:port}/spaces/%p{spaceId}/entries/%p{resourceId}?access_token=%p{query:access_token}',
	 * and '/spaces/abc' yields the same without the two middle parts. Any other first element, or
	 * a missing ID, fails.
	 */
	@Override
	protected String rewriteTarget(HttpServletRequest clientRequest) {
		try
		{
			ApplicationContext ctx = WebApplicationContextUtils.getRequiredWebApplicationContext( request.getServletContext() );
			String uri = "%p{"+PLACEHOLDER_SCHEME+"}://%p{"+PLACEHOLDER_HOST_AND_PORT+"}";
			// A child map that uses the shared one as defaults. IDs set here stay with this call,
			// while getProperty still finds the scheme, host and token through the fallback.
			Properties placeholders = new Properties(this.placeholders);
		
			// StringTokenizer skips empty segments, so '//spaces//abc' reads like '/spaces/abc'.
			// Tokens after a resource ID are never read.
			StringTokenizer tokens = new StringTokenizer(clientRequest.getPathInfo(), "/");
			
			String path = clientRequest.getServletPath() + "/";
			String token;
			
			if ( !tokens.hasMoreTokens() ) throw new IllegalArgumentException("Path element expected after path '"+path+"'");
			
			token = tokens.nextToken();
			if ( !PATH_ELEMENT_SPACES.equals(token) ) throw new IllegalArgumentException("Unexpected path element '"+token+"' after path '"+path+"'");
			uri += "/"+token;
			
			if ( !tokens.hasMoreTokens() ) throw new IllegalArgumentException("Space ID expected after path '"+path+"'");

			uri += "/%p{"+PLACEHOLDER_SPACE_ID+"}";
			token = tokens.nextToken();
			placeholders.setProperty(PLACEHOLDER_SPACE_ID, segment(token, path, ctx));
			
			if ( tokens.hasMoreElements() ) {
				
				token = tokens.nextToken();
				if ( !PATH_ELEMENT_ASSETS.equals(token) && !PATH_ELEMENT_ENTRIES.equals(token) ) throw new IllegalArgumentException("Unexpected path element '"+token+"' after path '"+path+"'");
				
				uri += "/"+token;

				if ( !tokens.hasMoreTokens() ) throw new IllegalArgumentException("Resource ID expected after path '"+path+"'");

				uri += "/%p{"+PLACEHOLDER_RESOURCE_ID+"}";
				token = tokens.nextToken();
				placeholders.setProperty(PLACEHOLDER_RESOURCE_ID, segment(token, path, ctx));
			}
			
			uri += "?"+PARAM_ACCESS_TOKEN+"=%p{"+PLACEHOLDER_ACCESS_TOKEN+"}";
  
			PropsPlaceholderHelper helper = ctx.getBean(PropsPlaceholderHelper.class);
			uri = helper.replacePlaceholders(uri, placeholders);

			// Client parameters come after access_token. A query string that parses to no
			// parameters appends nothing, because of the length check below.
			if ( clientRequest.getQueryString() != null ) {
		
				Application app = ctx.getBean(Application.class);
				URLCodec codec = new URLCodec(app.getCharacterEncoding());
				StringBuilder query = new StringBuilder();
				
				List<NameValuePair> params = URLEncodedUtils.parse(clientRequest.getQueryString(), Charset.forName(app.getCharacterEncoding()));
				for ( NameValuePair param : params ) {
					if ( query.length() != 0 ) query.append("&");
					// Names and values are re-encoded with the application charset after parsing has
					// decoded them; a parameter without a value stays a bare name.
					query.append(codec.encode(param.getName())).append(param.getValue() != null ? "=" + codec.encode(param.getValue()) : "");
				}
	
				if ( query.length() > 0 )
					uri += "&"+query.toString();
			}
			
			// the access token is masked in the log
			String accessToken = placeholders.getProperty(PLACEHOLDER_ACCESS_TOKEN);
			// replace() masks every occurrence of the token anywhere in the URI. The empty check
			// matters because replacing an empty string would insert the mask between every
			// character.
			String loggedUri = ( accessToken != null && !accessToken.isEmpty() ) ? uri.replace(accessToken, "****") : uri;
			
			log.debug("URL rewrite from '{}' to '{}'", 
					clientRequest.getRequestURI() + (clientRequest.getQueryString() != null ? ("?"+clientRequest.getQueryString()) : ""), 
					loggedUri);
			
	        return uri;
		}
		catch ( Exception e )
		{
			// Path errors (IllegalArgumentException) and failures of the helper or codec all leave
			// as a RuntimeException that carries the original as its cause.
			throw new RuntimeException(e);
		}
	}

	/**
	 * An ID as one segment of the upstream path: encoded, so that a decoded '?', '#' or '/' stays
	 * in it, and never "." or "..", which would leave the space's path.
	 */
	private static String segment(String token, String path, ApplicationContext ctx) {
		// Only the exact strings '.' and '..' are refused; '...' or '.a' pass and are encoded.
		if ( token.equals(".") || token.equals("..") ) throw new IllegalArgumentException("Unexpected path element '"+token+"' after path '"+path+"'");
		return UriUtils.encodePathSegment(token, ctx.getBean(Application.class).getCharacterEncoding());
	}
	
}
