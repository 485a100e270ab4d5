/*
 * Stand-in for the maker's com.ai.ipu.common.xml.Dom4jHelper, which can't be had here: only the
 * members that this library calls, parsing with dom4j.
 */
package com.ai.ipu.common.xml;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class Dom4jHelper {

    private final Document document;

    /**
     * Throws when xml is null or malformed.
     */
    public Dom4jHelper(String xml, String encoding) throws Exception {
        SAXReader reader = new SAXReader();
        reader.setEncoding(encoding);
        document = reader.read(new StringReader(xml));
    }

    /**
     * The root element's children: element name to its text, or to a map of its own children.
     */
    public Map<String, Object> getAll() {
        return toMap(document.getRootElement());
    }

    private static Map<String, Object> toMap(Element element) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Element child : element.elements()) {
            map.put(child.getName(), child.elements().isEmpty() ? child.getTextTrim() : toMap(child));
        }
        return map;
    }
}
