/*
 * Redis serializer that wraps JDK serialization and separates ScopedData values by namespace. A
 * ScopedData value is written as the SIGNATURE bytes, then the namespace in writeUTF form, then
 * the JDK bytes. On read, a value carrying the signature is returned only if its namespace equals
 * the package name of this web application's Application bean; otherwise the result is null. All
 * other values pass straight through in both directions.
 */
package co.com.zalmeto.sla.apphub.api.session;

import co.com.zalmeto.sla.apphub.api.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.SerializationException;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class ScopedSerializer implements RedisSerializer<Object> {

	private static final byte[] SIGNATURE = "c3652c70-795f-4683-a788-1d843e606a60".getBytes();

	private JdkSerializationRedisSerializer serializer = new JdkSerializationRedisSerializer();

	private String namespace;

	@Autowired
	private ServletContext context;

	/**
	 * Resolved lazily on first use because it needs the injected ServletContext; synchronized so
	 * that concurrent first reads compute it only once.
	 */
	private synchronized String getNamespace(){
		if(namespace == null){
			Application app = WebApplicationContextUtils.findWebApplicationContext(context).getBean(Application.class);
			namespace = app.getClass().getPackage().getName();
		}
		return namespace;
	}

	@Override
	public byte[] serialize(Object t) throws SerializationException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			if (t instanceof ScopedData) {
				String namespace = ((ScopedData) t).getNamespace();
				out.write(SIGNATURE);
				out.writeUTF(namespace);
			}
			byte[] data = serializer.serialize(t);
			if (data != null) {
				out.write(data);
			}
			out.flush();
			return bytes.toByteArray();
		}catch(Exception e){
			if(e instanceof SerializationException){
				throw (SerializationException)e;
			}
			throw new SerializationException("", e);
		}
	}

	@Override
	public Object deserialize(byte[] bytes) throws SerializationException {
		try {
			// Arrays no longer than the signature, and arrays that do not start with it, go
			// unchanged to the JDK deserializer.
			if (bytes != null && bytes.length > SIGNATURE.length) {
				boolean matches = Arrays.equals(Arrays.copyOf(bytes, SIGNATURE.length), SIGNATURE);
				if (matches) {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
					// writeUTF stored a two-byte length before the namespace, so readUTF recovers
					// it exactly and leaves only the JDK bytes available.
					in.skip(SIGNATURE.length);
					String namespace = in.readUTF();
					if (!getNamespace().equals(namespace)) {
						// scoped data written under another namespace is ignored
						return null;
					}
					bytes = new byte[in.available()];
					in.readFully(bytes);
				}
			}
			return serializer.deserialize(bytes);
		} catch (Exception e) {
			if (e instanceof SerializationException) {
				throw (SerializationException) e;
			}
			throw new SerializationException("", e);
		}
	}

}
