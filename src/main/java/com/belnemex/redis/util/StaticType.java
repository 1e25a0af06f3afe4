/*
 * Enumerates four fixed periods, in ordinal order today, yesterday, week, month.
 */
package com.belnemex.redis.util;

public enum StaticType {
	//今日、昨日、本周、本月
	TODAY,YESTERDAY,WEEK,MONTH;
}
