package co.com.zalmeto.sla.commons.dispatch;

/**
 * An exception that may occur when calling dispatchers.
 * It is a runtime ex.
 *
 */
public class ActionException extends RuntimeException
{
	/**
	 * Wraps the cause; RuntimeException takes its message from cause.toString().
	 */
	public ActionException(Exception e)
	{
		super(e);
	}

	/**
	 * @param msg a message about the exception
	 * @param e an exception 
	 */
	public ActionException(String msg, Exception e)
	{
		super(msg, e);
	}
}
