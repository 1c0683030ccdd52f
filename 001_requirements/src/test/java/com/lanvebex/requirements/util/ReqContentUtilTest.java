/*
 * Creates a requirement inside a transaction and saves two compressed, encoded contents onto it,
 * OOXML first and RTF second. After the commit it reads back the content type and search text
 * attributes. Both still show the OOXML values.
 */
package com.lanvebex.requirements.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvebex.requirements.reqOperations.ReqOperationFactory;
import com.lanvebex.requirements.reqOperations.modelers.create.ReqCreateParameters;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.ContextUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

class ReqContentUtilTest {

    private final Context ctx = new Context("User Agent");

    /**
     * Packs text as saveContent takes it here: UTF-8 bytes, gzip-compressed, then MIME Base64,
     * which breaks the output into 76-character lines.
     */
    private static String gzipBase64(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The try block closes the gzip stream before the bytes are read, which writes the gzip
        // trailer; reading inside the block would give an incomplete stream.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getMimeEncoder().encodeToString(bytes.toByteArray());
    }

    /** OOXML is saved with the search text of its Flat OPC; RTF gives no text, so nothing is saved. */
    @Test
    void savesOoxmlWithItsTextAndSkipsRtf() throws Exception {
        ContextUtil.startTransaction(ctx, true);
        DomainObject req = new ReqOperationFactory().getCreateModeler().createNewObject(ctx, new ReqCreateParameters(ctx, "Requirement"));
        // The bold run holds an escaped ampersand and the plain run keeps two leading spaces; the
        // expected text Bold & plain shows the entity decoded and the gap between the runs ending
        // up as a single space.
        String flatOpc = "<pkg:package xmlns:pkg=\"http://schemas.microsoft.com/office/2006/xmlPackage\">"
                + "<pkg:part pkg:name=\"/word/document.xml\"><pkg:xmlData>"
                + "<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body><w:p>"
                + "<w:r><w:rPr><w:b/></w:rPr><w:t>Bold &amp;</w:t></w:r><w:r><w:t xml:space=\"preserve\">  plain</w:t></w:r>"
                + "</w:p></w:body></w:document></pkg:xmlData></pkg:part></pkg:package>";
        ReqContentUtil.saveContent(ctx, req.getId(ctx), ReqContentUtil.ContentType.OOXML, gzipBase64(flatOpc));
        ReqContentUtil.saveContent(ctx, req.getId(ctx), ReqContentUtil.ContentType.RTF, gzipBase64("{\\rtf1 other}"));
        // Both saves happen in one transaction and the attributes are read only after the commit.
        ContextUtil.commitTransaction(ctx);

        assertEquals("ooxml", req.getInfo(ctx, "attribute[Content Type]"));
        assertEquals("Bold & plain", req.getInfo(ctx, "attribute[Content Text]"));
    }
}
