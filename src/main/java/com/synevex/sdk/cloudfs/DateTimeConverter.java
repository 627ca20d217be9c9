/*
 * Turns a date value read from the index into a Date. Dates and null pass through unchanged,
 * numbers are read as epoch milliseconds, and anything else is parsed as text against a fixed list
 * of patterns.
 */
package com.synevex.sdk.cloudfs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.Converter;

/**
 * 把索引返回的date值（日期字符串、毫秒数或日期）转换为Date
 */
public class DateTimeConverter implements Converter {

	/**
	 * Tried in order, longest first, because parse accepts a leading match and a shorter pattern
	 * would silently drop the time or zone.
	 */
	private static final String[] PATTERNS = { "yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX",
			"yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };

	@Override
	@SuppressWarnings("unchecked")
	public <T> T convert(Class<T> type, Object value) {
		// The requested type is not consulted.
		if (value == null || value instanceof Date) {
			return (T) value;
		}
		if (value instanceof Number) {
			return (T) new Date(((Number) value).longValue());
		}
		String s = value.toString().trim();
		for (String pattern : PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			// Non-lenient, so out-of-range fields fail instead of rolling over.
			format.setLenient(false);
			try {
				return (T) format.parse(s);
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		throw new ConversionException("can not convert [" + s + "] to Date.");
	}
}
