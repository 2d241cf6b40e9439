// Stand-in for GME's COM bridge, not GME: a Dispatch wraps an element of a GME XML export
// instead of a COM object.
package org.isis.jaut;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Dispatch {

    protected Element element;

    public Dispatch(Element element) {
        this.element = element;
    }

    public Dispatch(Dispatch dispatch) {
        this(dispatch.element);
    }

    /**
     * A COM property: "Attributes" is the object itself (its attribute children); any other name
     * is the XML attribute or the child element of that name in lower case, "" when missing.
     */
    public Object get(String name) {
        if ("Attributes".equals(name)) {
            return new Dispatch(element);
        }
        String key = name.toLowerCase();
        return element.hasAttribute(key) ? element.getAttribute(key) : childText(key);
    }

    /** The text of the first child element with that tag, "" when there is none. */
    protected String childText(String tag) {
        for (Element child : children()) {
            if (tag.equals(child.getTagName())) {
                return child.getTextContent();
            }
        }
        return "";
    }

    protected List<Element> children() {
        List<Element> children = new ArrayList<Element>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                children.add((Element) nodes.item(i));
            }
        }
        return children;
    }

    /** The element of the same export whose id is given. */
    protected Element find(String id) {
        NodeList nodes = element.getOwnerDocument().getElementsByTagName("*");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element candidate = (Element) nodes.item(i);
            if (id.equals(candidate.getAttribute("id"))) {
                return candidate;
            }
        }
        return null;
    }
}
