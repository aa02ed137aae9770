/*
 * Joins items with delim between them but not after the last: a and b with a comma give a,b, and
 * an empty list gives an empty string.
 */
package ua.fenromex.taxi.Common;

import java.util.List;

public class StringUtils
{
	public static String join(List<String> list, String delim)
	{
		StringBuilder sb = new StringBuilder();
		int loopCount = 0;
		for (String item : list) {
			if ((list.size() - loopCount) > 1) {
				sb.append(item +delim);
			} else {
				sb.append(item);
			}
			loopCount++;
		}
		return (sb.toString());
	}
}
