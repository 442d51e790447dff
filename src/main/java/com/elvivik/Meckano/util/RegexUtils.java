/*
 * Finds every match of a regular expression in a text and returns either each whole match or each
 * match's last capturing group. The single-value methods return only the first result and can also
 * store it in a TextBuffer.
 */
package com.elvivik.Meckano.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtils {
	
	public static String extractGroup(String text, String pattern, boolean ignoreCase) {
		return extractGroup(text, pattern, ignoreCase, null);
	} 

	public static String extractGroup(String text, String pattern, boolean ignoreCase, TextBuffer buff) {
		List<String> stringList;
		
		stringList = extractStrings(text, pattern, true, ignoreCase);
		
		// Null means no text, no match or an invalid pattern, so get(0) is reached only with a
		// non-empty list.
		if (stringList == null) {
			return null;
		}

		if (buff != null) {
			buff.setBuffer(stringList.get(0));
		}

		return stringList.get(0);
	}

	public static String extractString(String text, String pattern, boolean ignoreCase) {
		return extractString(text, pattern, ignoreCase, null);
	} 

	public static String extractString(String text, String pattern,boolean ignoreCase, TextBuffer buff) {
		List<String> stringList;
		
		stringList = extractStrings(text, pattern, false, ignoreCase);
		
		if (stringList == null) {
			return null;
		}

		if (buff != null) {
			buff.setBuffer(stringList.get(0));
		}

		return stringList.get(0);
	}

	public static List<String> extractStrings(String text, String pattern, boolean group, boolean ignoreCase) {
		if (text == null) {
			return null;
		}

		try {
			int start;
			int end;
			int i;
			String match;
			Pattern p;
			Matcher m;
			List<String> stringList = null;
			
			// An invalid pattern throws here, and the catch below turns that into null.
			p = (ignoreCase ? Pattern.compile(pattern, Pattern.CASE_INSENSITIVE) : Pattern.compile(pattern));
			m = p.matcher(text);
			
			while (m.find()) {
				if (stringList == null ) {
					stringList = new ArrayList<String>();
				}
			
				if (group) {
					// groupCount is the highest group index, so the last group is taken: for
					// "(a)(b)" on "ab" that is "b". With no groups, index 0 gives the whole match.
					i = m.groupCount();
					match = m.group(i);
				}
				else {
					start = m.start(0);
					end = m.end(0);
					match = text.substring(start, end);
				}
				
				stringList.add(match);
			}

			return stringList;
		}
		catch(Exception e) {
			return null;
		}
	}

	public static List<String> extractUrls(String text) {
		return extractStrings(text, RegexUtils.HTTP_URL_PATTERN, false, true);
	}

	public static final String HTTP_URL_PATTERN = "((https?|ftp|gopher|telnset|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";

}
