/*
 * Splits one servlet session between the applications that share it. Plain attribute calls read
 * and write a ScopedHashMap stored in the wrapped session under SCOPED plus the package of the
 * root context's Application bean, so each application sees only its own map. The shared-attribute
 * calls go to the wrapped session directly. The session's AES key is kept as a shared attribute
 * and backs the hash, encrypt and decrypt calls. A Spring root web application context must be
 * registered on the session's servlet context.
 */
package co.com.zalmeto.sla.apphub.api.session;

import co.com.zalmeto.sla.apphub.api.Application;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The session as every AppHubRequest hands it out. Attributes are the application's own: they are
 * kept in a ScopedHashMap under the application's namespace (its Application bean's package), so
 * ScopedSerializer gives them to no other application. Shared attributes, among them the
 * session's secret key, go straight into the wrapped session for every application.
 */
@SuppressWarnings( "deprecation" )
public class SharedHttpSession implements HttpSession, SharedSession {

	/**
	 * Prefix of every scoped key; getSharedAttributeNames uses it to keep the scoped maps out of
	 * the shared names.
	 */
	private static final String SCOPED = SharedHttpSession.class.getName() + "$SCOPED:";

	private static final String SECRET_KEY = SharedHttpSession.class.getName() + "$SECRET-KEY";

	private final HttpSession session;

	private final HttpServletRequest request;

	public SharedHttpSession(HttpSession session, HttpServletRequest request) {
		this.session = session;
		this.request = request;
	}

	private String getScopedKey() {
		// Looked up on every call; getRequiredWebApplicationContext throws IllegalStateException
		// when no root context is registered.
		Application app = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext()).getBean(Application.class);
		return SCOPED + app.getClass().getPackage().getName();
	}

	private ScopedHashMap getScopedAttributes() {
		Object map = session.getAttribute(getScopedKey());
		// When nothing is stored yet, a new empty map is returned but not stored; only
		// setAttribute and removeAttribute put it into the session. The map's namespace is the
		// text after the prefix, so key SCOPED + "a.b" gives "a.b".
		return map instanceof ScopedHashMap ? (ScopedHashMap) map : new ScopedHashMap(getScopedKey().substring(SCOPED.length()));
	}

	// attributes

	@Override
	public void setAttribute(String name, Object value) {
		// A null value removes the name, as HttpSession.setAttribute does.
		if (value == null) {
			removeAttribute(name);
			return;
		}
		ScopedHashMap map = getScopedAttributes();
		// Values must be Serializable; any other value fails here with a ClassCastException.
		map.put(name, (Serializable) value);
		// set again, so that the session store sees the change
		session.setAttribute(getScopedKey(), map);
	}

	@Override
	public Object getAttribute(String name) {
		return getScopedAttributes().get(name);
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		return Collections.enumeration(new ArrayList<String>(getScopedAttributes().keySet()));
	}

	@Override
	public void removeAttribute(String name) {
		ScopedHashMap map = getScopedAttributes();
		map.remove(name);
		// Stored back even after a removal so the store sees the change; this also stores an empty
		// map when none existed before.
		session.setAttribute(getScopedKey(), map);
	}

	// shared attributes

	@Override
	public void setSharedAttribute(String name, Object value) {
		session.setAttribute(name, value);
	}

	@Override
	public Object getSharedAttribute(String name) {
		return session.getAttribute(name);
	}

	@Override
	public Enumeration<String> getSharedAttributeNames() {
		List<String> names = new ArrayList<String>();
		for (String name : Collections.list(session.getAttributeNames())) {
			if (!name.startsWith(SCOPED)) {
				names.add(name);
			}
		}
		return Collections.enumeration(names);
	}

	@Override
	public void removeSharedAttribute(String name) {
		session.removeAttribute(name);
	}

	// secret key

	@Override
	public synchronized SecretKey getSecretKey() {
		// Created once per session on first use and then read back from the shared attributes, so
		// every application sharing the session gets the same key.
		SecretKey key = (SecretKey) getSharedAttribute(SECRET_KEY);
		if (key == null) {
			try {
				key = KeyGenerator.getInstance("AES").generateKey();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			setSharedAttribute(SECRET_KEY, key);
		}
		return key;
	}

	@Override
	public String getSecretKeyHash() {
		try {
			// A SHA-256 digest is 32 bytes, so the Base64 text is always 44 characters long; it
			// changes only when the key does.
			return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(getSecretKey().getEncoded()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String safeQueryString(String query) {
		return new SecureUrlFilter().safeQueryString(request, this, query);
	}

	@Override
	public byte[] encrypt(byte[] data) {
		try {
			return new SecureUrlFilter().encrypt(this, data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public byte[] decrypt(byte[] data) {
		try {
			// The transformation is just the key's algorithm name, "AES" for keys made by
			// getSecretKey; any cipher failure, such as bad padding, becomes an
			// IllegalStateException.
			Cipher cipher = Cipher.getInstance(getSecretKey().getAlgorithm());
			cipher.init(Cipher.DECRYPT_MODE, getSecretKey());
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// the wrapped session

	@Override
	public String getId() {
		return session.getId();
	}

	@Override
	public long getCreationTime() {
		return session.getCreationTime();
	}

	@Override
	public long getLastAccessedTime() {
		return session.getLastAccessedTime();
	}

	@Override
	public ServletContext getServletContext() {
		return session.getServletContext();
	}

	@Override
	public void setMaxInactiveInterval(int interval) {
		session.setMaxInactiveInterval(interval);
	}

	@Override
	public int getMaxInactiveInterval() {
		return session.getMaxInactiveInterval();
	}

	@Override
	public HttpSessionContext getSessionContext() {
		return session.getSessionContext();
	}

	@Override
	public Object getValue(String name) {
		return getAttribute(name);
	}

	@Override
	public String[] getValueNames() {
		// Lists scoped names only, like getAttributeNames.
		return getScopedAttributes().keySet().toArray(new String[0]);
	}

	@Override
	public void putValue(String name, Object value) {
		setAttribute(name, value);
	}

	@Override
	public void removeValue(String name) {
		removeAttribute(name);
	}

	@Override
	public void invalidate() {
		// Invalidating ends the wrapped session, and with it every application's scoped map and
		// the shared key.
		session.invalidate();
	}

	@Override
	public boolean isNew() {
		return session.isNew();
	}
}
