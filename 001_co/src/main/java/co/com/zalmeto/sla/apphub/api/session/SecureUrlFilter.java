/*
 * Carries request parameters in encrypted form, keyed to the shared session. safeQueryString
 * encrypts a query string with the session's secret key and emits "secure-hash" and "secure-data"
 * parameters. On a request bearing both, doFilter checks the hash against the session, decrypts
 * and parses the data, and adds the recovered pairs as extra parameters on a wrapped request.
 * Requests without both parameters pass through unchanged.
 */
package co.com.zalmeto.sla.apphub.api.session;

import co.com.zalmeto.sla.apphub.api.Application;
import co.com.zalmeto.sla.apphub.api.proxy.MutableHttpServletRequest;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class SecureUrlFilter implements Filter {

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest hreq = (HttpServletRequest) req;
		String hash = hreq.getParameter("secure-hash");
		String data = hreq.getParameter("secure-data");
		if (hash != null && data != null) {
			MutableHttpServletRequest mreq = new MutableHttpServletRequest((HttpServletRequest) req);
			// getSession() creates a session when none exists; if the container's session is not a
			// SharedSession, the request ends with 503 and the chain is not called.
			if (!(hreq.getSession() instanceof SharedSession)) {
				((HttpServletResponse) res).sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Session is not an instance of SharedSession");
			} else {
				SharedSession ssn = (SharedSession) hreq.getSession();
				// A hash that differs from this session's key hash stops the request with 401
				// before any decryption is tried.
				if (!hash.equals(ssn.getSecretKeyHash())) {
					((HttpServletResponse) res).sendError(HttpServletResponse.SC_UNAUTHORIZED, "Encryption key mismatch");
				} else {
					try {
						WebApplicationContext ctx = WebApplicationContextUtils.getRequiredWebApplicationContext(req.getServletContext());
						Application app = ctx.getBean(Application.class);
						byte[] bytes = Base64.getDecoder().decode(data);
						SecretKey key = ssn.getSecretKey();
						// The transformation is the key's bare algorithm name, as in encrypt, so
						// both sides get the same provider-default mode and padding.
						Cipher cipher = Cipher.getInstance(key.getAlgorithm());
						cipher.init(Cipher.DECRYPT_MODE, key);
						bytes = cipher.doFinal(bytes);
						data = new String(bytes, Charset.forName(app.getCharacterEncoding()));
						// The decrypted text is parsed as a URL-encoded query, so "a=1&b=2" yields
						// parameters a and b, which are added to the wrapper.
						List<NameValuePair> params = URLEncodedUtils.parse(data, Charset.forName(app.getCharacterEncoding()));
						for (NameValuePair param : params) {
							mreq.addCustomParameter(param.getName(), param.getValue());
						}
						chain.doFilter(mreq, res);
					} catch (Exception e) {
						throw new ServletException(e);
					}
				}
			}
		} else {
			chain.doFilter(hreq, res);
		}
	}

	@Override
	public void init(FilterConfig cfg) throws ServletException {
	}

	/**
	 * Builds the "secure-hash=...&secure-data=..." pair that doFilter accepts. The query is
	 * encoded with the application's character encoding, encrypted and Base64-encoded, and both
	 * values are then URL-encoded for the query string.
	 */
	public String safeQueryString(ServletRequest req, SharedSession ssn, String query) {
		try {
			WebApplicationContext ctx = WebApplicationContextUtils.getRequiredWebApplicationContext(req.getServletContext());
			Application app = ctx.getBean(Application.class);
			String hash = ssn.getSecretKeyHash();
			String data = Base64.getEncoder().encodeToString(encrypt(ssn, query.getBytes(app.getCharacterEncoding())));
			return "secure-hash=" + URLEncoder.encode(hash, app.getCharacterEncoding()) + "&" + "secure-data=" + URLEncoder.encode(data, app.getCharacterEncoding());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public byte[] encrypt(SharedSession ssn, byte[] data) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		SecretKey key = ssn.getSecretKey();
		Cipher cipher = Cipher.getInstance(key.getAlgorithm());
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(data);
	}
}
