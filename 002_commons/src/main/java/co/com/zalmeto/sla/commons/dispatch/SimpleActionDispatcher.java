/*
 * Runs actions by finding the handler registered under the action's exact runtime class name and
 * passing it the stored application context and a runtime. Each public execute creates a new
 * runtime. Nested actions started through that runtime reuse it, so its vars map carries state
 * from one handler to the handlers it calls.
 */
package co.com.zalmeto.sla.commons.dispatch;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;

/**
 * It is a pretty simple-minded dispatcher that works well but it is just a collection of handlers.
 * 
 *
 */
public class SimpleActionDispatcher implements ActionDispatcher
{
	private ApplicationContext ctx;
	
	/**
	 * Keyed by action class name, one handler per name.
	 */
	private HashMap<String, ActionHandler<Action<?>, ?>> handlers = new HashMap<String, ActionHandler<Action<?>, ?>>();

	public void setApplicationContext(ApplicationContext ctx) throws BeansException
	{
		this.ctx = ctx;
	}
	
	public void setHandlers(ActionHandler<Action<?>, ?>... handlers)
	{
		for (ActionHandler<Action<?>, ?> handler : handlers)
		{
			// A later handler for the same action class replaces an earlier one.
			this.handlers.put(handler.getActionClass().getName(), handler);
		}		
	}

	public <R> R execute(Action<R> action)
	{
		return execute(action, new ActionRuntimeImpl());
	}
	
	public <R> R execute(Action<R> action, R onNotFound)
	{
		return execute(action, new ActionRuntimeImpl(), onNotFound);
	}

	private <R> R execute(Action<R> action, ActionRuntime rt) 
	{
		// Lookup uses the exact class of the action, so an instance of a subclass of the handled
		// class finds no handler.
		ActionHandler<Action<?>, ?> handler = handlers.get(action.getClass().getName());
		if (handler == null)
		{
			throw new ActionException("No handler for action: " + action.getClass().getName(), null);
		}
		// The cast is unchecked; the caller receives whatever the handler returned.
		return (R) handler.execute(ctx, rt, action);
	}

	private <R> R execute(Action<R> action, ActionRuntime rt, R onNotFound) 
	{
		ActionHandler<Action<?>, ?> handler = handlers.get(action.getClass().getName());
		if (handler == null)
		{
			return onNotFound;
		}
		return (R) handler.execute(ctx, rt, action);
	}
	
	/**
	 * One instance per top-level execute; it is shared by every nested call made through it.
	 */
	private class ActionRuntimeImpl implements ActionRuntime
	{
		private HashMap<String, Object> vars = new HashMap<String, Object>();
		
		public ActionDispatcher dispatcher() {return SimpleActionDispatcher.this;}
		
		public Map<String, Object> vars(){return vars;}

		public <R> R execute(Action<R> action)
		{
			return SimpleActionDispatcher.this.execute(action, this);
		}

		public <R> R execute(Action<R> action, R onNotFound)
		{
			return SimpleActionDispatcher.this.execute(action, this, onNotFound);
		}
	}
}
