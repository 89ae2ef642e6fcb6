/*
 * Action carrying an input stream and an optional charset name for a handler that returns a
 * String. The one-argument constructor leaves the charset null.
 */
package co.com.zalmeto.sla.apphub.api.proxy.dispatch;

import co.com.zalmeto.sla.commons.dispatch.Action;

import java.io.InputStream;

public class AC_ReadString implements Action<String> {
	
	private InputStream inputStream;
	private String charset;
	
	public AC_ReadString(InputStream inputStream) {
		this(inputStream, null);
	}
	
	public AC_ReadString(InputStream inputStream, String charset) {
		this.inputStream = inputStream;
		this.charset = charset;
	}
	
	public InputStream getInputStream() { 
		return inputStream;
	}
	
	public String getCharset() { 
		return charset;
	}
	
}
