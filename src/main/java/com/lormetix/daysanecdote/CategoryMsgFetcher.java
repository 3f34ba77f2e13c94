/*
 * Asks the server which messages belong to one category and returns them as a MsgList of MsgItems
 * that carry only an id and a category, both read from attributes of each item element. The
 * request is a GET, the XML is pull-parsed to the end of the document, and the connection is
 * disconnected in finally.
 */
package com.lormetix.daysanecdote;

import android.net.Uri;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Fetch ids of messages for a given category.
 */

final class CategoryMsgFetcher {

	MsgList fetchCategoryMessages(long categoryId) throws IOException, XmlPullParserException {
		InputStream stream = null;
		HttpURLConnection connection = null;
		String lang;
		// The lang parameter is the default locale's country code in lower case, e.g. "US" becomes
		// "us".
		lang = Locale.getDefault().getCountry().toLowerCase();

		MsgList result = new MsgList();
		try {
			// Build url
			Uri builtUri = Uri.parse("http://jokes-server.example/v1/get_anecdote_categories.php")
					.buildUpon()
					.appendQueryParameter("id", String.valueOf(categoryId))
					.appendQueryParameter("lang", lang)
					.build();

			URL url = new URL(builtUri.toString());

			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
			connection.setRequestMethod("GET");
			connection.setDoOutput(false);
			connection.setDoInput(true);
			connection.setUseCaches(true);
			stream = connection.getInputStream();

			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(stream, "UTF-8");
			int event = parser.next();
			String tag;
			MsgItem msg;
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					tag = parser.getName();
					if (tag.equalsIgnoreCase("item")) {
						msg = new MsgItem();
						// Both attributes are required; a missing or non-numeric one throws
						// NumberFormatException and aborts the fetch.
						msg.id = Long.parseLong(parser.getAttributeValue(null, "id"));
						msg.category = Long.parseLong(parser.getAttributeValue(null, "category"));
						result.addItem(msg);
					}
				}
				event = parser.next();
			}

			stream.close();
		} finally {
			if (null != connection) {
				connection.disconnect();
			}
		}

		return result;
	}
}
