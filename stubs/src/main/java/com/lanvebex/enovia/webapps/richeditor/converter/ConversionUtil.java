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
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;
import javax.swing.text.rtf.RTFEditorKit;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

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

    /** Converts the content given as text; see the stream form. */
    public static InputStream convert(Context context, String id, String content, Format from, Format to)
            throws Exception {
        return convert(context, id, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), from, to);
    }

    /** Converts RTF or Flat OPC content to HTML (external or preview); other formats are refused. */
    public static InputStream convert(Context context, String id, InputStream content, Format from, Format to)
            throws Exception {
        if (to != Format.HTML_EXTERNAL_RCO && to != Format.HTML_PREVIEW) {
            throw new IllegalArgumentException("Cannot convert to " + to);
        }
        String html;
        switch (from) {
            case RTF_GZ_BASE64:
                html = rtfToHtml(new GZIPInputStream(Base64.getMimeDecoder().wrap(content)));
                break;
            case FLATOPC:
                html = flatOpcToHtml(content);
                break;
            default:
                throw new IllegalArgumentException("Cannot convert from " + from);
        }
        return new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8));
    }

    /** The stream's bytes read as UTF-8 text. */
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
            public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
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
        NodeList parts = root.getElementsByTagNameNS("*", "part");
        for (int i = 0; i < parts.getLength(); i++) {
            Element part = (Element) parts.item(i);
            if (part.getAttributeNS(part.getNamespaceURI(), "name").endsWith("/word/document.xml")) {
                NodeList found = part.getElementsByTagNameNS("*", localName);
                if (found.getLength() == 0) {
                    return null;
                }
                return (Element) found.item(0);
            }
        }
        return null;
    }

    private static void blocks(Element parent, StringBuilder html) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) {
                continue;
            }
            Element element = (Element) node;
            switch (element.getLocalName()) {
                case "p":
                    String heading = heading(element);
                    html.append('<').append(heading).append('>');
                    runs(element, html);
                    html.append("</").append(heading).append('>');
                    break;
                case "tbl":
                    table(element, "table", html);
                    break;
                case "tr":
                    table(element, "tr", html);
                    break;
                case "tc":
                    table(element, "td", html);
                    break;
                default:
                    blocks(element, html);
                    break;
            }
        }
    }

    /** A table, row or cell: the HTML tag around its blocks. */
    private static void table(Element element, String tag, StringBuilder html) {
        html.append('<').append(tag).append('>');
        blocks(element, html);
        html.append("</").append(tag).append('>');
    }

    private static String heading(Element paragraph) {
        NodeList styles = paragraph.getElementsByTagNameNS("*", "pStyle");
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
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) {
                continue;
            }
            Element element = (Element) node;
            if ("pPr".equals(element.getLocalName())) {
                continue;
            }
            if (!"r".equals(element.getLocalName())) {
                runs(element, html);
                continue;
            }
            String[] tags = new String[3];
            String[] formats = { "b", "i", "u" };
            for (int i = 0; i < formats.length; i++) {
                if (has(element, formats[i])) {
                    tags[i] = formats[i];
                }
            }
            for (String tag : tags) {
                if (tag != null) {
                    html.append('<').append(tag).append('>');
                }
            }
            for (Node content = element.getFirstChild(); content != null; content = content.getNextSibling()) {
                String contentName = content.getLocalName();
                if ("t".equals(contentName)) {
                    escape(content.getTextContent(), html);
                } else if ("tab".equals(contentName)) {
                    html.append('\t');
                } else if ("br".equals(contentName)) {
                    html.append("<br/>");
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
        for (Node node = run.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && "rPr".equals(node.getLocalName())) {
                NodeList found = ((Element) node).getElementsByTagNameNS("*", property);
                if (found.getLength() > 0) {
                    Element setting = (Element) found.item(0);
                    String val = setting.getAttributeNS(setting.getNamespaceURI(), "val");
                    return !(val.equals("0") || val.equals("false") || val.equals("none"));
                }
            }
        }
        return false;
    }

    private static void escape(String text, StringBuilder html) {
        for (char ch : text.toCharArray()) {
            switch (ch) {
                case '&':
                    html.append("&amp;");
                    break;
                case '<':
                    html.append("&lt;");
                    break;
                case '>':
                    html.append("&gt;");
                    break;
                default:
                    html.append(ch);
                    break;
            }
        }
    }
}
