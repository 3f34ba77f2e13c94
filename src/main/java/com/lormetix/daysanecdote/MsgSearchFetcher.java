/*
 * Downloads the messages of one category and parses the XML reply into a MsgList. The request
 * carries the category id, the lower-cased country code of the default locale, and the last time
 * formatted with the yyyy-MM-dd HH:mm pattern. Each item element starts a new MsgItem with its id,
 * and the entry, author and category elements that follow fill in that most recent item. Errors
 * propagate after the connection is disconnected in finally.
 */
package com.lormetix.daysanecdote;

import android.net.Uri;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.lormetix.common.DateUtils;
import com.lormetix.common.Logger;

/*
 * Fetch messages of a category and parse them from XML.
 */
final class MsgSearchFetcher {
	MsgList searchMessages(long categoryId, long lastTime) throws IOException, XmlPullParserException {
		InputStream stream = null;
		HttpURLConnection connection = null;
		String lang;

		Logger.log("Search start");

		// lastTime is turned into a Date and then into text with minute precision, so seconds are
		// not sent.
		Date lastDate = DateUtils.toDate(lastTime);

		String PATTERN = "yyyy-MM-dd HH:mm";
		String timeStr = DateUtils.formatDate(lastDate, PATTERN);

		lang = Locale.getDefault().getCountry().toLowerCase();

		MsgList result = new MsgList();
		try {
			// Build url
			Uri builtUri = Uri.parse("http://jokes-server.example/v1/get_anecdotes.php")
					.buildUpon()
					.appendQueryParameter("id", String.valueOf(categoryId))
					.appendQueryParameter("lang", lang)
					.appendQueryParameter("last", timeStr)
					.build();

			URL url = new URL(builtUri.toString());

			Logger.log(url.toString());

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
			String tag;
			MsgItem msg = null;
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					tag = parser.getName();
					if (tag.equalsIgnoreCase("item")) {
						msg = new MsgItem();
						// New items start with zero shows and grade, because the reply carries
						// neither; a missing id attribute throws NumberFormatException.
						msg.id = Long.parseLong(parser.getAttributeValue(null, "id"));
						msg.shows = 0;
						msg.grade = 0;
						result.addItem(msg);
					} else if (tag.equalsIgnoreCase("entry")) {
						// Reads the text one event ahead, and entry, author or category elements
						// before the first item are ignored. For example, <item
						// id="9"><entry>A</entry><category>4</category></item> gives id 9, entry A
						// and category 4.
						event = parser.next();
						if (event == XmlPullParser.TEXT && null != msg) {
							msg.entry = parser.getText();
						}
					} else if (tag.equalsIgnoreCase("author")) {
						event = parser.next();
						if (event == XmlPullParser.TEXT && null != msg) {
							msg.author = parser.getText();
						}
					} else if (tag.equalsIgnoreCase("category")) {
						event = parser.next();
						if (event == XmlPullParser.TEXT && null != msg) {
							// Non-numeric category text throws NumberFormatException and ends the
							// search.
							msg.category = Long.parseLong(parser.getText());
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

		Logger.log("Search end");

		return result;
	}
}
