package co.com.zalmeto.sla.commons.dispatch;

import org.springframework.context.ApplicationContextAware;

/**
 * An interface to provide a basic dispatch mechanism for the CQRS.
 * Any call dispatcher has to implement ApplicationContextAware so 
 * the dispatcher is aware of the App Context to be used.
 *
 */
public interface ActionDispatcher extends ApplicationContextAware
{	
	/**
	 * Sets the list of registered handlers the dispatcher can use to identify the instance to delegate to.
	 * @param handlers
	 */
	void setHandlers(ActionHandler<Action<?>, ?>... handlers);
	 
	/**
	 * dispatches the action. If not found an Ex is thrown
	 * @param action incoming action to process (fetch data)
	 * @return resulting object even if it is null
	 */
	<R> R execute(Action<R> action);
	
	/**
	 * dispatches the action.
	 * @param action incoming action to process (fetch data)
	 * @param onNotFound alternate value to return if dispatcher is not found
	 * @return resulting object even if it is null (includes alternate)
	 */
	<R> R execute(Action<R> action, R onNotFound);
}
