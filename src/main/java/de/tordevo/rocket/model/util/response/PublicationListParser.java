package de.tordevo.rocket.model.util.response;

import android.util.Xml;

import de.tordevo.rocket.model.data2.Chapter;
import de.tordevo.rocket.model.data2.Page;
import de.tordevo.rocket.model.util.AppLog;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML parser for the list of publications.
 * 
 */
public class PublicationListParser {
	
	/**
	 * Parse rocket delivery service response: {@link Chapter} containing publications: {@link Page}
	 * 
	 * @param reader
	 *            Incoming reader used with {@link Xml#newPullParser()}
	 * @return List of publications and error code.
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public Chapter parsePublications(Reader reader) throws IOException, XmlPullParserException {

		// init
		XmlPullParser parser = Xml.newPullParser();
		// Namespaces are off and nextTag positions the parser on the root start tag, which
		// readPublications requires.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(reader);
		parser.nextTag();

		// read publications
		return readPublications(parser);
	}
	

	/**
	 * Parse delivery result: {@link Chapter} containing {@link Page}.
	 * <p>
	 * <publicationsDeliveryServiceRequestResult>
	 * 
	 * @param parser
	 *            XML pull parser.
	 * @return Chapter containing {@link Page}
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private Chapter readPublications(XmlPullParser parser) throws IOException, XmlPullParserException {
		AppLog.debug("readPublications");
		
		Chapter chapter = new Chapter();
		ArrayList<Page> pages = new ArrayList<>();
		
		// Same root as the delivery response, but each publication becomes a Page instead of an
		// Article.
		parser.require(XmlPullParser.START_TAG, null, "publicationsDeliveryServiceRequestResult");

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			if (name.equals("publications")) {
				pages.add(readPublication(parser));
			} else if (name.equals("errorCode")) {
				// The error code is kept only on the chapter.
				chapter.setErrorCode(readText(parser, name));
			} else {
				skipElement(parser);
			}
		}

		chapter.setPages(pages);
		
		return chapter;
	}

	/**
	 * Parse one publication: {@link Page}.
	 * <p>
	 * <publications>
	 * 
	 * @param parser
	 *            XML pull parser.
	 * @return One publication.
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private Page readPublication(XmlPullParser parser) throws IOException, XmlPullParserException {
				
		parser.require(XmlPullParser.START_TAG, null, "publications");
		
		Page page = new Page();

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			
			// Mapping: name to name, volume to volume, periodicalcode to periodical, jahrgaenge to
			// years. Other tags are skipped, and repeats overwrite.
			if (name.equals("name")) {
				page.setName(readText(parser, name));
			} else if (name.equals("volume")) {
				page.setVolume(readText(parser, name));
			} else if (name.equals("periodicalcode")) {
				page.setPeriodical(readText(parser, name));
			} else if (name.equals("jahrgaenge")) {
				page.setYears(readYears(parser));
			} else {
				skipElement(parser);
			}
		}

		return page;
	}
	
	/**
	 * Collects the text of each j child in document order; an empty j adds "" and other children
	 * are skipped.
	 */
	private ArrayList<String> readYears(XmlPullParser parser) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, null, "jahrgaenge");
		
		ArrayList<String> years = new ArrayList<String>();

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			if (name.equals("j")) {
				years.add(readText(parser, name));
			} else {
				skipElement(parser);
			}
		}

		return years;
	}
	
	/**
	 * Check start tag and return read text.
	 * 
	 * @param parser
	 *            XML pull parser.
	 * @param elementName
	 *            Name of element to check in method entry.
	 * @return Text from tag
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private String readText(XmlPullParser parser, String elementName) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, elementName);
		return readTextContent(parser);
	}

	/**
	 * Read stuff between two tags: content of {@link XmlPullParser#TEXT}
	 * 
	 * @param parser
	 *            XML pull parser.
	 * @return Text from tag
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private String readTextContent(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		// Leaves the parser on the element's END_TAG, with or without text, so the caller's loop
		// continues correctly.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	/**
	 * Skip unknown tags of any kind.
	 * 
	 * @param parser
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// Counts nested tags until the skipped element's own END_TAG, e.g. <a><b/></a> goes 1, 2,
		// 1, 0.
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			default:
				break;
			}
		}
	}
	
}
