package co.com.zalmeto.sla.apphub.api.proxy.contentful;

import co.com.zalmeto.sla.apphub.api.RedisDatabase;

import java.net.URI;
import java.net.URISyntaxException;

import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;

import redis.clients.util.JedisURIHelper;

public class JedisURIConnectionFactory extends JedisConnectionFactory
{
	/**
	 * Only this constructor selects the contentful cache database. The URI constructor leaves the
	 * default database.
	 */
	public JedisURIConnectionFactory(String uri) throws URISyntaxException {
		this(new URI(uri));
		setDatabase( RedisDatabase.CONTENTFUL_CACHE.index() );
	}

	/**
	 * Host, port and password come straight from the URI; without a port, the default one stays.
	 */
	public JedisURIConnectionFactory(URI uri) {
		setHostName(uri.getHost());
		if (uri.getPort() != -1) setPort(uri.getPort());
		setPassword(JedisURIHelper.getPassword(uri));
	}
}
