// Stand-in for the platform's rich-text storage service (com.lanvebex.enovia.webapps.richeditor.util.IRichEditUtil).
package com.lanvebex.enovia.webapps.richeditor.util;

import java.io.InputStream;

import matrix.db.Context;

public interface IRichEditUtil {
    enum Format {
        HTML_EXTERNAL_RCO_BASE64, RTF_GZ_BASE64, FLATOPC_GZ_BASE64, HTML_PREVIEW
    }

    /** Stores the rich content of an object in the given format, with its plain text for search. */
    void saveContent(Context context, String id, Format format, String content, String text) throws Exception;

    /** The object's rich content in the given format. */
    InputStream getContentStream(Context context, String id, Format format) throws Exception;
}
