/*
 * These tests run RedisDaoSupport against a live Redis through a real JedisPool, and a separate
 * direct connection checks what landed in databases 0 to 2. Each test starts and ends with those
 * three databases flushed. Two tests point a pool at port 1, where no Redis is expected to answer,
 * to show which calls skip Redis and which wrap the connection failure in their own message.
 */
package com.belnemex.redis.core;

import static org.junit.Assert.*;

import com.belnemex.redis.util.Constant;
import com.belnemex.redis.util.StaticType;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * 对本机 127.0.0.1:6379 的真实 Redis 测试 RedisDaoSupport,按 README 的方式装配;会清空 0-2 库。
 */
public class RedisDaoSupportTest {

	private JedisPool pool;
	private RedisDaoSupport dao;
	private Jedis redis;

	@Before
	public void setUp() {
		pool = new JedisPool("127.0.0.1", 6379);
		dao = daoOn(pool);
		// The checking connection stays outside the pool, so the pool's active and idle counts
		// reflect only connections the DAO borrows.
		redis = new Jedis("127.0.0.1", 6379);
		clear();
	}

	@After
	public void tearDown() {
		clear();
		redis.close();
		pool.close();
	}

	private void clear() {
		for (int db = 0; db <= 2; db++) {
			redis.select(db);
			redis.flushDB();
		}
	}

	private static RedisDaoSupport daoOn(JedisPool jedisPool) {
		RedisDataSource redisDataSource = new RedisDataSource();
		redisDataSource.setJedisPool(jedisPool);
		RedisDaoSupport redisDaoSupport = new RedisDaoSupport();
		redisDaoSupport.setRedisDataSource(redisDataSource);
		return redisDaoSupport;
	}

	@Test
	public void wiringBorrowsAndHandsBackConnections() throws Exception {
		Jedis jedis = dao.getJedis();
		assertEquals("PONG", jedis.ping());
		// A borrowed connection counts as active until it is handed back, after which the pool
		// keeps it as the single idle connection.
		assertEquals(1, pool.getNumActive());
		dao.returnJedisConnection(jedis);
		assertEquals(0, pool.getNumActive());
		assertEquals(1, pool.getNumIdle());
		jedis = dao.getJedis();
		// Once a connection is returned as broken, the pool destroys it, so the normal return that
		// follows must not put it back in the idle list.
		dao.returnBrokenResource(jedis);
		dao.returnJedisConnection(jedis);
		assertEquals(0, pool.getNumActive());
		assertEquals(0, pool.getNumIdle());
	}

	@Test
	public void generalCodeIsStoredInDatabaseZero() throws Exception {
		dao.setGeneralCode("gc");
		assertEquals("gc", dao.getGeneralCode());
		redis.select(0);
		assertEquals("gc", redis.get(Constant.MEMCACHE_GENERALCODE));
	}

	@Test
	public void keyValueCacheStoresReadsExpiresAndDeletes() throws Exception {
		dao.setCache("k", "v");
		assertEquals("v", dao.getCacheValue("k"));
		assertTrue(dao.containsKey("k"));
		// Setting an expiry on a key that does not exist has no effect, and it must not create
		// that key.
		dao.setExpireTime("k", 100);
		dao.setValueAndExpireTime("t", "w", 200);
		dao.setExpireTime("missing", 100);
		redis.select(0);
		assertEquals(100, redis.ttl("k"));
		assertEquals("w", redis.get("t"));
		assertEquals(200, redis.ttl("t"));
		assertFalse(redis.exists("missing"));
		dao.destroyCacheById("k");
		assertFalse(dao.containsKey("k"));
	}

	@Test
	public void homepageStatisticsAreReadFromDatabaseOneByOrg() throws Exception {
		dao.setMapByLibrary(1, "org1", Constant.HP_VEHICLE_TOTAL, "10");
		dao.setMapByLibrary(1, "org1", Constant.HP_VEHICLE_FLAG, "flag");
		dao.setMapByLibrary(1, "org1", Constant.ONLINE_STATISTICS, "online");
		dao.setMapByLibrary(1, "org1", Constant.VEHICLE_LOCATION, "location");
		assertEquals("10", dao.getHomepageVehicle("org1"));
		assertEquals("flag", dao.getHomepageVehicleFlag("org1"));
		assertEquals("online", dao.getOnlineStatistics("org1"));
		assertEquals("location", dao.getVehicleLocation("org1"));
		// An organisation with no field in the hash reads as null rather than failing.
		assertNull(dao.getHomepageVehicle("org2"));
		redis.select(1);
		assertEquals("10", redis.hget(Constant.HP_VEHICLE_TOTAL, "org1"));
	}

	@Test
	public void statisticsTypeSelectsTheHash() throws Exception {
		for (String period : new String[] { "TODAY", "YESTERDAY", "WEEK", "MONTH" }) {
			dao.setMapByLibrary(1, "org1", "MILEAGE_" + period, "m" + period);
			dao.setMapByLibrary(1, "org1", "ALARM_" + period, "a" + period);
		}
		// The loop passes only if every StaticType name is one of the four periods written above,
		// because each name selects the hash with that suffix.
		for (StaticType type : StaticType.values()) {
			assertEquals("m" + type.name(), dao.getMileageStatistics("org1", type.name()));
			assertEquals("a" + type.name(), dao.getAlarmStatistics("org1", type.name()));
		}
		// A type name outside the enum, such as "YEAR", falls back to the MONTH hashes.
		assertEquals("mMONTH", dao.getMileageStatistics("org1", "YEAR"));
		assertEquals("aMONTH", dao.getAlarmStatistics("org1", "YEAR"));
	}

	@Test
	public void hashCacheWorksInTheChosenDatabase() throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("f1", "v1");
		map.put("f2", "v2");
		dao.setCacheByLibrary(2, "h", map);
		assertEquals("v1", dao.getValueByLibrary(2, "h", "f1"));
		assertEquals(map.keySet(), dao.getCacheKeys(2, "h"));
		assertTrue(dao.containsKeyByLibrary(2, "h"));
		assertFalse(dao.containsKeyByLibrary(0, "h"));
		dao.destroyValueByKeyByLibrary(2, "h", "f1");
		assertNull(dao.getValueByLibrary(2, "h", "f1"));
		dao.destroyCacheByLibrary(2, "h");
		assertFalse(dao.containsKeyByLibrary(2, "h"));

		// The argument order is database, field, hash key, so "hash" is the Redis key here and
		// "field" is its field, as the direct hget below confirms.
		dao.setMapByLibrary(2, "field", "hash", "value");
		assertTrue(dao.containsMapByLibrary(2, "field", "hash"));
		assertFalse(dao.containsMapByLibrary(2, "hash", "field"));
		redis.select(2);
		assertEquals("value", redis.hget("hash", "field"));
	}

	@Test
	public void emptyKeysGiveNullWithoutRedis() throws Exception {
		// With null or empty keys these calls return null before borrowing a connection; had they
		// used the pool on port 1, they would throw instead.
		RedisDaoSupport unreachable = daoOn(new JedisPool("127.0.0.1", 1));
		assertNull(unreachable.getCacheValue(null));
		assertNull(unreachable.getCacheValue(""));
		assertNull(unreachable.getValueByLibrary(2, null, "f"));
		assertNull(unreachable.getValueByLibrary(2, "", "f"));
		assertNull(unreachable.getCacheKeys(2, null));
		assertNull(unreachable.getCacheKeys(2, ""));
	}

	@Test
	public void terminalCommandsAreCachedForSevenDaysInDatabaseTwo() throws Exception {
		dao.setTerminalParam("d1", "p1");
		dao.setlockVehicleValue("d1", "l1");
		dao.setTerminalParamSetValue("128_d2", "p2");
		// Writing directly to database 2 with 604800 seconds, which is seven days, reproduces what
		// the lock setter stores, so "133_d2" appears among the locks below.
		dao.setKeyValue("133_d2", "l2", 2, 604800);
		dao.setKeyValue("k", "v", 1, 50);
		Map<String, String> map = new HashMap<String, String>();
		map.put("f", "v");
		dao.setTerminalParamSetHash("128_hash", map);
		redis.select(2);
		for (String key : new String[] { "128_d1", "133_d1", "128_d2", "133_d2", "128_hash" }) {
			// The threshold leaves ten seconds of slack for time that passes between setting each
			// key and reading its TTL.
			assertTrue(key, redis.ttl(key) > 604790);
		}
		assertEquals(map, redis.hgetAll("128_hash"));
		// The hash is removed so that the 128-prefixed entries read back are the two string values
		// in params.
		redis.del("128_hash");
		redis.select(1);
		assertEquals(50, redis.ttl("k"));

		Map<String, String> params = new HashMap<String, String>();
		params.put("128_d1", "p1");
		params.put("128_d2", "p2");
		assertEquals(params, dao.getSendCommandCache(Constant.SETARG_128));
		Map<String, String> locks = new HashMap<String, String>();
		locks.put("133_d1", "l1");
		locks.put("133_d2", "l2");
		assertEquals(locks, dao.getSendCommandCache(Constant.SETARG_133));
	}

	@Test
	public void unreachableRedisThrowsTheMethodsOwnException() throws Exception {
		RedisDaoSupport unreachable = daoOn(new JedisPool("127.0.0.1", 1));
		try {
			unreachable.getCacheValue("k");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("获取缓存数据 0库,key=k,"));
			assertNotNull(e.getCause());
		}
		try {
			unreachable.setTerminalParam("d1", "p1");
			fail();
		} catch (Exception e) {
			// Setting a terminal parameter reports the failure of its inner set-with-expiry step,
			// naming database 2 and the prefixed key "128_d1".
			assertTrue(e.getMessage(), e.getMessage().startsWith("设置终端参数vin:设置值和过期时间 2库,key=128_d1"));
		}
		// When Redis cannot be reached, reading the command cache returns an empty map instead of
		// throwing.
		assertTrue(unreachable.getSendCommandCache(Constant.SETARG_128).isEmpty());
	}

	@Test
	public void failedCommandThrowsAndTheNextCallWorks() throws Exception {
		// The subclass remembers the last connection returned as broken and fails if that same
		// connection is later returned as healthy.
		RedisDataSource redisDataSource = new RedisDataSource() {
			private Jedis broken;

			@Override
			public void returnJedisConnection(Jedis jedis) {
				if (jedis != null) {
					assertNotSame("损坏的连接又按正常归还", broken, jedis);
				}
				super.returnJedisConnection(jedis);
			}

			@Override
			public void returnBrokenResource(Jedis jedis) {
				broken = jedis;
				super.returnBrokenResource(jedis);
			}
		};
		redisDataSource.setJedisPool(pool);
		dao.setRedisDataSource(redisDataSource);
		dao.setCache("k", "v");
		try {
			// Reading hash fields from the string key "k" fails with WRONGTYPE, which forces the
			// error path while the connection itself remains usable.
			dao.getCacheKeys(0, "k");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("获取缓存数据 0库,key=k,"));
			assertTrue(e.getCause().getMessage().startsWith("WRONGTYPE"));
		}
		// The next call still succeeds, and no connection is left active, which shows that the
		// failed call gave its connection back.
		assertEquals("v", dao.getCacheValue("k"));
		assertEquals(0, pool.getNumActive());
	}
}
