package com.privotec.mobile.acs.services;

import android.util.Log;
import android.util.Pair;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Reads the in-app product lists, property lists (plist) shipped through RepositoryService:
 * - MKStoreKitConfigs.plist: a dict whose "Non-Consumables" dict maps each product id, in file order,
 *   to an array of its sub-product ids, and whose "Consumables" array lists the consumables' dotted ids;
 * - RemoveAds.plist: an array of the product ids whose purchase also removes the ads.
 */
public class XmlService {
	private static final String TAG = "XmlService";

	/**
	 * The products (id to sub-product ids, in file order; null for none) and the consumable ids, or
	 * null when the file cannot be read.
	 */
	public static Pair<Map<String, Vector<String>>, Vector<String>> getInAppItemsIDsUsingParser(String plistPath) {
		Object root = readPlist(plistPath);
		if (!(root instanceof Map)) {
			return null;
		}
		Map<String, Vector<String>> products = new LinkedHashMap<String, Vector<String>>();
		Object nonConsumables = ((Map<?, ?>) root).get("Non-Consumables");
		if (nonConsumables instanceof Map) {
			for (Map.Entry<?, ?> product : ((Map<?, ?>) nonConsumables).entrySet()) {
				Vector<String> subProducts = strings(product.getValue());
				// An empty or missing sub-product array is stored as null.
				products.put((String) product.getKey(), subProducts.isEmpty() ? null : subProducts);
			}
		}
		// A missing Consumables array gives an empty list, not null.
		return Pair.create(products, strings(((Map<?, ?>) root).get("Consumables")));
	}

	/** The product ids listed, or null when the file cannot be read. */
	public static Vector<String> getRemoveAdsInAppItemsIDsUsingParser(String plistPath) {
		Object root = readPlist(plistPath);
		// A root that is not an array gives null, as an unreadable file does.
		return root instanceof List ? strings(root) : null;
	}

	private static Vector<String> strings(Object array) {
		Vector<String> result = new Vector<String>();
		if (array instanceof List) {
			for (Object item : (List<?>) array) {
				// Items that are not text, such as a nested dict, become their toString text.
				result.add(String.valueOf(item));
			}
		}
		return result;
	}

	private static Object readPlist(String path) {
		try {
			InputStream in = new FileInputStream(path);
			try {
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser take it from the XML declaration.
				parser.setInput(in, null);
				// The declaration and DOCTYPE are not events of next, so this reaches the root
				// tag.
				parser.nextTag();
				parser.require(XmlPullParser.START_TAG, null, "plist");
				parser.nextTag();
				return readValue(parser);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "cannot read " + path + ": " + e);
			return null;
		}
	}

	/** The value whose start tag the parser is at: a dict as a map, an array as a list, else its text. */
	private static Object readValue(XmlPullParser parser) throws Exception {
		String tag = parser.getName();
		if (tag.equals("dict")) {
			Map<String, Object> dict = new LinkedHashMap<String, Object>();
			// Each branch returns on the value's end tag; nextTag then reaches the next key or the
			// dict's end tag.
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				// nextText reads the key and stops on its end tag.
				String key = parser.nextText();
				parser.nextTag();
				dict.put(key, readValue(parser));
			}
			return dict;
		}
		if (tag.equals("array")) {
			List<Object> array = new Vector<Object>();
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				array.add(readValue(parser));
			}
			return array;
		}
		return parser.nextText();
	}
}
