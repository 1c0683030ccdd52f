// Stand-in for the platform's rich-text converter (com.lanvebex.enovia.webapps.richeditor.converter.ConversionUtil).
package com.lanvebex.enovia.webapps.richeditor.converter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;
import javax.swing.text.rtf.RTFEditorKit;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import matrix.db.Context;

/**
 * Converts rich content to HTML: RTF (gzip + base64) through the JDK's RTF and HTML kits, Flat OPC
 * (a word-processing package as one XML document) by reading its paragraphs, runs and tables.
 */
public final class ConversionUtil {
    public enum Format {
        FLATOPC, RTF_GZ_BASE64, HTML_EXTERNAL_RCO, HTML_PREVIEW
    }

    private ConversionUtil() {
    }

    public static InputStream convert(Context context, String id, String content, Format from, Format to)
            throws Exception {
        return convert(context, id, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), from, to);
    }

    public static InputStream convert(Context context, String id, InputStream content, Format from, Format to)
            throws Exception {
        if (to != Format.HTML_EXTERNAL_RCO && to != Format.HTML_PREVIEW) {
            throw new IllegalArgumentException("Cannot convert to " + to);
        }
        String html = switch (from) {
            case RTF_GZ_BASE64 -> rtfToHtml(new GZIPInputStream(Base64.getMimeDecoder().wrap(content)));
            case FLATOPC -> flatOpcToHtml(content);
            default -> throw new IllegalArgumentException("Cannot convert from " + from);
        };
        return new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8));
    }

    public static String streamToString(InputStream stream) throws IOException {
        return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The text of an HTML document, a line break after each block. */
    public static String getPlainText(String html) throws IOException {
        StringBuilder text = new StringBuilder();
        new ParserDelegator().parse(new StringReader(html), new HTMLEditorKit.ParserCallback() {
            @Override
            public void handleText(char[] data, int pos) {
                text.append(data);
            }

            @Override
            public void handleEndTag(HTML.Tag tag, int pos) {
                if (tag.isBlock()) {
                    text.append('\n');
                }
            }

            @Override
            public void handleSimpleTag(HTML.Tag tag, javax.swing.text.MutableAttributeSet a, int pos) {
                if (tag == HTML.Tag.BR) {
                    text.append('\n');
                }
            }
        }, true);
        return text.toString();
    }

    private static String rtfToHtml(InputStream rtf) throws Exception {
        DefaultStyledDocument document = new DefaultStyledDocument();
        new RTFEditorKit().read(new InputStreamReader(rtf, StandardCharsets.ISO_8859_1), document, 0);
        StringWriter html = new StringWriter();
        new HTMLEditorKit().write(html, document, 0, document.getLength());
        return html.toString();
    }

    private static String flatOpcToHtml(InputStream flatOpc) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        Element root = factory.newDocumentBuilder().parse(flatOpc).getDocumentElement();
        StringBuilder html = new StringBuilder("<html><body>");
        Element body = find(root, "body");
        if (body != null) {
            blocks(body, html);
        }
        return html.append("</body></html>").toString();
    }

    /** The first element with this local name inside the part /word/document.xml. */
    private static Element find(Element root, String localName) {
        var parts = root.getElementsByTagNameNS("*", "part");
        for (int i = 0; i < parts.getLength(); i++) {
            Element part = (Element) parts.item(i);
            if (part.getAttributeNS(part.getNamespaceURI(), "name").endsWith("/word/document.xml")) {
                var found = part.getElementsByTagNameNS("*", localName);
                return found.getLength() == 0 ? null : (Element) found.item(0);
            }
        }
        return null;
    }

    private static void blocks(Element parent, StringBuilder html) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element e)) {
                continue;
            }
            switch (e.getLocalName()) {
                case "p" -> {
                    String tag = heading(e);
                    html.append('<').append(tag).append('>');
                    runs(e, html);
                    html.append("</").append(tag).append('>');
                }
                case "tbl", "tr", "tc" -> {
                    String tag = switch (e.getLocalName()) {
                        case "tbl" -> "table";
                        case "tr" -> "tr";
                        default -> "td";
                    };
                    html.append('<').append(tag).append('>');
                    blocks(e, html);
                    html.append("</").append(tag).append('>');
                }
                default -> blocks(e, html);
            }
        }
    }

    private static String heading(Element p) {
        var styles = p.getElementsByTagNameNS("*", "pStyle");
        if (styles.getLength() > 0) {
            Element style = (Element) styles.item(0);
            String name = style.getAttributeNS(style.getNamespaceURI(), "val");
            if (name.matches("Heading[1-6]")) {
                return "h" + name.charAt(7);
            }
        }
        return "p";
    }

    private static void runs(Element parent, StringBuilder html) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element e) || "pPr".equals(e.getLocalName())) {
                continue;
            }
            if (!"r".equals(e.getLocalName())) {
                runs(e, html);
                continue;
            }
            String[] tags = { has(e, "b") ? "b" : null, has(e, "i") ? "i" : null, has(e, "u") ? "u" : null };
            for (String tag : tags) {
                if (tag != null) {
                    html.append('<').append(tag).append('>');
                }
            }
            for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
                switch (c.getLocalName() == null ? "" : c.getLocalName()) {
                    case "t" -> escape(c.getTextContent(), html);
                    case "tab" -> html.append('\t');
                    case "br" -> html.append("<br/>");
                    default -> { }
                }
            }
            for (int i = tags.length - 1; i >= 0; i--) {
                if (tags[i] != null) {
                    html.append("</").append(tags[i]).append('>');
                }
            }
        }
    }

    /** Whether the run's properties switch this format on (w:b, w:i, w:u not set to false/none). */
    private static boolean has(Element run, String property) {
        for (Node n = run.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element rPr && "rPr".equals(rPr.getLocalName())) {
                var found = rPr.getElementsByTagNameNS("*", property);
                if (found.getLength() > 0) {
                    Element e = (Element) found.item(0);
                    String val = e.getAttributeNS(e.getNamespaceURI(), "val");
                    return !(val.equals("0") || val.equals("false") || val.equals("none"));
                }
            }
        }
        return false;
    }

    private static void escape(String text, StringBuilder html) {
        for (char ch : text.toCharArray()) {
            switch (ch) {
                case '&' -> html.append("&amp;");
                case '<' -> html.append("&lt;");
                case '>' -> html.append("&gt;");
                default -> html.append(ch);
            }
        }
    }
}
