package co.com.zalmeto.sla.commons.dispatch;

import org.springframework.context.ApplicationContext;

/**
 * Generic Command Handler to handle subtypes of Command.
 * Each handler can then react to an {@link Action} given the 
 * correct subtype
 * 
 * @param
 *        <A> Specific {@link Action} subtype
 * @param
 *        <R> Result type of dispatching the {@link Action}
 */
public interface
    ActionHandler<A extends Action<R>, R>
{    
	/**
	 * returns the class of the handled action
	 * @return class of the handled action
	 */
	Class<A> getActionClass();
	
    /**
     * executes a given action using the given application context
     * 
     * @param ctx
     * @param rt
     * @param action
     * @return
     * @throws ActionException
     */
    R execute(ApplicationContext ctx, ActionRuntime rt, A action) throws ActionException;
}
