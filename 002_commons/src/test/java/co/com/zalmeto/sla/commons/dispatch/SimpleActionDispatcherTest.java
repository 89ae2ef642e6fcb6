/*
 * Registers two handlers, where the outer one runs the inner action through the ActionRuntime it
 * was handed. It checks that nested calls share the runtime's vars, that each top-level execute
 * starts with new ones, and that an action with no handler returns the supplied default.
 */
package co.com.zalmeto.sla.commons.dispatch;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.context.ApplicationContext;

public class SimpleActionDispatcherTest
{
	static class Outer implements Action<String> {}

	static class Inner implements Action<String> {}

	static class Missing implements Action<String> {}

	static class OuterHandler implements ActionHandler<Outer, String>
	{
		public Class<Outer> getActionClass() { return Outer.class; }

		public String execute(ApplicationContext ctx, ActionRuntime rt, Outer action)
		{
			// The value is stored before the nested call, so the inner handler can read it through
			// the same runtime.
			rt.vars().put("who", "outer");
			return "outer+" + rt.execute(new Inner());
		}
	}

	static class InnerHandler implements ActionHandler<Inner, String>
	{
		public Class<Inner> getActionClass() { return Inner.class; }

		public String execute(ApplicationContext ctx, ActionRuntime rt, Inner action)
		{
			return "inner saw " + rt.vars().get("who");
		}
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void dispatchesToHandlersSharingOneRuntime()
	{
		SimpleActionDispatcher dispatcher = new SimpleActionDispatcher();
		// The raw casts let two handlers of different generic types go through the one varargs
		// setter.
		dispatcher.setHandlers((ActionHandler) new OuterHandler(), (ActionHandler) new InnerHandler());

		assertEquals("outer+inner saw outer", dispatcher.execute(new Outer()));
		// a separate top-level call starts with fresh vars
		assertEquals("inner saw null", dispatcher.execute(new Inner()));
		// Missing has no registered handler, so the second argument comes back as the result.
		assertEquals("none", dispatcher.execute(new Missing(), "none"));
	}
}
