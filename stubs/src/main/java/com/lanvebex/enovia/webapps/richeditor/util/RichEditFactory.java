// Stand-in for the platform's rich-text service access (com.lanvebex.enovia.webapps.richeditor.util.RichEditFactory).
package com.lanvebex.enovia.webapps.richeditor.util;

import com.lanvebex.enovia.webapps.richeditor.converter.ConversionUtil;
import com.matrixone.apps.domain.DomainObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import matrix.db.Context;
import matrix.db.Schema;

/**
 * Rich content lives in the object's content attributes (the schema's attribute_ContentData,
 * attribute_ContentType, attribute_ContentText): HTML is kept decoded, RTF and Flat OPC as
 * given (gzip + base64); the type attribute says which.
 */
public final class RichEditFactory implements IRichEditUtil {
    private static final RichEditFactory UTIL = new RichEditFactory();

    private RichEditFactory() {
    }

    /** The one rich-text service. */
    public static IRichEditUtil getRichEditUtil() {
        return UTIL;
    }

    private static String attr(String symbolic) {
        return Schema.get().symbolic(symbolic);
    }

    @Override
    public void saveContent(Context context, String id, Format format, String content, String text) throws Exception {
        String data;
        String type;
        switch (format) {
            case HTML_EXTERNAL_RCO_BASE64:
                data = new String(Base64.getMimeDecoder().decode(content), StandardCharsets.UTF_8);
                type = "html";
                break;
            case RTF_GZ_BASE64:
                data = content;
                type = "rtf.gz.b64";
                break;
            case FLATOPC_GZ_BASE64:
                data = content;
                type = "ooxml";
                break;
            default:
                throw new IllegalArgumentException("Cannot save content as " + format);
        }
        DomainObject object = DomainObject.newInstance(context, id);
        object.setAttributeValue(context, attr("attribute_ContentData"), data);
        object.setAttributeValue(context, attr("attribute_ContentType"), type);
        String plainText = text;
        if (plainText == null) {
            plainText = "";
        }
        object.setAttributeValue(context, attr("attribute_ContentText"), plainText);
    }

    @Override
    public InputStream getContentStream(Context context, String id, Format format) throws Exception {
        if (format != Format.HTML_PREVIEW) {
            throw new IllegalArgumentException("Cannot read content as " + format);
        }
        DomainObject object = DomainObject.newInstance(context, id);
        String data = object.getInfo(context, "attribute[" + attr("attribute_ContentData") + "]");
        String type = object.getInfo(context, "attribute[" + attr("attribute_ContentType") + "]");
        if (data == null || data.isEmpty()) {
            return InputStream.nullInputStream();
        }
        if ("rtf.gz.b64".equals(type)) {
            return ConversionUtil.convert(context, id, data, ConversionUtil.Format.RTF_GZ_BASE64, ConversionUtil.Format.HTML_PREVIEW);
        }
        if ("ooxml".equals(type)) {
            InputStream encoded = new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
            InputStream flatOpc = new GZIPInputStream(Base64.getMimeDecoder().wrap(encoded));
            return ConversionUtil.convert(context, id, flatOpc, ConversionUtil.Format.FLATOPC, ConversionUtil.Format.HTML_PREVIEW);
        }
        return new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
    }
}
