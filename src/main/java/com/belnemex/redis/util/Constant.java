/*
 * Defines shared string constants for other code to refer to by name. Nearly every value is
 * identical to its constant's name; only the last three fields differ.
 */
package com.belnemex.redis.util;

/**
 * Every field is a static final String set from a literal, so each is a compile-time constant that
 * the compiler copies into callers. Changing a value means recompiling those callers.
 */
public class Constant {
	
	/**
	 * The two SETARG fields hold the digit strings from their names, and SET_PARAM holds the
	 * lowercase word param.
	 */
	public static final String  MEMCACHE_GENERALCODE="MEMCACHE_GENERALCODE";
	/** 后台监控，大屏，商用车统计、舆情车辆总数*/
	public static final String HP_VEHICLE_TOTAL = "HP_VEHICLE_TOTAL";
	
	/** 大屏，舆情车辆总数*/
	public static final String HP_VEHICLE_FLAG = "HP_VEHICLE_FLAG";
	/** 里程统计，今日*/
	public static final String MILEAGE_TODAY = "MILEAGE_TODAY";
	/** 里程统计，昨日*/
	public static final String MILEAGE_YESTERDAY = "MILEAGE_YESTERDAY";
	/** 里程统计，本周*/
	public static final String MILEAGE_WEEK = "MILEAGE_WEEK";
	/** 里程统计，本月*/
	public static final String MILEAGE_MONTH = "MILEAGE_MONTH";
	/** 报警统计，今日*/
	public static final String ALARM_TODAY = "ALARM_TODAY";
	/** 报警统计，昨日*/
	public static final String ALARM_YESTERDAY = "ALARM_YESTERDAY";
	/** 报警统计，本周*/
	public static final String ALARM_WEEK = "ALARM_WEEK";
	/** 报警统计，本月*/
	public static final String ALARM_MONTH = "ALARM_MONTH";
	/** 在线与离线统计 */
	public static final String ONLINE_STATISTICS = "ONLINE_STATISTICS";
	/** 车辆位置 */
	public static final String VEHICLE_LOCATION = "VEHICLE_LOCATION";
	/**网络接入点和连接类型 */
	public static final String SETARG_133 = "133";
	/**三种固定电话 */
	public static final String SETARG_128 = "128";
	/** 参数设置默认暂存*/
	public static final String SET_PARAM = "param";
}
