/*
 * Action that carries an AppHubRequest, unchanged, to a handler that yields an Endpoint.
 */
package co.com.zalmeto.sla.apphub.api.proxy.dispatch;

import co.com.zalmeto.sla.apphub.api.Endpoint;
import co.com.zalmeto.sla.apphub.api.proxy.AppHubRequest;
import co.com.zalmeto.sla.commons.dispatch.Action;

public class AC_Endpoint implements Action<Endpoint> {

	private AppHubRequest request;
	
	public AC_Endpoint(AppHubRequest request) {
		this.request = request;
	}
	
	public AppHubRequest getRequest() {
		return request;
	}
	
}
