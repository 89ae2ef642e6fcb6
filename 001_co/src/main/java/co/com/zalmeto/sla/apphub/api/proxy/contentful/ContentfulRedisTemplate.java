/*
 * Redis template for the Contentful response cache. Keys are stored as plain strings and values
 * with Java serialization, so every stored value must implement Serializable, as
 * ContentfulServlet.Cached does.
 */
package co.com.zalmeto.sla.apphub.api.proxy.contentful;

import java.io.Serializable;

import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

public class ContentfulRedisTemplate extends RedisTemplate<String, Serializable> {

    public ContentfulRedisTemplate(RedisConnectionFactory connectionFactory) {
        setConnectionFactory(connectionFactory);
        setKeySerializer(new StringRedisSerializer());
        setValueSerializer(new JdkSerializationRedisSerializer());
    }
}
