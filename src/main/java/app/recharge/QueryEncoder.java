/*
 * Joins each map entry, in the map's iteration order, as key=value with both parts URL-encoded in
 * UTF-8 and '&' between pairs; an empty map gives an empty string.
 */
package app.recharge;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Builds an application/x-www-form-urlencoded body (k=v&k=v) from request parameters.
 */
public class QueryEncoder
{
	public static String encode(Map<String, String> params) throws UnsupportedEncodingException
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet())
		{
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return sb.toString();
	}
}
