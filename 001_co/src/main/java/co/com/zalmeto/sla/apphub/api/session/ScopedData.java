/*
 * Session value tagged with the namespace that ScopedSerializer writes ahead of its bytes.
 */
package co.com.zalmeto.sla.apphub.api.session;

import java.io.Serializable;

public interface ScopedData extends Serializable {
	public String getNamespace();
}
