/*
 * Turns a public magazine link whose path starts with a four-digit year and an issue segment into
 * a reader deep link; any other input, null included, is returned unchanged.
 */
package de.tordevo.rocket.model.util.response;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts a public magazine link (year/issue path) into an in-app reader deep link.
 */
public class ReaderLinkConverter {
	private static final String PUBLIC_LINK_START = "https://magazin.publisher.example/SP/";
	
	
	public static String toReaderLink(String publicReaderLink) {
		if (publicReaderLink != null && publicReaderLink.startsWith(PUBLIC_LINK_START)) {
			String publicLinkPartialPath = publicReaderLink.substring(PUBLIC_LINK_START.length());
			if (publicLinkPartialPath != null && publicLinkPartialPath.length() > 0) {
				String[] pathItems = publicLinkPartialPath.split("/");
				if (pathItems.length > 1) {
					Pattern patYear = Pattern.compile("^\\d{4}$"); // 1234
					// Unanchored, so find() accepts any segment containing a digit, such as "5a",
					// which is copied into h as is.
					Pattern patHeft = Pattern.compile("\\d+"); // 1234
					
					Matcher matYear = patYear.matcher(pathItems[0]);
					Matcher matHeft = patHeft.matcher(pathItems[1]);
					
					if (matYear.find() && matHeft.find()) {
						return "publisher-app://reader#j=" + pathItems[0] + "&h=" + pathItems[1] + "&p=SP";
					}
				}
			}
		}
		return publicReaderLink;
	}
}
