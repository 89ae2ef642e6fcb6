/*
 * Runs text through a ReplaceFilter that swaps ${key} tokens for property values. The cases cover
 * values longer and shorter than their tokens, an empty value, a token cut off at the end of the
 * stream, a long run of lone dollar signs before a token, and a 2000-character value.
 */
package co.com.zalmeto.sla.commons.io;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;

import co.com.zalmeto.sla.commons.util.Template;

public class ReplaceFilterTest
{
	private static String filter(String text) throws Exception
	{
		Properties props = new Properties();
		props.setProperty("name", "a much longer value");
		props.setProperty("long-key", "x");
		props.setProperty("empty", "");
		props.setProperty("long", "y".repeat(2000));
		// Null start and end markers are passed here, yet the expected output shows ${ and }
		// tokens being replaced.
		InputStream in = new ReplaceFilter(null, null, "UTF-8", props).filter(new ByteArrayInputStream(text.getBytes("UTF-8")));
		return new String(Template.bytes(in), "UTF-8");
	}

	@Test
	public void replacesTokensWithLongerAndShorterValues() throws Exception
	{
		assertEquals("Hi a much longer value, x!", filter("Hi ${name}, ${long-key}!"));
	}

	@Test
	public void tokenCutOffByEndOfStreamPassesThrough() throws Exception
	{
		assertEquals("end ${nam", filter("end ${nam"));
	}

	@Test
	public void keepsTextAfterATokenThatFollowsAFalseStart() throws Exception
	{
		// The first $ is not followed by {, so it passes through as text, and the token that
		// starts at the second $ is still replaced.
		assertEquals("$a much longer value tail", filter("$${name} tail"));
	}

	@Test
	public void emptyValueRemovesItsToken() throws Exception
	{
		assertEquals("a, b", filter("a${empty}, ${empty}b"));
	}

	@Test
	public void manyFalseStartsAndALongValueFitTheLookahead() throws Exception
	{
		// Three thousand dollar signs with no brace check that a long run of false starts does not
		// use up the filter's lookahead before the real token arrives.
		String dollars = "$".repeat(3000);
		assertEquals(dollars + "x", filter(dollars + "${long-key}"));
		assertEquals("y".repeat(2000) + "!", filter("${long}!"));
	}
}
