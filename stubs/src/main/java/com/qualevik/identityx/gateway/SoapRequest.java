/*
 * Stand-in for the device gateway server: reads one request as the app's core writes it.
 *
 * The core sends a SOAP envelope, alone ("text/xml") or as the first part of a loosely framed
 * multipart body: part headers ending in bare LF, the body closed by "--boundary--" (one that is
 * not closed is refused, as a strict MIME reader does). So the envelope is cut from "<?xml" to
 * "</soap:Envelope>" and the rest is split on the boundary string; each part's bytes are kept
 * under its Content-Id, for the <xop:Include href="cid:N"/> references.
 */
package com.qualevik.identityx.gateway;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class SoapRequest {

    private static final String ENVELOPE_END = "</soap:Envelope>";

    /** Operation name, e.g. "CheckDeviceStatus". */
    final String operation;

    private final Element root;
    private final Map<String, byte[]> attachments = new HashMap<String, byte[]>();

    private SoapRequest(String operation, Element root) {
        this.operation = operation;
        this.root = root;
    }

    static SoapRequest parse(byte[] body, String soapAction, String contentType) throws Exception {
        // ISO-8859-1 maps each byte to one char, so string offsets are byte offsets.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("<?xml");
        if (start < 0) {
            start = Math.max(0, text.indexOf('<'));
        }
        int end = text.indexOf(ENVELOPE_END, start);
        end = (end < 0) ? text.length() : end + ENVELOPE_END.length();

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(new ByteArrayInputStream(body, start, end - start));

        // The request element is the first element in the Body whose name ends in "Request".
        Element root = doc.getDocumentElement();
        NodeList all = doc.getElementsByTagNameNS("*", "*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (e.getLocalName() != null && e.getLocalName().endsWith("Request")) {
                root = e;
                break;
            }
        }

        String operation = null;
        if (soapAction != null) {
            String action = soapAction.replace("\"", "").trim();
            if (action.length() > 0) {
                operation = action.substring(action.lastIndexOf('/') + 1);
            }
        }
        if ((operation == null || operation.length() == 0) && root.getLocalName().endsWith("Request")) {
            operation = root.getLocalName().substring(0, root.getLocalName().length() - "Request".length());
        }

        String boundary = boundary(contentType);
        if (contentType != null && contentType.startsWith("multipart/") && !text.substring(end).contains("--" + boundary + "--")) {
            throw new Exception("multipart body without its closing boundary");
        }
        SoapRequest request = new SoapRequest(operation, root);
        request.readParts(text.substring(end), boundary);
        return request;
    }

    private static String boundary(String contentType) {
        if (contentType != null) {
            int i = contentType.indexOf("boundary=");
            if (i >= 0) {
                String b = contentType.substring(i + "boundary=".length());
                int semi = b.indexOf(';');
                if (semi >= 0) {
                    b = b.substring(0, semi);
                }
                b = b.replace("\"", "").trim();
                if (b.length() > 0) {
                    return b;
                }
            }
        }
        return "boundary";
    }

    private void readParts(String rest, String boundary) {
        String[] parts = rest.split(java.util.regex.Pattern.quote("--" + boundary), -1);
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            int headerEnd = part.indexOf("\n\n");
            int skip = 2;
            int crlf = part.indexOf("\r\n\r\n");
            if (crlf >= 0 && (headerEnd < 0 || crlf < headerEnd)) {
                headerEnd = crlf;
                skip = 4;
            }
            if (headerEnd < 0) {
                continue;
            }
            String id = null;
            for (String line : part.substring(0, headerEnd).split("\r?\n")) {
                if (line.toLowerCase().startsWith("content-id:")) {
                    id = line.substring("content-id:".length()).trim().replace("<", "").replace(">", "");
                }
            }
            if (id == null) {
                continue;
            }
            String content = part.substring(headerEnd + skip);
            // The next part starts with "\r\n\r\n--boundary": those four bytes are framing.
            if (i < parts.length - 1 && content.endsWith("\r\n\r\n")) {
                content = content.substring(0, content.length() - 4);
            }
            attachments.put(id, content.getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    /** First element of this local name in the request, or null. */
    Element element(String local) {
        NodeList list = root.getElementsByTagNameNS("*", local);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    List<Element> elements(String local) {
        return elements(root, local);
    }

    static List<Element> elements(Element parent, String local) {
        List<Element> result = new ArrayList<Element>();
        NodeList list = parent.getElementsByTagNameNS("*", local);
        for (int i = 0; i < list.getLength(); i++) {
            result.add((Element) list.item(i));
        }
        return result;
    }

    /** Text of the first element of this local name in the request, or null when absent. */
    String text(String local) {
        Element e = element(local);
        return e == null ? null : e.getTextContent();
    }

    /** Text of the first element of this local name under parent, or null. */
    static String text(Element parent, String local) {
        if (parent == null) {
            return null;
        }
        NodeList list = parent.getElementsByTagNameNS("*", local);
        return list.getLength() > 0 ? list.item(0).getTextContent() : null;
    }

    /** Direct child of this local name, or null. */
    static Element child(Element parent, String local) {
        if (parent != null) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && local.equals(n.getLocalName())) {
                    return (Element) n;
                }
            }
        }
        return null;
    }

    String profile() {
        String profile = text("ProfileIdentifier");
        return profile == null ? "" : profile;
    }

    String deviceId() {
        String id = text(element("DeviceInfo"), "DeviceIdentifier");
        if (id == null) {
            id = text("ApplicationUserIdentifier");
        }
        return id == null ? "" : id;
    }

    /** ServiceProviderTransactionID of the request's transaction block, or null. */
    String transactionId() {
        String id = text("ServiceProviderTransactionID");
        return (id == null || id.length() == 0) ? null : id;
    }

    /**
     * Bytes of holder's Data child: the attachment its xop:Include names, else the Base64 text.
     * Null when there is no Data or it is empty.
     */
    byte[] data(Element holder) {
        Element data = child(holder, "Data");
        if (data == null) {
            return null;
        }
        NodeList includes = data.getElementsByTagNameNS("*", "Include");
        if (includes.getLength() > 0) {
            String href = ((Element) includes.item(0)).getAttribute("href");
            byte[] bytes = attachments.get(href.startsWith("cid:") ? href.substring(4) : href);
            return (bytes == null || bytes.length == 0) ? null : bytes;
        }
        String text = data.getTextContent().trim();
        if (text.length() == 0) {
            return null;
        }
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return text.getBytes(StandardCharsets.UTF_8);
        }
    }
}
