/*
 * Base for the application's session bean, reaching the shared session through the application
 * context. Every SharedSession call is forwarded to the HttpSession of the current AppHubRequest,
 * which must itself implement SharedSession. The logged-in user is kept as a shared attribute
 * under a key built from this class's name.
 */
package co.com.zalmeto.sla.apphub.api.session;

import co.com.zalmeto.sla.apphub.api.proxy.AppHubRequest;

import java.io.Serializable;
import java.util.Enumeration;

import javax.crypto.SecretKey;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public abstract class SessionBean implements Serializable, ApplicationContextAware, SharedSession {

	/**
	 * Key for the user among the shared attributes: this class's name followed by "$USER".
	 */
	private static final String USER = SessionBean.class.getName() + "$USER";

	protected final Logger log = LoggerFactory.getLogger(getClass());

	private ApplicationContext ctx;

	public SessionBean() {
	}

	@Override
	public void setApplicationContext(ApplicationContext ctx) throws BeansException {
		this.ctx = ctx;
	}

	@Override
	public SecretKey getSecretKey() {
		return getHttpSession().getSecretKey();
	}

	@Override
	public String getSecretKeyHash() {
		return getHttpSession().getSecretKeyHash();
	}

	@Override
	public String safeQueryString(String query) {
		return getHttpSession().safeQueryString(query);
	}

	@Override
	public byte[] encrypt(byte[] data) {
		return getHttpSession().encrypt(data);
	}

	@Override
	public byte[] decrypt(byte[] data) {
		return getHttpSession().decrypt(data);
	}

	@Override
	public String getId() {
		return getHttpSession().getId();
	}

	/**
	 * Uses getSession(true), so a session is created if needed; any other session type raises
	 * IllegalArgumentException.
	 */
	final SharedSession getHttpSession() {
		HttpSession ssn = ctx.getBean(AppHubRequest.class).getSession(true);
		if (ssn instanceof SharedSession) {
			return (SharedSession) ssn;
		} else {
			throw new IllegalArgumentException("The HttpSession implementation is not a subclass of: " + SharedSession.class.getName());
		}
	}

	public void invalidate() {
		// getSession(true) first creates a session if none exists, then invalidates it.
		HttpSession ssn = ctx.getBean(AppHubRequest.class).getSession(true);
		ssn.invalidate();
	}


	public ApplicationContext ctx() {
		return ctx;
	}

	/**
	 * Bean lookups go through the context set by Spring, so calling them before
	 * setApplicationContext fails on the null ctx.
	 */
	public <T> T get(Class<T> c) {
		return ctx().getBean(c);
	}

	public <T> T get(Class<T> c, String id) {
		return ctx().getBean(id, c);
	}

	public void setUser(AppHubUser user) {
		// A null user removes the shared attribute instead of storing null.
		if (user != null) {
			setSharedAttribute(USER, user);
		} else {
			removeSharedAttribute(USER);
		}
	}

	public AppHubUser getUser() {
		// Values under this key are written only through setUser, so the cast holds for them;
		// PreAuthenticatedProcessingFilter reads the user through this method.
		return (AppHubUser) getSharedAttribute(USER);
	}

	// attributes
	@Override
	public void setAttribute(String name, Object value) {
		getHttpSession().setAttribute(name, value);
	}

	@Override
	public Object getAttribute(String name) {
		return getHttpSession().getAttribute(name);
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		return getHttpSession().getAttributeNames();
	}

	@Override
	public void removeAttribute(String name) {
		getHttpSession().removeAttribute(name);
	}

	// shared attributes
	@Override
	public void setSharedAttribute(String name, Object value) {
		getHttpSession().setSharedAttribute(name, value);
	}

	@Override
	public Object getSharedAttribute(String name) {
		return getHttpSession().getSharedAttribute(name);
	}

	@Override
	public Enumeration<String> getSharedAttributeNames() {
		return getHttpSession().getSharedAttributeNames();
	}

	@Override
	public void removeSharedAttribute(String name) {
		getHttpSession().removeSharedAttribute(name);
	}

}
