/*
 * Stand-in for ksoap2-android, written for this project: no registry serves the library. Only
 * the members that the app calls are here.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Writes a SoapObject as a SOAP 1.1 request body and reads the reply body back into SoapObjects.
 * Reply elements are matched by local name, whatever their prefixes.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    private SoapObject bodyOut;

    /**
     * @param version only SOAP 1.1 (VER11) is written
     */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(SoapObject request) {
        bodyOut = request;
    }

    /** The reply element's first property, or null when it has none. Throws a received fault. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        SoapObject response = (SoapObject) bodyIn;
        return response == null || response.getPropertyCount() == 0 ? null : response.getProperty(0);
    }

    @Override
    public void write(OutputStream out) throws IOException {
        // Unlike ksoap2, which by default declares the XML Schema namespaces on the envelope and
        // adds xsi:type attributes to typed values, this stub writes bare elements with no type
        // attributes, so a server that needs those types may read the request differently.
        StringBuilder xml = new StringBuilder(
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv=\"")
                .append(ENV).append("\"><soapenv:Body>");
        if (bodyOut.namespace == null) {
            writeElement(xml, bodyOut.name, bodyOut);
        } else {
            xml.append("<n0:").append(bodyOut.name).append(" xmlns:n0=\"")
                    .append(escape(bodyOut.namespace)).append("\">");
            writeProperties(xml, bodyOut);
            xml.append("</n0:").append(bodyOut.name).append('>');
        }
        xml.append("</soapenv:Body></soapenv:Envelope>");
        out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void writeProperties(StringBuilder xml, SoapObject object) {
        for (int i = 0; i < object.getPropertyCount(); i++) {
            writeElement(xml, object.propertyNames.get(i), object.getProperty(i));
        }
    }

    /** A null value gives an empty element. */
    private static void writeElement(StringBuilder xml, String name, Object value) {
        if (value == null) {
            xml.append('<').append(name).append("/>");
            return;
        }
        xml.append('<').append(name).append('>');
        if (value instanceof SoapObject) {
            writeProperties(xml, (SoapObject) value);
        } else {
            xml.append(escape(value.toString()));
        }
        xml.append("</").append(name).append('>');
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    @Override
    public void parse(InputStream in) throws IOException, XmlPullParserException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            document = builder.parse(in);
        } catch (SAXException | ParserConfigurationException e) {
            throw new XmlPullParserException("Malformed SOAP reply: " + e.getMessage());
        }
        Element envelope = document.getDocumentElement();
        Element body = "Envelope".equals(envelope.getLocalName()) ? child(envelope, "Body") : null;
        if (body == null) {
            throw new XmlPullParserException("SOAP reply without Envelope/Body");
        }
        Element first = firstElement(body);
        if (first == null) {
            bodyIn = null;
        } else if ("Fault".equals(first.getLocalName())) {
            Element code = child(first, "faultcode");
            Element text = child(first, "faultstring");
            // Only faultcode and faultstring are read; ksoap2 also keeps faultactor and the detail
            // element.
            bodyIn = new SoapFault(code == null ? null : code.getTextContent(),
                    text == null ? null : text.getTextContent());
        } else {
            bodyIn = read(first, new SoapObject(first.getNamespaceURI(), first.getLocalName()));
        }
    }

    /**
     * Adds element's children to object: a child with child elements or with no content becomes a
     * SoapObject, a child with text becomes a String.
     */
    private static SoapObject read(Element element, SoapObject object) {
        for (Element child = firstElement(element); child != null; child = nextElement(child)) {
            Object value;
            if (firstElement(child) != null || child.getTextContent().isEmpty()) {
                value = read(child, new SoapObject(child.getNamespaceURI(), "anyType"));
            } else {
                // Leaf text is kept as a plain String here, whereas ksoap2 gives a SoapPrimitive
                // for such elements; code that tests for SoapPrimitive will not match in this
                // stub.
                value = child.getTextContent();
            }
            object.addProperty(child.getLocalName(), value);
        }
        return object;
    }

    private static Element child(Element parent, String localName) {
        for (Element child = firstElement(parent); child != null; child = nextElement(child)) {
            if (localName.equals(child.getLocalName())) {
                return child;
            }
        }
        return null;
    }

    private static Element firstElement(Node parent) {
        Node node = parent.getFirstChild();
        return node == null || node instanceof Element ? (Element) node : nextElement(node);
    }

    private static Element nextElement(Node node) {
        do {
            node = node.getNextSibling();
        } while (node != null && !(node instanceof Element));
        return (Element) node;
    }
}
