/*
 * Orders notice maps newest first by comparing their receive time, then their publish time, as
 * text.
 */
package com.zalneno.extension.util;

import java.util.Comparator;
import java.util.Map;

/**
 * 通知排序：按接收时间 REV_TIME、再按发布时间 MSG_TIME 倒序，最新的在前。
 * 时间为 yyyy-MM-dd HH:mm:ss 形式的文本，按文本比较。
 */
public class Compare implements Comparator {
	public int compare(Object o1, Object o2) {
		Map map1 = (Map) o1;
		Map map2 = (Map) o2;
		// The arguments are swapped to reverse the order; a missing key becomes the text null
		// through String.valueOf rather than failing.
		int result = String.valueOf(map2.get("REV_TIME")).compareTo(String.valueOf(map1.get("REV_TIME")));
		if (result == 0) {
			result = String.valueOf(map2.get("MSG_TIME")).compareTo(String.valueOf(map1.get("MSG_TIME")));
		}
		return result;
	}
}
