/*
 * XML helpers: a SAX handler that serialises to a stream, and DOM readers that find a child
 * element or copy child elements into an object through its setters.
 */
package bof.util;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlUtility {
	/**
	 * A SAX handler that writes UTF-8 XML to the stream, not indented.
	 */
	public static TransformerHandler newTransformerHandler(OutputStream os) throws Exception {
		SAXTransformerFactory factory = (SAXTransformerFactory) TransformerFactory.newInstance();
		TransformerHandler handler = factory.newTransformerHandler();
		handler.getTransformer().setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		handler.getTransformer().setOutputProperty(OutputKeys.INDENT, "no");
		handler.setResult(new StreamResult(os));
		return handler;
	}

	/**
	 * The first child element of that name, or null.
	 */
	public static Element getChildElementByTagName(Element parent, String name) {
		// Looks only at direct children, not deeper descendants.
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && name.equals(node.getNodeName()))
				return (Element) node;
		}
		return null;
	}

	/**
	 * Sets each property of the object from the child element of that name through its setter:
	 * String, int, an enum, or Map&lt;String, String&gt; from the element's own children.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void loadObject(Element element, Object object) {
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element))
				continue;
			Element child = (Element) node;
			String name = child.getNodeName();
			// Element <maxCount> maps to setMaxCount.
			String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
			// getMethods returns public methods, inherited ones included; a child element with no
			// matching one-argument setter is skipped.
			for (Method method : object.getClass().getMethods()) {
				if (!method.getName().equals(setter) || method.getParameterTypes().length != 1)
					continue;
				Class<?> type = method.getParameterTypes()[0];
				String text = child.getTextContent().trim();
				Object value;
				if (type == int.class || type == Integer.class) {
					// A non-numeric text throws NumberFormatException here, outside the wrapping
					// below.
					value = Integer.valueOf(text);
				} else if (type.isEnum()) {
					// The text must equal a constant name exactly, e.g. "HSQL" gives DBType.HSQL
					// when the setter takes DBType.
					value = Enum.valueOf((Class<Enum>) type, text);
				} else if (Map.class.isAssignableFrom(type)) {
					// Each grandchild element becomes an entry of its name to its trimmed text; a
					// repeated name keeps the last value.
					Map<String, String> map = new HashMap<String, String>();
					for (Node n = child.getFirstChild(); n != null; n = n.getNextSibling()) {
						if (n instanceof Element)
							map.put(n.getNodeName(), n.getTextContent().trim());
					}
					value = map;
				} else {
					// Any other parameter type is handed the text; if it doesn't accept a String,
					// invoke fails and the failure is rethrown as IllegalArgumentException.
					value = text;
				}
				try {
					method.invoke(object, value);
				} catch (Exception e) {
					throw new IllegalArgumentException("Cannot set " + name, e);
				}
				// Stops at the first matching setter, so of overloaded setters only one is called.
				break;
			}
		}
	}
}
