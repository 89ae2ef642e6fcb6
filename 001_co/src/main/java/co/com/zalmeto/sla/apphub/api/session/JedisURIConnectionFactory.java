/*
 * Configures a Jedis connection factory from a Redis URI: host, optional port and password.
 */
package co.com.zalmeto.sla.apphub.api.session;

import co.com.zalmeto.sla.apphub.api.RedisDatabase;

import java.net.URI;
import java.net.URISyntaxException;

import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;

import redis.clients.util.JedisURIHelper;

public class JedisURIConnectionFactory extends JedisConnectionFactory {

	public JedisURIConnectionFactory(String uri) throws URISyntaxException {
		this(new URI(uri));
		// Only the String constructor selects the session database; the URI constructor keeps the
		// factory's default database.
		this.setDatabase(RedisDatabase.SESSION.index());
	}

	public JedisURIConnectionFactory(URI uri) {
		setHostName(uri.getHost());
		// A port of -1 means the URI has none, so the default port is kept.
		if (uri.getPort() != -1) setPort(uri.getPort());
		setPassword(JedisURIHelper.getPassword(uri));
	}
}
