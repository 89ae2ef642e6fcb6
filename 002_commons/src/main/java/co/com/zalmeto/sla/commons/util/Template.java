package co.com.zalmeto.sla.commons.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import org.springframework.util.PropertyPlaceholderHelper;

/**
 * Raw text whose ${key} placeholders are resolved from this object's properties each time text()
 * is called.
 */
public class Template extends Properties
{
	private String text;

	private final PropertyPlaceholderHelper helper;

	public Template(byte[] bytes) throws UnsupportedEncodingException {
		this(bytes, null);
	}

    public Template(byte[] bytes, String charset) throws UnsupportedEncodingException {
        this(bytes, charset, new PropertyPlaceholderHelper("${", "}"));
    }

    public Template(byte[] bytes, String charset, PropertyPlaceholderHelper helper) throws UnsupportedEncodingException {
        this.helper = helper;
        // A null charset decodes with the platform default charset.
        this.text   = (charset == null ? new String(bytes) : new String(bytes, charset));
    }

    /**
	 * a direct string replacement that does not require setting in the properties
	 * mechanism and explicitly using the prefix for the replacement key
	 * @param token
	 * @param value
	 * @return this template
	 */
	public Template replace(String token, String value)
	{
		// Edits the stored raw text before any placeholder resolution, replacing every literal
		// occurrence.
		text = text.replace(token, value);
		return this;
	}

	/**
	 * sets a value in the property list to be used for resolving the templates
	 * @param key key in the property list
	 * @param value substitution value
	 * @return the current template
	 */
	public Template set(String key, String value)
	{
		setProperty(key, value);
		return this;
	}

	public String text()
	{
		// Resolves against the current properties on every call; the stored text is left
		// unchanged.
		return helper.replacePlaceholders(text, this);
	}

	public InputStream stream()
	{
		// Encodes with the platform default charset, whatever charset was used to decode.
		return new ByteArrayInputStream(text().getBytes());
	}

	public static Template fromFile(String path) throws IOException
	{
		return new Template(readFile(path));
	}

	public static Template fromFile(File file) throws IOException
	{
		return new Template(readFile(file.getAbsolutePath()));
	}

	public static byte[] readFile(String path) throws IOException
	{
		File file = new File(path);

		// readFully must fill exactly file.length() bytes and throws EOFException if the file is
		// shorter when read.
		byte[] buffer = new byte[(int)file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try
		{
			in.readFully(buffer);
		}
		finally
		{
			in.close();
		}

		return buffer;
	}

	/**
	 * Reads to end of stream and closes the caller's stream.
	 */
	public static byte[] bytes(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int read = 0;
		byte[] buffer = new byte[2048];
		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
		in.close();
		out.close();

		return out.toByteArray();
	}
}
