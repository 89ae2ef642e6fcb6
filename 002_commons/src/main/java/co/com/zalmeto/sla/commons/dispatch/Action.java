/*
 * Marker for a request whose handler produces a result of type R.
 */
package co.com.zalmeto.sla.commons.dispatch;

public interface Action<R>
{
}
