/*
 * Holds the destination tokens and reserved message types used for routing, plus helpers that
 * create message ids, split multi-target destinations and test for a superior destination.
 */
package org.gardavan.yee.message;

import org.gardavan.util.bizo.UUIDUtils;

/**
 * 消息工具类
 * 
 * 
 */
public abstract class YeeMessageUtils
{
	public static final String DEST_LOCAL = ".";
	
	public static final String DEST_SUPERIOR = "..";

	public static final String DEST_SUBORDINATE = "*";
	
	public static final String DEST_ALL_SUPERIORS = "...";

	public static final String DEST_ALL_SUBORDINATES = "**";

	public static final char DEST_YEE_PREFIX = '[';

	public static final char DEST_TAGS_PREFIX = '{';
	
	public static final String YM_EXCHANGE_ID = "ym.exchange.id";
	
	public static final String YM_HEARTBEAT = "ym.heartbeat";
	
	public static final String YM_ID_CONFLICT = "ym.id.conflict";

	public static String createMessageId()
	{
		return UUIDUtils.compressedUUID();
	}

	public static String[] getYeeDestionations(String destination)
	{
		// Only a destination containing '[' is split on commas: "a,b" stays one element, while
		// "[a],[b]" gives two; a null destination throws NullPointerException.
		if (destination.indexOf(DEST_YEE_PREFIX) == -1)
		{
			return new String[] { destination };
		}
		return destination.split(",");
	}

	public static String[] getTagDestionations(String destination)
	{
		// Same rule keyed on '{': "{x},{y}" gives two elements, anything without '{' stays whole.
		if (destination.indexOf(DEST_TAGS_PREFIX) == -1)
		{
			return new String[] { destination };
		}
		return destination.split(",");
	}
	
	public static boolean isSuperiorDestination(String destination, String masterId)
	{
		// True for the ".." token or an exact match with masterId; destination must be non-null,
		// and a null masterId only matches nothing.
		if (destination.equals(DEST_SUPERIOR) || destination.equals(masterId))
		{
			return true;
		}
		return false;
	}
}
