/*
 * Downloads the category list from the server with a GET request and parses the XML reply into a
 * CategoryList. Each item element starts a new CategoryItem that takes its id attribute, and the
 * name and slug elements that follow fill in that most recent item. The connection is disconnected
 * in finally on every path, and network or parse errors propagate to the caller.
 */
package com.lormetix.daysanecdote;

import android.net.Uri;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Fetch categories list.
 */
final class CategoryFetcher {
	CategoryList fetchCategories() throws IOException, XmlPullParserException {
		InputStream stream = null;
		HttpURLConnection connection = null;
		CategoryList result = new CategoryList();

		try {
			// Build url
			Uri builtUri = Uri.parse("http://jokes-server.example/v1/get_categories.php")
					.buildUpon()
					.build();
			URL url = new URL(builtUri.toString());
			// Open connection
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
			CategoryItem aItem = null;
			String tag;
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					tag = parser.getName();
					if (tag.equalsIgnoreCase("item")) {
						aItem = new CategoryItem();
						// A missing or non-numeric id attribute makes parseLong throw
						// NumberFormatException, which ends the whole fetch.
						aItem.categoryId = Long.parseLong(parser.getAttributeValue(null, "id"));
						result.addItem(aItem);
					} else if (tag.equalsIgnoreCase("name")) {
						// Reads one event ahead to get the text, and name or slug elements before
						// any item are skipped; for example, <item id="5"><name>X</name></item>
						// yields id 5 and name X.
						event = parser.next();
						if (event == XmlPullParser.TEXT && null != aItem) {
							aItem.name = parser.getText();
						}
					} else if (tag.equalsIgnoreCase("slug")) {
						event = parser.next();
						if (event == XmlPullParser.TEXT && null != aItem) {
							aItem.slug = parser.getText();
						}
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
