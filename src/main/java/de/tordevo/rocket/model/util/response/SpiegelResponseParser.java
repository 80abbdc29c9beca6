/*
 * Turns server responses and stored files into model objects. XML responses are walked with a pull
 * parser, and JSON text, files and objects are mapped with Gson or org.json. Every method is
 * static and builds its own parser, so calls share no state. The XML methods fill a fresh result
 * whenever a matching start tag appears, so absent tags leave defaults and a repeated tag's later
 * value wins.
 */
package de.tordevo.rocket.model.util.response;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import de.tordevo.rocket.model.data2.ActionSpec;
import de.tordevo.rocket.model.data2.ArticleMeta;
import de.tordevo.rocket.model.data2.DigasEntry;
import de.tordevo.rocket.model.data2.HotSpot;
import de.tordevo.rocket.model.data2.ImageItem;
import de.tordevo.rocket.model.data2.IssueRef;
import de.tordevo.rocket.model.data2.LoginRequest;
import de.tordevo.rocket.model.data2.PageInfo;
import de.tordevo.rocket.model.data2.TocResponse;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.FileHelper;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SpiegelResponseParser {

	/**
	 * errorCode text goes to the page number, payload goes to the title, and errorMessage and
	 * errorMessageLong both set the name, so whichever of those appears later wins.
	 */
	public static PageInfo parseStatus(final String response) {
		PageInfo result = new PageInfo();
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(response));
			int eventType = parser.getEventType();
			while ((eventType != XmlPullParser.END_DOCUMENT)) {
				String name = parser.getName();

				switch (eventType) {
				case XmlPullParser.START_TAG:

					if (name.equals("errorCode")) {
						result.setPageNumber(parser.nextText());
					}
					if (name.equals("errorMessage")) {
						result.setName(parser.nextText());
					}
					if (name.equals("errorMessageLong")) {
						result.setName(parser.nextText());
					}
					if (name.equals("payload")) {
						result.setTitle(parser.nextText());
					}

					break;
				case XmlPullParser.END_TAG:
					break;
				}
				eventType = parser.next();
			}
		}
		catch (XmlPullParserException e) {
			// Parse and read failures are only printed, and the object filled up to that point is
			// still returned.
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * payload becomes the token and fid becomes the sid; errorCode must be an integer, because a
	 * NumberFormatException from parseInt is not caught here and reaches the caller.
	 */
	public static LoginRequest parseLogin(final String response) {
		LoginRequest result = new LoginRequest();
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(response));
			int eventType = parser.getEventType();

			while ((eventType != XmlPullParser.END_DOCUMENT)) {
				String name = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:

					if (name.equals("errorCode")) {
						result.setErrorCode(Integer.parseInt(parser.nextText()));
					}
					if (name.equals("errorMessage")) {
						result.setErrorMessage(parser.nextText());
					}
					if (name.equals("errorMessageLong")) {
						result.setErrorMessageLong(parser.nextText());
					}
					if (name.equals("payload")) {
						result.setToken(parser.nextText());
					}
					if (name.equals("fid")) {
						result.setSid(parser.nextText());
					}
					break;
				}
				eventType = parser.next();
			}
		}
		catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		AppLog.debug("return login: " + result.toString());
		return result;
	}

	/**
	 * kein_hinweis, a missing text or an empty text disables the note; nothing here sets it
	 * enabled, so that comes from the ArticleMeta default.
	 */
	public static ArticleMeta parseNote(final String response) {
		ArticleMeta result = new ArticleMeta();

		AppLog.debug("currentNote: " + response);
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(response));
			int eventType = parser.getEventType();

			while ((eventType != XmlPullParser.END_DOCUMENT)) {
				String name = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:

					if (name.equals("kein_hinweis")) {
						result.setEnabled(false);
						// Tracking is read only when f is the first attribute: exactly "true"
						// allows it, any other value such as "TRUE" disallows it, and with another
						// first attribute the default stays.
						if (parser.getAttributeName(0).equals("f")) {
							String trackingAllowed = parser.getAttributeValue(0);
							if (trackingAllowed != null && trackingAllowed.equals("true")) {
								result.setTrackingAllowed(true);
							}
							else {
								result.setTrackingAllowed(false);
							}
						}
					}
					if (name.equals("id")) {
						result.setId(parser.nextText());
					}
					if (name.equals("titel")) {
						result.setTitle(parser.nextText());
					}
					if (name.equals("text")) {
						result.setText(parser.nextText());
						// nextText returns the element's text, so an empty text element yields an
						// empty string and also disables the note.
						if (result.getText() == null) {
							result.setEnabled(false);
						}
						else if (result.getText().equals("")) {
							result.setEnabled(false);
						}
					}
					if (name.equals("link")) {
						String attr = parser.getAttributeName(0);
						AppLog.debug("hinweis attr: " + parser.getAttributeName(0) + "/" + parser.getAttributeValue(0));
						// The link URL is taken only when href is the first attribute; the link
						// text comes from the element text either way.
						if (attr.equals("href")) {
							result.setLinkUrl(parser.getAttributeValue(0));
							AppLog.debug("hinweis link: " + result.getLinkUrl());
						}
						result.setLinkText(parser.nextText());
						AppLog.debug("hinweis link text: " + result.getLinkText() + ", " + result.getLinkUrl());

					}

					break;
				}
				eventType = parser.next();
			}
		}
		catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Gson returns null for an empty file, so callers must handle null. Every non-null entry's
	 * issue id is overwritten with source.
	 */
	public static TocResponse parseSourcedResponse(String path, final String source) {
		final String data = FileHelper.readTextFile(path);
		final Gson gson = new Gson();

		final TocResponse result = gson.fromJson(data, TocResponse.class);

		if (result != null) {
			// getToc() must be non-null whenever the parsed response is; entries are changed in
			// place and null entries stay in the list.
			for (int i = 0; i < result.getToc().size(); i++) {
				DigasEntry entry = result.getToc().get(i);
				if (entry != null) {
					entry.setIssueId(source);
				}
			}
		}

		return result;
	}

	/**
	 * Returns null when the issues directory is unknown, when model.json is absent, or when
	 * reading or JSON parsing fails, so callers must handle null.
	 */
	public static JSONObject parseModelInfo(Context context, String issueId, String digasId) {
		if (FileHelper.getIssuesDirPath(context) != null) {
			// No separator is added after the issues directory, so for "/d/issues/", issueId "7"
			// and digasId "12" the path is "/d/issues/7/content/12/model.json".
			String path = FileHelper.getIssuesDirPath(context) + issueId + "/content/" + digasId + "/model.json";
			File m = new File(path);
			if (m.exists()) {
				try {
					final String data = FileHelper.readTextFile(path);
					return new JSONObject(data);
				}
				catch (Exception e) {
					AppLog.debugNote("Exception SpiegelResponseParser parseModelInfo: " + e.getMessage());
				}
			}
			else {
				AppLog.debugNote("Kein model.json gefunden: " + path);
			}
		}
		return null;
	}

	/**
	 * The text must be a JSON array, and elements map to HotSpot objects in array order; any other
	 * value makes getAsJsonArray throw IllegalStateException, which is not caught.
	 */
	public static ArrayList<HotSpot> parseTeaserList(final String data) {
		final Gson gson = new Gson();
		final JsonParser parser = new JsonParser();
		final JsonArray array = parser.parse(data).getAsJsonArray();

		final ArrayList<HotSpot> teasers = new ArrayList<>();

		for (final JsonElement e : array) {
			final HotSpot info = gson.fromJson(e, HotSpot.class);
			teasers.add(info);
		}
		return teasers;
	}

	/**
	 * Same element-by-element mapping as parseTeaserList, but to IssueRef; an empty array gives an
	 * empty list.
	 */
	public static ArrayList<IssueRef> parseItemList(final String data) {
		final Gson gson = new Gson();
		final JsonParser parser = new JsonParser();
		final JsonArray array = parser.parse(data).getAsJsonArray();

		final ArrayList<IssueRef> items = new ArrayList<>();

		for (final JsonElement e : array) {
			final IssueRef info = gson.fromJson(e, IssueRef.class);
			items.add(info);
		}

		return items;
	}

	/**
	 * Any exception from Gson is logged and turned into null, so malformed JSON and a missing
	 * result both reach the caller as null.
	 */
	public static ActionSpec parseMultimediaCall(String json) {
		try {
			final Gson gson = new Gson();
			return gson.fromJson(json, ActionSpec.class);
		}
		catch (final Exception e) {
			AppLog.debugNote("Exception SpiegelResponseParser parseMultimediaCall: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Writes the given object back to JSON with Gson and reads each array element as an ImageItem,
	 * so any object whose JSON form is an array of ImageItem-shaped values can be converted.
	 */
	public static ArrayList<ImageItem> parseObjectList(Object obj) {
		if (obj == null) {
			return null;
		}
		final Gson gson = new Gson();
		final JsonParser parser = new JsonParser();
		String data = gson.toJson(obj);
		final ArrayList<ImageItem> result = new ArrayList<>();
		// A non-array value or any element that fails to map yields null, never a partly filled
		// list.
		try {
			final JsonArray array = parser.parse(data).getAsJsonArray();

			for (final JsonElement e : array) {
				final ImageItem info = gson.fromJson(e, ImageItem.class);
				result.add(info);
			}
			return result;
		}
		catch (Exception e) {
			return null;
		}
	}

}
