/*
 * Declares no methods; it only tags response types, such as InMemoryHttpResponse, as proxy
 * responses.
 */
package co.com.zalmeto.sla.apphub.api.proxy;

public interface ProxyResponse {
}
