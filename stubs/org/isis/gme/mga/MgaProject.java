// Stand-in for GME (org.isis.gme.mga), not GME: it reads the project from a GME XML export.
// open() takes the "MGA=" connection string and parses the export at that path.
package org.isis.gme.mga;

import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.isis.jaut.Dispatch;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class MgaProject extends Dispatch {

    private MgaProject() {
        super((Element) null);
    }

    public static MgaProject createInstance() {
        return new MgaProject();
    }

    /** Opens "MGA=path", the path's backslashes read as slashes. */
    public void open(String connection)
        throws ParserConfigurationException, SAXException, IOException {
        String path = connection.substring("MGA=".length()).replace('\\', '/');
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        try (FileInputStream in = new FileInputStream(path)) {
            element = factory.newDocumentBuilder().parse(in).getDocumentElement();
        }
    }

    /** Nothing to lock: the export is only read. */
    public void beginTransaction(Object territory) {
    }

    public Dispatch getRootFolder() {
        for (Element child : children()) {
            if ("folder".equals(child.getTagName())) {
                return new Dispatch(child);
            }
        }
        return null;
    }

    public void close() {
    }
}
