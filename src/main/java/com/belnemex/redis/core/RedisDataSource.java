package com.belnemex.redis.core;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Redis 数据源:从 JedisPool 借出连接并归还。RedisDaoSupport 出错时按损坏归还,
 * 否则在 finally 中按正常归还;未借到连接时两者收到的都是 null。
 */
public class RedisDataSource {

	/**
	 * Must be set before use; every method except returnJedisConnection(null) throws
	 * NullPointerException while the pool is unset.
	 */
	private JedisPool jedisPool;

	public void setJedisPool(JedisPool jedisPool) {
		this.jedisPool = jedisPool;
	}

	public Jedis getJedisConnection() {
		return jedisPool.getResource();
	}

	public void returnJedisConnection(Jedis jedis) {
		// close() 只向连接池归还一次;已按损坏归还的连接再次 close() 只断开其连接
		if (jedis != null) {
			jedis.close();
		}
	}

	public void returnBrokenResource(Jedis jedis) {
		// 连接池销毁该连接,null 时不做任何事
		jedisPool.returnBrokenResource(jedis);
	}
}
