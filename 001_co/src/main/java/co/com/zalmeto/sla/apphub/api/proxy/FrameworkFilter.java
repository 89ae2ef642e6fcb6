/*
 * Buffers the downstream response in memory and rewrites it before anything reaches the client.
 * doFilter runs a preprocessing runnable, the chain, then a postprocessing runnable; both
 * runnables get the original request and response plus an AsyncEvent carrying the wrapped pair.
 * Preprocessing checks the placeholder hash carried in If-None-Match headers. Postprocessing
 * copies status, headers and body from the buffered MockHttpServletResponse; for configured mime
 * types it also appends the placeholder hash to ETags, runs the framework actions on HTML and
 * replaces placeholders. Other mime types are copied unchanged.
 */
package co.com.zalmeto.sla.apphub.api.proxy;

import co.com.zalmeto.sla.apphub.api.proxy.dispatch.AC_CopyResponseContent;
import co.com.zalmeto.sla.apphub.api.proxy.dispatch.AC_CopyResponseHeaders;
import co.com.zalmeto.sla.apphub.api.proxy.dispatch.AC_FrameworkJSF;
import co.com.zalmeto.sla.apphub.api.proxy.dispatch.AC_FrameworkJSP;
import co.com.zalmeto.sla.apphub.api.proxy.dispatch.AC_FrameworkNG;
import co.com.zalmeto.sla.apphub.api.proxy.dispatch.AC_NormalizeFramework;
import co.com.zalmeto.sla.commons.dispatch.ActionDispatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;

import javax.servlet.AsyncEvent;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mock.web.MockHttpServletResponse;

public class FrameworkFilter implements Filter {

	// Logger

	private static final Logger log = LoggerFactory.getLogger(FrameworkFilter.class);

	// Enums

	public enum Phase {
		PREPROCESSING, POSTPROCESSING;
	}

	// Beans

	protected static final String BEAN_MIME_TYPES = "apphub.magic-filter.mime-types";

	// Core methods

	@Override
	public void init(FilterConfig cfg) throws ServletException {

	}

	/**
	 * Hook for the request handed to the chain. The default passes it through unchanged.
	 */
	protected ServletRequest wrapServletRequest(ServletRequest req) {
		return req;
	}

	/**
	 * The chain writes into this in-memory response instead of the client's. Postprocessing casts
	 * event.getSuppliedResponse() to MockHttpServletResponse, so an override must still return
	 * one.
	 */
	protected ServletResponse wrapServletResponse(ServletResponse res) {
		return new MockHttpServletResponse();
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
	        throws IOException, ServletException {

		ServletRequest wreq = wrapServletRequest(req);
		ServletResponse wres = wrapServletResponse(res);
		// The casts to HttpServletRequest and HttpServletResponse fail with ClassCastException for
		// non-HTTP requests.
		Runnable runnable = getRunnable(Phase.PREPROCESSING, (HttpServletRequest) req,
		        (HttpServletResponse) res, new AsyncEvent(null, wreq, wres));
		if (runnable != null) {
			runnable.run();
		}

		// Nothing is written to the client during the chain. If the chain throws, postprocessing
		// is skipped and no buffered output is sent.
		chain.doFilter(wreq, wres);

		runnable = getRunnable(Phase.POSTPROCESSING, (HttpServletRequest) req,
		        (HttpServletResponse) res, new AsyncEvent(null, wreq, wres));
		if (runnable != null) {
			runnable.run();
		}

	}

	protected Runnable getRunnable(Phase phase, HttpServletRequest req, HttpServletResponse res,
	        AsyncEvent event) {

		Runnable runnable = null;

		switch (phase) {

		case PREPROCESSING:

			runnable = new Runnable() {
				@Override
				public void run() {

					try {
						long time = System.currentTimeMillis();

						// Hash of the current placeholder properties, compared below against the
						// hash that the ETag rewrite appended and the client echoes back.
						String hash = AppHubRequest.get(req).getPlaceholderPropertiesHash();

						Enumeration<String> keys = AppHubRequest.get(req).getHeaderNames();
						while (keys.hasMoreElements()) {
							String name = keys.nextElement();
							String value = AppHubRequest.get(req).getHeader(name);

							/*
							 * If the 'if-none-match' header carries no placeholders hash, or
							 * it doesn't match the request's one, the value is invalidated
							 * (':null').
							 */
							if (name.toLowerCase().equals("if-none-match")) {
								// A tag without '|' did not go through the ETag rewrite and gets
								// ":null" appended, e.g. "abc" becomes "abc":null. For "abc"|h1,
								// the suffix is stripped back to "abc" when the current hash is
								// h1, and becomes "abc":null when it is h2, so the tag no longer
								// equals the one it came from.
								if (value.indexOf('|') == -1) {
									value += ":null";
								} else {
									// The last '|' separates the tag from the hash, and trim
									// tolerates surrounding spaces.
									String old = value.substring(value.lastIndexOf('|') + 1).trim();
									value = value.substring(0, value.lastIndexOf('|'))
									        + (!old.equals(hash) ? ":null" : "");
								}

								// Written back into the AppHubRequest wrapper, which is what the
								// chain reads the header from.
								AppHubRequest.get(req).putHeader(name, value);
							}
						}

						log.debug("[{}] Preparation time: {} ms",
						        AppHubRequest.get(req).hashCode(),
						        System.currentTimeMillis() - time);

					} catch (Exception e) {
						// Checked exceptions are rethrown unchecked because Runnable.run cannot
						// declare them.
						throw new RuntimeException(e);
					}
				}
			};

			break;

		case POSTPROCESSING:

			runnable = new Runnable() {
				@Override
				public void run() {

					long time = System.currentTimeMillis();

					try {

						// Dispatcher

						ActionDispatcher dispatcher = AppHubRequest.get(req).ctx()
						        .getBean(ActionDispatcher.class);

						// This cast holds only while wrapServletResponse returns a
						// MockHttpServletResponse.
						MockHttpServletResponse memres = (MockHttpServletResponse) event
						        .getSuppliedResponse();

						// Mime-type

						String mimetype = memres.getContentType();
						if (mimetype != null) {
							// Parameters after ';' are dropped so the set lookup compares bare
							// types, e.g. "text/html; charset=UTF-8" becomes "text/html". On the
							// filtered path the charset is set again separately below.
							mimetype = mimetype.split(";")[0];
						}

						res.setContentType(mimetype);

						// Mime-types not configured for filtering are copied as is

						Set<String> filtering = AppHubRequest.get(req).ctx()
						        .getBean(BEAN_MIME_TYPES, Set.class);
						// A response with no content type counts as filterable and, further down,
						// as HTML.
						if (mimetype == null || filtering.contains(mimetype)) {

							// Get hash

							String hash = AppHubRequest.get(req).getPlaceholderPropertiesHash();

							// Character encoding

							String charset = memres.getCharacterEncoding() == null
							        ? Charset.defaultCharset().name()
							        : memres.getCharacterEncoding();

							// Falls back to the JVM default charset when the buffered response
							// declares none. The same charset is used both to parse and to
							// re-encode the body.
							res.setCharacterEncoding(charset);

							// Handle headers

							Enumeration<String> keys = Collections
							        .enumeration(memres.getHeaderNames());
							while (keys.hasMoreElements()) {

								String name = keys.nextElement();
								String value = memres.getHeader(name);
								String lcname = name.toLowerCase();

								// Appending the hash ties the ETag to the placeholder values, e.g.
								// "abc" with hash h1 is sent as "abc"|h1, which preprocessing
								// checks on the next conditional request. The buffered header is
								// updated as well.
								if (lcname.equals("etag")) {

									value += "|" + hash;
									memres.setHeader(name, value);

								} else if (lcname.equals("location")) {
									// Location is handed to sendRedirect instead of being copied,
									// and continue skips the plain setHeader below for it.
									res.sendRedirect(value);
									continue;
								}

								// Handle placeholders and set response header

								value = AppHubRequest.get(req).replacePlaceholders(value);
								res.setHeader(name, value);
							}

							// Status code & error management

							if (memres.getStatus() >= 400 && memres.getStatus() < 600) {

								// An error response without a body goes through sendError, letting
								// the container produce the error page. With a body, the status is
								// set and the buffered content is copied by the dispatcher action;
								// no placeholder replacement happens in that case.
								if (memres.getContentAsByteArray().length == 0) {
									res.sendError(memres.getStatus(), memres.getErrorMessage());
								} else {
									res.setStatus(memres.getStatus());
									dispatcher.execute(
									        new AC_CopyResponseContent(memres, res));
								}

							} else {
								// Non-error statuses, including 3xx and 304, are copied as is.
								// Only 2xx continues to body rewriting, so other statuses send no
								// body from this path.
								res.setStatus(memres.getStatus());
							}

							// Proceed with placeholder applying on any success

							if (memres.getStatus() >= 200 && memres.getStatus() < 300) {

								/*
								 * If mimetype is not null, and different from text/html (*.js,
								 * *.css, etc), the content is buffered as is.
								 */
								ByteArrayInputStream input = null;

								// A null mime type counts as HTML, as does any type containing
								// "html", e.g. application/xhtml+xml. All other filtered types
								// skip parsing and get placeholder replacement only.
								if (mimetype == null || mimetype.toLowerCase().contains("html")) {

									// In proxy connection mode the content is buffered as is

									if (AppHubRequest
									        .get(req).getConnectionMode() == ProxyRequest.ConnectionMode.PROXY) {
										// In PROXY connection mode the HTML is not parsed, so the
										// framework actions are skipped, but placeholders are
										// still replaced below.
										input = new ByteArrayInputStream(
										        memres.getContentAsByteArray());
									} else {

										// The environment placeholder property is passed to each
										// framework action.
										String ecosystem = AppHubRequest.get(req)
										        .getPlaceholderProperties()
										        .getProperty(FrameworkParam.ENVIRONMENT);

										// Parsed with the response charset and an empty base URI.
										// The document is then passed through the JSP, JSF and NG
										// actions and finally normalization, each taking the
										// previous result, so their order decides what later
										// actions see.
										Document doc = Jsoup.parse(
										        new ByteArrayInputStream(
										                memres.getContentAsByteArray()),
										        charset, "");

										// JSP framework

										doc = dispatcher.execute(
										        new AC_FrameworkJSP(AppHubRequest.get(req), doc,
										                charset, ecosystem),
										        doc);

										// JSF framework

										doc = dispatcher.execute(
										        new AC_FrameworkJSF(AppHubRequest.get(req), doc,
										                charset, ecosystem),
										        doc);

										// NG framework

										doc = dispatcher.execute(
										        new AC_FrameworkNG(AppHubRequest.get(req), doc,
										                charset, ecosystem),
										        doc);

										// Normalize framework

										doc = dispatcher
										        .execute(new AC_NormalizeFramework(doc));

										// Serialized with the same charset so that the reader
										// below decodes it consistently.
										ByteArrayOutputStream out = new ByteArrayOutputStream();
										OutputStreamWriter writer = new OutputStreamWriter(out,
										        charset);

										writer.write(doc.outerHtml());
										writer.close();

										input = new ByteArrayInputStream(out.toByteArray());

										log.debug("[{}] Framework install completed in: {} ms",
										        AppHubRequest.get(req).hashCode(),
										        System.currentTimeMillis() - time);
									}
								} else {
									input = new ByteArrayInputStream(
									        memres.getContentAsByteArray());
								}

								// Every 2xx branch converges here, decoding the bytes to text so
								// placeholders are replaced in one pass over the whole body.
								InputStreamReader reader = new InputStreamReader(input, charset);
								StringBuilder builder = new StringBuilder();
								char[] chars = new char[4096];
								int read;
								while ((read = reader.read(chars)) != -1) {
									builder.append(chars, 0, read);
								}

								// Process output and replace placeholders

								ByteArrayOutputStream out = new ByteArrayOutputStream();

								String text = builder.toString();
								text = AppHubRequest.get(req).replacePlaceholders(text);

								// Re-encodes with the reader's charset, matching the decode above.
								OutputStreamWriter writer = new OutputStreamWriter(out,
								        reader.getEncoding());
								writer.write(text);
								writer.close();

								log.debug("[{}] Placeholders processed at: {} ms",
								        AppHubRequest.get(req).hashCode(),
								        System.currentTimeMillis() - time);

								// Content length is the re-encoded byte count, because placeholder
								// replacement can change the body size.
								res.setContentLength(out.size());
								res.getOutputStream().write(out.toByteArray());
							}

						} else {
							// Unfiltered mime types bypass hashing and placeholder replacement:
							// the dispatcher action copies the headers and the bytes are written
							// exactly as buffered.
							byte[] bytes = memres.getContentAsByteArray();

							dispatcher.execute(new AC_CopyResponseHeaders(memres, res));
							res.setStatus(memres.getStatus());
							res.setContentLength(bytes.length);
							res.getOutputStream().write(bytes);
						}

					} catch (Exception e) {
						throw new RuntimeException(e);
					} finally {
						// Timing is logged even when processing fails.
						log.debug("[{}] Post processing time: {} ms",
						        AppHubRequest.get(req).hashCode(),
						        System.currentTimeMillis() - time);
					}

				}
			};

			break;

		default:
			break;
		}

		return runnable;

	}

	@Override
	public void destroy() {

	}
}
