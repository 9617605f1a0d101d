/*
 * Reads one named setting from a config.xml kept in the app's private module directory. read
 * builds the path and opens the file, and the stream version walks the XML with a pull parser.
 * Item tags are matched on their name attribute, and the first match's value attribute is
 * returned. A missing file, a parse error or no match all give an empty string.
 */
package com.elmerex.homeplugin.util;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ConfigUtil {

	public static final String CODE_DIR = "com_calnolor_businesshall";
	private static String TAG = ConfigUtil.class.getSimpleName();

	public static String get(Context context, String name) {

		return read(context, name);

	}

	private static String read(Context context, String name) {

		// Path built by hand under /data/data for the app's package, so it points at internal
		// storage.
		String path = "/data/data/" + context.getPackageName() + "/module/"
				+ CODE_DIR;

		File file = new File(path);
		if (!file.exists()) {
			Log.i(TAG, "###create " + CODE_DIR);
			// Only the last directory level is created, so the file open below still fails when
			// config.xml is absent.
			file.mkdir();
		}
		FileInputStream fis = null;
		try {
			File config = new File(path + "/" + "config.xml");
			fis = new FileInputStream(config);
			// The finally block closes the stream after the parsed value has been read out.
			return get(fis, name);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached only when the file could not be opened.
		return "";
	}

	private static String get(InputStream is, String name) {
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(is, "utf-8");
			int eventType = parser.getEventType();
			boolean iskeepRun = true;
			while (eventType != XmlPullParser.END_DOCUMENT && iskeepRun) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT: // 文档开始

					break;

				case XmlPullParser.START_TAG: // 开始标签，查找匹配name的Item
					String tagName = parser.getName();
					// The tag name is matched case-insensitively, but the name attribute must
					// match exactly, case included.
					if (tagName.equalsIgnoreCase("Item")) {
						String nameVal = parser.getAttributeValue(null, "name");
						// The loop stops at the first match, so an earlier duplicate Item name
						// wins over later ones.
						if (nameVal.equals(name)) {
							String value = parser.getAttributeValue(null,
									"value");
							Log.i(TAG, "name:" + name + "--->value:" + value);
							return value;

						}

					}
					break;

				case XmlPullParser.END_TAG: // 结束标签
					break;

				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Returned when no Item matches or the XML cannot be read.
		return "";
	}

}
