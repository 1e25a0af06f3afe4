/*
 * Wraps a Redis connection source with helpers that read and write strings, hashes and expiring
 * keys in numbered databases: 0 for plain values and the general code, 1 for homepage statistics
 * hashes, 2 for expiring command and terminal-parameter entries. Nearly every helper follows one
 * pattern: borrow a Jedis connection, select a database, run one or two commands, and give the
 * connection back in finally. On an exception the catch block returns the connection as broken and
 * sets the local variable to null, so finally does not also return it normally. It then rethrows
 * with a message naming the key; getSendCommandCache instead swallows the failure and returns what
 * it collected. redisDataSource must be set before any helper is used.
 */
package com.belnemex.redis.core;

import com.belnemex.redis.util.Constant;
import com.belnemex.redis.util.StaticType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;

public class RedisDaoSupport {

	/**
	 * Null until setRedisDataSource is called; every method here reaches Redis through it.
	 */
	private RedisDataSource redisDataSource;

	public void setRedisDataSource(RedisDataSource redisDataSource) {
		this.redisDataSource = redisDataSource;
	}

	public RedisDataSource getRedisDataSource() {
		return redisDataSource;
	}

	/**
	 * Hands a raw connection to callers outside this class, who then own it and must give it back
	 * through returnJedisConnection, or through returnBrokenResource after a failure.
	 */
	public Jedis getJedis() throws Exception{
		return redisDataSource.getJedisConnection();
	}
	
	public void returnJedisConnection(Jedis jedis){
		 redisDataSource.returnJedisConnection(jedis);
	}
	
	/**
	 * Used by the catch blocks in place of returnJedisConnection once a command has thrown.
	 */
	public void returnBrokenResource(Jedis jedis){
		redisDataSource.returnBrokenResource(jedis);
	}
	
	/**
	 * Stores the general code under one fixed key in database 0, replacing any earlier value.
	 */
	public void setGeneralCode(String generalCode) throws Exception {
		Jedis jedis = null;
		try {
			jedis = redisDataSource.getJedisConnection();
			// The database is selected on every borrow because Redis SELECT is per connection, and
			// a pooled connection keeps whatever database its previous borrower chose.
			jedis.select(0);
			jedis.set(Constant.MEMCACHE_GENERALCODE, generalCode);
		} catch (Exception e) {
			// If borrowing the connection itself failed, jedis is still null here and is passed on
			// as null; after the broken return jedis is cleared, so finally does not hand the same
			// connection back a second time as a normal one.
			returnBrokenResource(jedis);
			jedis = null;
			throw new Exception("设置通用编码异常:" + e.getMessage(), e);
		} finally {
			// On success this gives the connection back; after the catch, or when borrowing
			// failed, jedis is null at this point.
			redisDataSource.returnJedisConnection(jedis);
		}
	}
	
	public String getGeneralCode() throws Exception {
		Jedis jedis = null;
		try {
			jedis = redisDataSource.getJedisConnection();
			jedis.select(0);
			// The value is taken before finally runs, so the connection goes back only after the
			// read; a missing key yields null.
			return jedis.get(Constant.MEMCACHE_GENERALCODE);
		} catch (Exception e) {
			returnBrokenResource(jedis);
			jedis = null;
			throw new Exception("获取通用码表信息异常:" + e.getMessage(), e);
		} finally {
			redisDataSource.returnJedisConnection(jedis);
		}
	}
	
	public String getCacheValue(String key) throws Exception {
		Jedis jedis = null;
		try {
			// A null or empty key returns null without borrowing a connection, and finally then
			// runs with jedis still null.
			if(key == null || key.length() == 0){
				return null;
			}
			jedis = redisDataSource.getJedisConnection();
			jedis.select(0);
			return jedis.get(key);
		} catch (Exception e) {
			returnBrokenResource(jedis);
			jedis = null;
			throw new Exception("获取缓存数据 0库,key="+key+","+":" + e.getMessage(), e);
		} finally {
			redisDataSource.returnJedisConnection(jedis);
		}
	}
	
	public void setValueAndExpireTime(String key, String value, Integer expireTime) throws Exception {
		Jedis jedis = null;
		try {
			jedis = redisDataSource.getJedisConnection();
			jedis.select(0);
			// SETEX writes the value and its lifetime in seconds in one command, so expireTime 60
			// makes the key disappear a minute later; a null expireTime fails on unboxing and ends
			// in the catch.
			jedis.setex(key, expireTime, value);
		} catch (Exception e) {
			returnBrokenResource(jedis);
			jedis = null;
			throw new Exception("设置值和过期时间 0库,key=" + key +",value:"+value+",expireTime:"+expireTime+",:" + e.getMessage(), e);
		} finally {
			redisDataSource.returnJedisConnection(jedis);
		}
	}
	
	public void setExpireTime(String key, Integer expireTime) throws Exception {
		Jedis jedis = null;
		try {
			jedis = redisDataSource.getJedisConnection();
			jedis.select(0);
			// EXPIRE on a key that does not exist does nothing and creates no key.
			jedis.expire(key, expireTime);
		} catch (Exception e) {
			returnBrokenResource(jedis);
			jedis = null;
			throw new Exception("设置过期时间,key=" + key +",expireTime:"+expireTime+",:" + e.getMessage(), e);
		} finally {
			redisDataSource.returnJedisConnection(jedis);
		}
	}
	
	/**
	 * 删除缓存
	 * 
	 * @param cacheId
	 * @throws Exception
	 */
	public void destroyCacheById(String cacheId) throws Exception {
		Jedis jedis = null;
		try {
			jedis = redisDataSource.getJedisConnection();
			jedis.select(0);
			// Deleting a key that does not exist is not an error in Redis.
			jedis.del(cacheId);
		} catch (Exception e) {
			returnBrokenResource(jedis);
			jedis = null;
			throw new Exception("删除事件处理缓存异常,cacheId=" + cacheId + ",:" + e.getMessage(), e);
		} finally {
			redisDataSource.returnJedisConnection(jedis);
		}
	}

	/**
	 * 是否存在key
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public boolean containsKey(String key) throws Exception {
		Jedis jedis = null;
		try {
			jedis = redisDataSource.getJedisConnection();
			jedis.select(0);
			return jedis.exists(key);
		} catch (Exception e) {
			returnBrokenResource(jedis);
			jedis = null;
			throw new Exception("缓存是否存在key查询异常,key=" + key + ",:" + e.getMessage(), e);
		} finally {
			redisDataSource.returnJedisConnection(jedis);
		}
	}
	/**
	 * A plain SET replaces the value and also drops any lifetime the key had.
	 */
	public void setCache(String key, String value) throws Exception {
		Jedis jedis = null;
		try {
			jedis = redisDataSource.getJedisConnection();
			jedis.select(0);
			jedis.set(key, value);
		} catch (Exception e) {
			returnBrokenResource(jedis);
			jedis = null;
			throw new Exception("设置缓存异常,key="+key+",:" + e.getMessage(), e);
		} finally {
			redisDataSource.returnJedisConnection(jedis);
		}
	}
	public String getHomepageVehicle(String orgId) throws Exception {
		Jedis jedis = null;
		try {
			jedis = redisDataSource.getJedisConnection();
			// Statistics in database 1 are hashes whose fields are organisation ids, so one HGET
			// yields the figure for one organisation, or null if it has none.
			jedis.select(1);
			return jedis.hget(Constant.HP_VEHICLE_TOTAL, orgId);
		} catch (Exception e) {
			returnBrokenResource(jedis);
			jedis = null;
			throw new Exception("获取首页车辆数和新增数:" + e.getMessage(), e);
		} finally {
			redisDataSource.returnJedisConnection(jedis);
		}
	}
	public String getHomepageVehicleFlag(String orgId) throws Exception {
		Jedis jedis = null;
		try {
			jedis = redisDataSource.getJedisConnection();
			jedis.select(1);
			return jedis.hget(Constant.HP_VEHICLE_FLAG, orgId);
		} catch (Exception e) {
			returnBrokenResource(jedis);
			jedis = null;
			throw new Exception("获取首页车辆行驶数据:" + e.getMessage(), e);
		} finally {
			redisDataSource.returnJedisConnection(jedis);
		}
	}
	/**
	 * type is compared, case-sensitively, with StaticType names, and anything other than TODAY,
	 * YESTERDAY or WEEK falls to the month key; for example "today" in lower case reads
	 * MILEAGE_MONTH. A null type throws NullPointerException after the connection was borrowed,
	 * which the catch wraps.
	 */
	public String getMileageStatistics(String orgId, String type) throws Exception {
		Jedis jedis = null;
		try {
			jedis = redisDataSource.getJedisConnection();
			jedis.select(1);
			String key = "";
			if(type.equals(StaticType.TODAY.name())){
				key = Constant.MILEAGE_TODAY;
			}else if(type.equals(StaticType.YESTERDAY.name())){
				key = Constant.MILEAGE_YESTERDAY;
			}else if(type.equals(StaticType.WEEK.name())){
				key = Constant.MILEAGE_WEEK;
			}else{
				key = Constant.MILEAGE_MONTH;
			}
			return jedis.hget(key, orgId);
		} catch (Exception e) {
			returnBrokenResource(jedis);
			jedis = null;
			throw new Exception("获取首页车辆运行里程统计:" + e.getMessage(), e);
		} finally {
			redisDataSource.returnJedisConnection(jedis);
		}
	}
	/**
	 * Same type-to-key selection as getMileageStatistics, applied to the alarm hashes.
	 */
	public String getAlarmStatistics(String orgId, String type) throws Exception {
		Jedis jedis = null;
		try {
			jedis = redisDataSource.getJedisConnection();
			jedis.select(1);
			String key = "";
			if(type.equals(StaticType.TODAY.name())){
				key = Constant.ALARM_TODAY;
			}else if(type.equals(StaticType.YESTERDAY.name())){
				key = Constant.ALARM_YESTERDAY;
			}else if(type.equals(StaticType.WEEK.name())){
				key = Constant.ALARM_WEEK;
			}else{
				key = Constant.ALARM_MONTH;
			}
			return jedis.hget(key, orgId);
		} catch (Exception e) {
			returnBrokenResource(jedis);
			jedis = null;
			throw new Exception("获取首页车辆故障报警统计:" + e.getMessage(), e);
		} finally {
			redisDataSource.returnJedisConnection(jedis);
		}
	}
	
	/**
	 * Reads one organisation's field from the online statistics hash in database 1.
	 */
	public String getOnlineStatistics(String orgId) throws Exception {
		Jedis jedis = null;
		try {
			jedis = redisDataSource.getJedisConnection();
			jedis.select(1);
			return jedis.hget(Constant.ONLINE_STATISTICS, orgId);
		} catch (Exception e) {
			returnBrokenResource(jedis);
			jedis = null;
			throw new Exception("获取首页车辆行驶数据:" + e.getMessage(), e);
		} finally {
			redisDataSource.returnJedisConnection(jedis);
		}
	}
	
	public String getVehicleLocation(String orgId) throws Exception {
		Jedis jedis = null;
		try {
			jedis = redisDataSource.getJedisConnection();
			jedis.select(1);
			return jedis.hget(Constant.VEHICLE_LOCATION, orgId);
		} catch (Exception e) {
			returnBrokenResource(jedis);
			jedis = null;
			throw new Exception("首页车辆位置分布:" + e.getMessage(), e);
		} finally {
			redisDataSource.returnJedisConnection(jedis);
		}
	}
	
	/**
	 * cacheId names the hash and key the field; HMGET with one field returns a one-element list,
	 * whose entry is null when the hash or field is absent.
	 */
	public String getValueByLibrary(int library,String cacheId, String key) throws Exception {
		Jedis jedis = null;
		try {
			if(cacheId == null || cacheId.length() == 0){
				return null;
			}
			jedis = redisDataSource.getJedisConnection();
			jedis.select(library);
			return jedis.hmget(cacheId, key).get(0);
		} catch (Exception e) {
			returnBrokenResource(jedis);
			jedis = null;
			throw new Exception("获取缓存数据 "+library+"库,cacheId="+cacheId+",key="+key+","+":" + e.getMessage(), e);
		} finally {
			redisDataSource.returnJedisConnection(jedis);
		}
	}
	
	/**
	 * HKEYS yields the field names of the hash, an empty set if the hash does not exist; a null or
	 * empty key returns null without touching Redis.
	 */
	public Set<String> getCacheKeys(int library,String key) throws Exception {
		Jedis jedis = null;
		try {
			if(key == null || key.length() == 0){
				return null;
			}
			jedis = redisDataSource.getJedisConnection();
			jedis.select(library);
			return jedis.hkeys(key);
		} catch (Exception e) {
			returnBrokenResource(jedis);
			jedis = null;
			throw new Exception("获取缓存数据 "+library+"库,key="+key+",:" + e.getMessage(), e);
		} finally {
			redisDataSource.returnJedisConnection(jedis);
		}
	}
	
	/**
	 * Removes the whole key, whatever its type, from the given database.
	 */
	public void destroyCacheByLibrary(int library,String key) throws Exception {
		Jedis jedis = null;
		try {
			jedis = redisDataSource.getJedisConnection();
			jedis.select(library);
			jedis.del(key);
		} catch (Exception e) {
			returnBrokenResource(jedis);
			jedis = null;
			throw new Exception("删除事件处理缓存异常,key=" + key + ",:" + e.getMessage(), e);
		} finally {
			redisDataSource.returnJedisConnection(jedis);
		}
	}
	
	/**
	 * Removes one field from the hash cacheId; the hash itself disappears in Redis once its last
	 * field is gone.
	 */
	public void destroyValueByKeyByLibrary(int library,String cacheId, String key) throws Exception {
		Jedis jedis = null;
		try {
			jedis = redisDataSource.getJedisConnection();
			jedis.select(library);
			jedis.hdel(cacheId, key);
		} catch (Exception e) {
			returnBrokenResource(jedis);
			jedis = null;
			throw new Exception("删除事件处理缓存异常,cacheId=" + cacheId + ",key=" + key + ",:" + e.getMessage(), e);
		} finally {
			redisDataSource.returnJedisConnection(jedis);
		}
	}
	
	public void setCacheByLibrary(int library,String key, Map<String,String> map) throws Exception {
		Jedis jedis = null;
		try {
			jedis = redisDataSource.getJedisConnection();
			jedis.select(library);
			// HMSET merges the map into any existing hash, so fields not in the map keep their old
			// values.
			jedis.hmset(key, map);
		} catch (Exception e) {
			returnBrokenResource(jedis);
			jedis = null;
			throw new Exception("设置缓存异常,key="+key+",:" + e.getMessage(), e);
		} finally {
			redisDataSource.returnJedisConnection(jedis);
		}
	}
	
	public boolean containsKeyByLibrary(int library,String key) throws Exception {
		Jedis jedis = null;
		try {
			jedis = redisDataSource.getJedisConnection();
			jedis.select(library);
			return jedis.exists(key);
		} catch (Exception e) {
			returnBrokenResource(jedis);
			jedis = null;
			throw new Exception("缓存是否存在key查询异常,key=" + key + ",:" + e.getMessage(), e);
		} finally {
			redisDataSource.returnJedisConnection(jedis);
		}
	}
	
	/**
	 * Here key names the hash and cacheId the field, e.g. (1, "org7", "stats") asks whether hash
	 * stats has field org7; getValueByLibrary uses the opposite roles.
	 */
	public boolean containsMapByLibrary(int library,String cacheId,String key) throws Exception {
		Jedis jedis = null;
		try {
			jedis = redisDataSource.getJedisConnection();
			jedis.select(library);
			return jedis.hexists(key, cacheId);
		} catch (Exception e) {
			returnBrokenResource(jedis);
			jedis = null;
			throw new Exception("缓存是否存在key查询异常,key=" + key + ",:" + e.getMessage(), e);
		} finally {
			redisDataSource.returnJedisConnection(jedis);
		}
	}
	
	/**
	 * As in containsMapByLibrary, key is the hash and cacheId the field being set.
	 */
	public void setMapByLibrary(int library,String cacheId,String key, String value) throws Exception {
		Jedis jedis = null;
		try {
			jedis = redisDataSource.getJedisConnection();
			jedis.select(library);
			jedis.hset(key, cacheId, value);
		} catch (Exception e) {
			returnBrokenResource(jedis);
			jedis = null;
			throw new Exception("缓存是否存在key查询异常,key=" + key + ",:" + e.getMessage(), e);
		} finally {
			redisDataSource.returnJedisConnection(jedis);
		}
	}
	
	/**
	 * 设置终端参数缓存信息
	 * @param did
	 * @param value
	 * @throws Exception
	 */
	public void setTerminalParam(String did, String value) throws Exception {
		try {
			// The key is the SETARG_128 constant, an underscore and the device id, kept in
			// database 2 for 604800 seconds, which is seven days (7 × 24 × 3600).
			String key = Constant.SETARG_128+"_"+did;
			this.setKeyValue(key, value, 2, 604800);
		} catch (Exception e) {
			// The inner message from setKeyValue already names the database, key and value, and is
			// kept inside this one.
			throw new Exception("设置终端参数vin:" + e.getMessage(), e);
		}
	}
	
	/**
	 * 设置锁车、解锁指令缓存信息
	 * @param did
	 * @param value
	 * @throws Exception
	 */
	public void setlockVehicleValue(String did, String value) throws Exception {
		try {
			// Same layout as setTerminalParam with the SETARG_133 prefix, so getSendCommandCache
			// can find these keys when passed that prefix.
			String key = Constant.SETARG_133+"_"+did;
			this.setKeyValue(key, value, 2, 604800);
		} catch (Exception e) {
			throw new Exception("锁车解锁设置:" + e.getMessage(), e);
		}
	}
	
	/**
	 * 根据值和有效时间缓存
	 * @param key
	 * @param value
	 * @param library
	 * @param expireTime
	 * @throws Exception
	 */
	public void setKeyValue(String key, String value,int library,Integer expireTime) throws Exception {
		// Unlike setValueAndExpireTime, the database is a parameter, which the terminal-parameter
		// helpers fix at 2.
		Jedis jedis = null;
		try {
			jedis = redisDataSource.getJedisConnection();
			jedis.select(library);
			jedis.setex(key, expireTime, value);
		} catch (Exception e) {
			returnBrokenResource(jedis);
			jedis = null;
			throw new Exception("设置值和过期时间 "+library+"库,key=" + key +",value:"+value+",expireTime:"+expireTime+",:" + e.getMessage(), e);
		} finally {
			redisDataSource.returnJedisConnection(jedis);
		}
	}
	
	 /**
	  * 设置终端参数下发缓存信息
	  * @param key
	  * @param value
	  * @throws Exception
	  */
	 public void setTerminalParamSetValue(String key, String value)throws Exception {
		try {
			// The caller supplies the full key here, so it is stored exactly as given for seven
			// days in database 2.
			this.setKeyValue(key, value, 2,604800);
		} catch (Exception e) {
			throw new Exception("设置终端参数:" + e.getMessage(), e);
		}
	 }
	
	 /**
	  * 根据前缀获取所有当前下发的指令信息的值
	  * @param type
	  * @return
	  */
	 public Map<String,String> getSendCommandCache(String type){
		Jedis jedis = null;
		List<String> commandValues = new ArrayList<String>();
		Map<String,String> result = new HashMap<String,String>();
		try {
			jedis = redisDataSource.getJedisConnection();
			jedis.select(2);
			// KEYS walks every key of database 2 for names that start with type and an underscore,
			// which matches keys built by setTerminalParam or setlockVehicleValue when type is
			// their prefix constant.
			Set<String> keys = jedis.keys(type+"_*");
			if(keys!=null && keys.size()>0){
				// The array fixes one key order so that the values MGET returns line up by index
				// with commandKeys, which is what lets the loop below pair them.
				String[] commandKeys = keys.toArray(new String[keys.size()]);
				commandValues = jedis.mget(commandKeys);
				// A key deleted between KEYS and MGET comes back with a null value, so the map can
				// contain null entries.
				for (int i = 0; i < commandValues.size(); i++) {
					result.put(commandKeys[i], commandValues.get(i));
				}
			}
		} catch (Exception e) {
			// Failures are not rethrown: the caller gets the map as filled so far, empty if the
			// failure came before the loop.
			if(jedis != null){returnBrokenResource(jedis);}
			jedis = null;
			return result;
		} finally {
			// jedis is null here after the catch or when borrowing failed, so the normal return is
			// skipped in those cases.
			if(jedis != null){redisDataSource.returnJedisConnection(jedis);}
		}
		 return result;
	 } 
	 
	 /**
	  * 设置终端参数下发哈希缓存信息
	  * @param key
	  * @param map
	  * @throws Exception
	  */
	 public void setTerminalParamSetHash(String key,Map<String,String> map)throws Exception {
		Jedis jedis = null;
		try {
			jedis = redisDataSource.getJedisConnection();
			jedis.select(2);
			// The hash is written first and EXPIRE follows as a separate command, so each call
			// restarts the seven-day lifetime of the whole hash, including fields kept from
			// earlier calls.
			jedis.hmset(key, map);
			jedis.expire(key, 604800);
		} catch (Exception e) {
			returnBrokenResource(jedis);
			jedis = null;
			throw new Exception("设置终端参数缓存,key="+key+",:" + e.getMessage(), e);
		} finally {
			redisDataSource.returnJedisConnection(jedis);
		}
	 }
}
