/*
 * Session contract used across the hub: an id, a secret key with its hash for encrypting values
 * and query strings, and two attribute sets, plain and shared.
 */
package co.com.zalmeto.sla.apphub.api.session;

import java.util.Enumeration;

import javax.crypto.SecretKey;

public interface SharedSession {

  public String getId();
	public SecretKey getSecretKey();
  public String getSecretKeyHash();
  public String safeQueryString(String query);

	public byte[] encrypt(byte[] data);
	public byte[] decrypt(byte[] data);

  public void setAttribute(String name, Object value);
  public Object getAttribute(String name);
  public Enumeration<String> getAttributeNames();
  public void removeAttribute(String name);

  /**
   * SessionBean keeps the logged-in user in this shared set.
   */
  public void setSharedAttribute(String name, Object value);
  public Object getSharedAttribute(String name);
  public Enumeration<String> getSharedAttributeNames();
  public void removeSharedAttribute(String name);

}
