package de.tordevo.rocket.model.util.response;

import android.util.Xml;

import de.tordevo.rocket.model.data2.Article;
import de.tordevo.rocket.model.data2.ArticleLink;
import de.tordevo.rocket.model.data2.ArticleState;
import de.tordevo.rocket.model.data2.Section;
import de.tordevo.rocket.model.util.DataUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML parser for Issues.
 * 
 */
public class DeliveryXmlParser {
	
	/**
	 * Parse rocket delivery service response: {@link Section} containing issues: {@link Article}
	 * 
	 * @param reader
	 *            Incoming reader used with {@link Xml#newPullParser()}
	 * @return List of Issues and error code.
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public Section parseDeliveryResult(Reader reader) throws IOException, XmlPullParserException {

		// init
		XmlPullParser parser = Xml.newPullParser();
		// Namespace processing is off, so element names are matched as written, prefix included.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(reader);
		// Moves past the prolog to the root start tag; readDeliveryResult requires the parser to
		// be positioned there.
		parser.nextTag();

		// read issues
		return readDeliveryResult(parser);
	}
	
	/**
	 * Parses a document whose root is a single publication element, using the same field mapping
	 * as the delivery list.
	 */
	public Article parsePublication(Reader reader) throws IOException, XmlPullParserException {
		
		// init
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(reader);
		parser.nextTag();
		
		// read issue
		return readPublication(parser, "publication");
	}
	

	/**
	 * Parse delivery result: {@link Section} containing {@link Article}.
	 * <p>
	 * <publicationsDeliveryServiceRequestResult>
	 * 
	 * @param parser
	 *            XML pull parser.
	 * @return Section containing {@link Article}
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private Section readDeliveryResult(XmlPullParser parser) throws IOException, XmlPullParserException {

		Section deliveryResult = new Section();
		List<Article> items = new ArrayList<>();
		
		// Throws XmlPullParserException unless the root is
		// publicationsDeliveryServiceRequestResult.
		parser.require(XmlPullParser.START_TAG, null, "publicationsDeliveryServiceRequestResult");

		// This loop ends at the root's END_TAG only because every child handler leaves the parser
		// on its own child's END_TAG. A handler that stops earlier would end the loop inside that
		// child.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			if (name.equals("publications")) {
				Article issue = readPublication(parser, "publications");
				items.add(issue);
			} else if (name.equals("errorCode")) {
				// The error code is kept only on the section.
				deliveryResult.setErrorCode(readText(parser, name));
			} else {
				skipElement(parser);
			}
		}

		deliveryResult.setIssueList(items);
		return deliveryResult;
	}

	/**
	 * Parse one issue: {@link Article}.
	 * <p>
	 * <publications>
	 * 
	 * @param parser
	 *            XML pull parser.
	 * @return One issue.
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private Article readPublication(XmlPullParser parser, String elementName) throws IOException, XmlPullParserException {
				
		// elementName is "publications" inside a delivery list and "publication" for a
		// single-issue document.
		parser.require(XmlPullParser.START_TAG, null, elementName);
		
		Article issue = new Article();

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// Some tags map onto Article fields whose names differ, e.g. name to key, volume to
			// year, title to headline. Consumers of Article depend on this mapping.
			// Unknown tags are skipped, and a repeated tag overwrites the earlier value.
			switch (name) {
			case "name":
				issue.setKey(readText(parser, name));
				break;
			case "volume":
				issue.setYear(readText(parser, name));
				break;
			case "issue":
				issue.setIssueNumber(readText(parser, name));
				break;
			case "title":
				issue.setHeadline(readText(parser, name));
				break;
			case "subtitle":
				issue.setSubtitle(readText(parser, name));
				break;
			case "payment":
				issue.setPayment(readText(parser, name));
				break;
			case "filesize":
				issue.setFileSize(readText(parser, name));
				break;
			case "price":
				issue.setPrice(readText(parser, name));
				break;
			case "currency":
				issue.setCurrency(readText(parser, name));
				break;
			case "periodicalcode":
				issue.setPublication(readText(parser, name));
				break;
			case "date":
				// An empty date element passes "" to DataUtils.parseDate.
				issue.setReleaseDate(DataUtils.parseDate(readText(parser, name)));
				break;
			case "alias_name":
				issue.setAliasName(readText(parser, name));
				break;
			case "alias_volume":
				issue.setAliasVolume(readText(parser, name));
				break;
			case "alias_issue":
				issue.setAliasIssue(readText(parser, name));
				break;
			case "alias_issuename":
				issue.setAliasIssueName(readText(parser, name));
				break;
			case "store":
				issue.setStore(readText(parser, name));
				break;
			case "app":
				issue.setApp(readText(parser, name));
				break;
			case "app-name":
				issue.setAppName(readText(parser, name));
				break;
			case "shop":
				issue.setArticleLinks(readShops(parser));
				break;
			case "built":
				issue.setBuilt(readText(parser, name));
				break;
			case "titelbildvideo":
				issue.setCoverVideo(readTitleVideo(parser));
				break;
			default:
				skipElement(parser);
			}
		}

		return issue;
	}
	
	/**
	 * Adds one link per recognised shop child, in document order; other children are skipped. An
	 * empty shop element gives an empty list.
	 */
	private ArrayList<ArticleLink> readShops(XmlPullParser parser) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, null, "shop");
		
		ArrayList<ArticleLink> links = new ArrayList<>();

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			switch (name) {
			case "amazon":
			case "google":
				links.add(readShop(parser, name));
				break;
			default:
				skipElement(parser);
			}
		}

		return links;
	}
	
	/**
	 * Has no require check; it is called only while positioned on a recognised shop start tag. The
	 * tag name becomes the link title.
	 */
	private ArticleLink readShop(XmlPullParser parser, String shopName) throws IOException, XmlPullParserException {
				
		ArticleLink link = new ArticleLink();
		
		link.setTitle(shopName);

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			switch (name) {
			case "google-sku":
			case "sku":
				// Either SKU tag sets the URL; if both are present, the later one wins.
				link.setUrl(readText(parser, name));
				break;
			default:
				skipElement(parser);
			}
		}

		return link;
	}
	
	private ArticleState readTitleVideo(XmlPullParser parser) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, null, "titelbildvideo");
		
		ArticleState state = new ArticleState();

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			switch (name) {
			case "url":
				state.setUrl(readText(parser, name));
				break;
			case "loop":
				// Only the exact text "true" gives true; "TRUE", "1" or an empty element give
				// false.
				state.setLoop(readText(parser, name).equals("true"));
				break;
			case "audio":
				state.setAudio(readText(parser, name).equals("true"));
				break;
			default:
				skipElement(parser);
			}
		}

		return state;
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
		// With text, nextTag moves to the closing tag; an empty element already lands on END_TAG
		// here. Either way the caller's loop resumes on this element's END_TAG. Text followed by a
		// child element makes nextTag throw.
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
		// Must start on a START_TAG. Depth counting then consumes the whole subtree through its
		// END_TAG, e.g. <a><b/></a> goes 1, 2, 1, 0.
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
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
