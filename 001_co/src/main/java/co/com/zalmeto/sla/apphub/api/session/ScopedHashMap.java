/*
 * String-keyed map of serializable values that carries a namespace, so ScopedSerializer can tie it
 * to one application.
 */
package co.com.zalmeto.sla.apphub.api.session;

import java.io.Serializable;
import java.util.HashMap;

public class ScopedHashMap extends HashMap<String, Serializable> implements ScopedData {

	private String namespace;

	public ScopedHashMap(String namespace) {
		this.namespace = namespace;
	}

	@Override
	public String getNamespace() {
		return namespace;
	}

}
