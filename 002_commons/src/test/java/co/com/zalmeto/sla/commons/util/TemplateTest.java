/*
 * Checks that set fills ${key} placeholders, that replace substitutes literal text which may
 * itself add a placeholder, and that a later set fills that new placeholder.
 */
package co.com.zalmeto.sla.commons.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TemplateTest
{
	@Test
	public void setReplaceAndText() throws Exception
	{
		Template template = new Template("Dear ${who}, see [LINK]".getBytes("UTF-8"), "UTF-8");
		template.set("who", "Ana").replace("[LINK]", "${url}");
		assertEquals("Dear Ana, see ${url}", template.text());
		template.set("url", "/home");
		assertEquals("Dear Ana, see /home", template.text());
	}
}
