package com.zennobex.android.jgxcore;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An element of an XML document, with its attributes and child elements.
 */
public class XMLElement {

	private final String mName;
	private final HashMap<String, String> mAttributes = new HashMap<String, String>();
	private final ArrayList<XMLElement> mChildren = new ArrayList<XMLElement>();

	private XMLElement(String name) {
		mName = name;
	}

	/**
	 * Returns the document's root element, or null for a document without one.
	 */
	public static XMLElement parseStream(InputStream in, String encoding) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, encoding);
		XMLElement root = null;
		Stack<XMLElement> open = new Stack<XMLElement>();
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				XMLElement element = new XMLElement(parser.getName());
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					element.mAttributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
				}
				if (open.isEmpty()) {
					root = element;
				} else {
					open.peek().mChildren.add(element);
				}
				open.push(element);
			} else if (event == XmlPullParser.END_TAG) {
				open.pop();
			}
		}
		return root;
	}

	/**
	 * The first element of that name below this one, depth first, or null.
	 */
	public XMLElement findNode(String name) {
		for (XMLElement child : mChildren) {
			XMLElement found = child.mName.equals(name) ? child : child.findNode(name);
			if (null != found) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The attribute's value, or null when the element has none of that name.
	 */
	public String getStringAttribute(String name) {
		return mAttributes.get(name);
	}
}
