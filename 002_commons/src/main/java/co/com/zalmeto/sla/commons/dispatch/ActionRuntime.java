package co.com.zalmeto.sla.commons.dispatch;

import java.util.Map;

/**
 * Context shared by one top-level dispatch and every nested action executed through this runtime.
 */
public interface
     ActionRuntime
{
	 ActionDispatcher dispatcher();
	 
	 /**
	  * a collection of variables that the user can fill and access
	  * @return
	  */
	 Map<String, Object> vars();
	 
	 /**
	  * this forwards the execution of the action to the dispatcher, sharing this runtime
	  * @param action
	  * @return
	  */
	 <R> R execute(Action<R> action);
	 
	 /**
	  * this forwards the execution of the action to the dispatcher, sharing this runtime
	  * @param action
	  * @param onNotFound
	  * @return
	  */
	 <R> R execute(Action<R> action, R onNotFound);
}
