/*
 * Helpers over XMLElement. parse reads a stream into a root element, and the getters find direct
 * children whose c_2() equals a given name. Attribute and text values are read through a_6 and b_3
 * and passed through StringUtil.trimToNull.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class XmlUtils {

	public static XMLElement parse(InputStream is) throws XMLParseException, IOException {
		XMLElement doc = new XMLElement();
		// The stream is decoded as UTF-8 before the parser sees it.
		doc.parseFromReader(new InputStreamReader(is, Charset.forName("UTF-8")));
		return doc;
	}

	public static String getText(XMLElement element) {
		return StringUtil.trimToNull(element.b_3());
	}

	/**
	 * Returns null when no child matches.
	 */
	public static String getChildText(XMLElement element, String path) {
		XMLElement e = getChild(element, path);
		if (e != null) {
			return getText(e);
		}
		return null;
	}

	public static String getAttribute(XMLElement element, String attribute) {
		return StringUtil.trimToNull(element.a_6(attribute));
	}

	/**
	 * Throws when getAttribute yields null, with a message naming the attribute.
	 */
	public static String requireAttribute(XMLElement el, String attributeName) {
		String value = getAttribute(el, attributeName);
		if (value == null) {
			throw new IllegalStateException("Attribute '" + attributeName + "' is required");
		}
		return value;
	}

	/**
	 * Falls back to the element's text when the attribute is missing. If both are null, the
	 * message still names only the attribute.
	 */
	public static String getAttributeOrText(XMLElement el, String attributeName) {
		String value = getAttribute(el, attributeName);
		if (value == null) {
			value = getText(el);
		}
		if (value == null) {
			throw new IllegalStateException("Attribute '" + attributeName + "' is required");
		}
		return value;
	}

	/**
	 * Looks only at direct children and returns the first match in child order; path is compared
	 * whole with equals, not split into steps.
	 */
	public static XMLElement getChild(XMLElement element, String path) {
		Vector<XMLElement> all = element.getChildren();
		for (XMLElement e : all) {
			if (path.equals(e.c_2())) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Returns every matching direct child in order, or an empty array when none match.
	 */
	public static XMLElement[] getChildrenByName(XMLElement root, String path) {
		List<XMLElement> c = new ArrayList<XMLElement>();
		Vector<XMLElement> all = root.getChildren();
		for (XMLElement e : all) {
			if (path.equals(e.c_2())) {
				c.add(e);
			}
		}
		return c.toArray(new XMLElement[c.size()]);
	}

	/**
	 * @return all child element of specified element
	 */
	public static XMLElement[] getAllChildren(XMLElement root) {
		Vector<?> all = root.getChildren();
		// Copies the children vector into a new array.
		return (XMLElement[]) all.toArray(new XMLElement[all.size()]);
	}

}
