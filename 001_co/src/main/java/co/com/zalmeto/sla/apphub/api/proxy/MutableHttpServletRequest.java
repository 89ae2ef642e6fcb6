/*
 * Wraps a servlet request so that code running before it is passed on can override headers, add
 * parameters and cookies, and get the session back as a SharedHttpSession. Every read merges the
 * custom values with the wrapped request's values on demand. The wrapped request itself is never
 * changed, and later additions show up in later reads.
 */
package co.com.zalmeto.sla.apphub.api.proxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

import co.com.zalmeto.sla.apphub.api.session.SharedHttpSession;
import co.com.zalmeto.sla.apphub.api.session.SharedSession;

/**
 * A request whose headers, parameters and cookies can be added to. A header put here replaces any
 * header of that name, ignoring case; custom parameters come before the request's own values. Its
 * session is a SharedSession.
 */
public class MutableHttpServletRequest extends HttpServletRequestWrapper {

	/**
	 * Keyed ignoring case, so putting "X-Id" after "x-id" replaces it; each name holds one value.
	 */
	private final Map<String, String> customHeaders = new CaseInsensitiveMap<String, String>();

	/**
	 * Insertion-ordered, and each name's values stay in the order they were added.
	 */
	private final Map<String, List<String>> customParameters = new LinkedHashMap<String, List<String>>();

	private final List<Cookie> customCookies = new ArrayList<Cookie>();

	public MutableHttpServletRequest(HttpServletRequest request) {
		super(request);
	}

	public void putHeader(String name, String value) {
		customHeaders.put(name, value);
	}

	@Override
	public String getHeader(String name) {
		// Uses containsKey rather than a null check on get, so a custom header hides the request's
		// header of that name even when the case differs.
		return customHeaders.containsKey(name) ? customHeaders.get(name) : super.getHeader(name);
	}

	@Override
	public Enumeration<String> getHeaders(String name) {
		// A custom header always yields exactly one value and hides all of the request's values
		// for that name.
		return customHeaders.containsKey(name) ? Collections.enumeration(Arrays.asList(customHeaders.get(name)))
		        : super.getHeaders(name);
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		Set<String> names = new LinkedHashSet<String>();
		for (Enumeration<String> e = super.getHeaderNames(); e != null && e.hasMoreElements();) {
			String name = e.nextElement();
			// Request names equal to a custom name ignoring case are dropped, so each header name
			// is listed once; the custom names follow, in the form the case-insensitive map keeps
			// them.
			if (!customHeaders.containsKey(name)) {
				names.add(name);
			}
		}
		names.addAll(customHeaders.keySet());
		return Collections.enumeration(names);
	}

	public void addCustomParameter(String name, String value) {
		if (!customParameters.containsKey(name)) {
			customParameters.put(name, new ArrayList<String>());
		}
		customParameters.get(name).add(value);
	}

	@Override
	public String getParameter(String name) {
		String[] values = getParameterValues(name);
		// Takes the first merged value, so a custom parameter wins: with a=1 in the request and a
		// custom a=x, this returns "x".
		return values == null ? null : values[0];
	}

	@Override
	public String[] getParameterValues(String name) {
		return getParameterMap().get(name);
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(getParameterMap().keySet());
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		// Rebuilt on every call from a copy of the request's map. Custom values come first and the
		// request's own follow, so the example above gives a = [x, 1]; the returned map is
		// read-only.
		Map<String, String[]> map = new LinkedHashMap<String, String[]>(super.getParameterMap());
		for (Map.Entry<String, List<String>> entry : customParameters.entrySet()) {
			List<String> values = new ArrayList<String>(entry.getValue());
			if (map.containsKey(entry.getKey())) {
				values.addAll(Arrays.asList(map.get(entry.getKey())));
			}
			map.put(entry.getKey(), values.toArray(new String[values.size()]));
		}
		return Collections.unmodifiableMap(map);
	}

	/**
	 * The session is handed out as a SharedSession.
	 */
	@Override
	public HttpSession getSession(boolean create) {
		HttpSession session = super.getSession(create);
		// The SharedSession check keeps an already wrapped session from being wrapped twice. Null
		// passes through when create is false and no session exists, and a fresh wrapper is made
		// on each call.
		return session == null || session instanceof SharedSession ? session : new SharedHttpSession(session, this);
	}

	@Override
	public HttpSession getSession() {
		return getSession(true);
	}

	public void addCookie(Cookie cookie) {
		customCookies.add(cookie);
	}

	@Override
	public Cookie[] getCookies() {
		Map<String, Cookie> cookies = new LinkedHashMap<String, Cookie>();
		List<Cookie> list = new ArrayList<Cookie>();
		if (super.getCookies() != null) {
			list.addAll(Arrays.asList(super.getCookies()));
		}
		list.addAll(customCookies);
		// An added cookie replaces the request's own cookie of the same name.
		for (Cookie cookie : list) {
			cookies.put(cookie.getName(), cookie);
		}
		// Returns null rather than an empty array when there are no cookies at all, as the servlet
		// API does; a replacing cookie takes the position of the one it replaces.
		return list.isEmpty() ? null : cookies.values().toArray(new Cookie[cookies.size()]);
	}
}
