/*
 * Saves an object's rich-text content together with a plain-text extract used for search.
 * saveContent gets the text from getContentText and passes the original content, its storage
 * format and the text to the rich edit utility. HTML content is base64-decoded and then flattened.
 * OOXML content is MIME-base64-decoded, gunzipped, converted from flat OPC to HTML and then
 * flattened. RTF yields no text, so saveContent stores nothing for it.
 */
package com.lanvebex.requirements.util;

import com.lanvebex.enovia.webapps.richeditor.converter.ConversionUtil;
import com.lanvebex.enovia.webapps.richeditor.util.IRichEditUtil;
import com.lanvebex.enovia.webapps.richeditor.util.RichEditFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import matrix.db.Context;

public class ReqContentUtil {

	  public enum ContentType {
		    HTML, RTF, OOXML;
		  }

		  /**
		   * Matching is exact and case-sensitive, so "HTML" or any unknown tag gives an empty
		   * Optional rather than an exception.
		   */
		  public static Optional<ContentType> asContentType(String str) {
		    Objects.requireNonNull(str);

		    if ("html".equals(str)) {
		      return Optional.of(ContentType.HTML);
		    }

		    if ("rtf.gz.b64".equals(str)) {
		      return Optional.of(ContentType.RTF);
		    }

		    if ("ooxml".equals(str)) {
		      return Optional.of(ContentType.OOXML);
		    }

		    return Optional.empty();
		  }

		  public static void saveContent(
		      Context ctx,
		      String busPid,
		      ContentType contentType,
		      String content)
		      throws Exception {

		    Objects.requireNonNull(ctx);
		    Objects.requireNonNull(busPid);
		    Objects.requireNonNull(contentType);
		    Objects.requireNonNull(content);

		    // Text for search
		    String contentText = getContentText(ctx, busPid, contentType, content);

		    // getContentText returns null for RTF, so this save is skipped for RTF content.
		    if (Objects.nonNull(contentText)) {
		      IRichEditUtil.Format format = asFormat(contentType);
		      IRichEditUtil richEditUtil = RichEditFactory.getRichEditUtil();
		      richEditUtil.saveContent(ctx, busPid, format, content, contentText);
		    }
		  }

		  private static String getContentText(
		      Context ctx,
		      String busPid,
		      ContentType contentType,
		      String content)
		      throws Exception {

		    Objects.requireNonNull(ctx);
		    Objects.requireNonNull(busPid);
		    Objects.requireNonNull(contentType);
		    Objects.requireNonNull(content);

		    // Empty content returns "" rather than null, so saveContent still stores it.
		    if (content.isEmpty()) {
		      return "";
		    }

		    String contentText = null;

		    // Convert to plain text for search
		    if (ContentType.HTML.equals(contentType)) {
		      contentText = getContentText(ReqUtilities.base64Decode(content));

		    } else if (ContentType.OOXML.equals(contentType)) {
		      String html = null;

		      // The MIME decoder accepts base64 text split across lines.
		      InputStream contentStream =
		          Base64.getMimeDecoder().wrap(
		              new ByteArrayInputStream(
		                  content.getBytes(StandardCharsets.UTF_8)));

		      // try-with-resources closes the converted stream once its lines have been read.
		      try (InputStream containerStream =
		          ConversionUtil.convert(
		              ctx,
		              busPid,
		              new GZIPInputStream(contentStream),
		              ConversionUtil.Format.FLATOPC,
		              ConversionUtil.Format.HTML_EXTERNAL_RCO)) {

		        html = new BufferedReader(new InputStreamReader(containerStream))
		            .lines()
		            .parallel()
		            .collect(Collectors.joining("\n"));
		      }

		      contentText = getContentText(html);

		    } else if (ContentType.RTF.equals(contentType)) {
		      // RTF content is not converted to plain text
		    }

		    return contentText;
		  }

		  private static String getContentText(String html) throws Exception {
		    return
		        ConversionUtil
		            .getPlainText(getFormattedHTML(html))
		            .replaceAll("\\n", " ")
		            .replaceAll("\\t","")
		            .replaceAll("[\\u00A0\\u202F\\uFEFF]"," ")
		            .replaceAll("\\s+"," ")
		            .trim();
		  }

		  /**
		   * Adds only the wrapper parts that are missing, e.g. "<p>x</p>" becomes "<!DOCTYPE
		   * html><html><p>x</p></html>", while a full document passes through unchanged.
		   */
		  private static String getFormattedHTML(String html) {

		    Objects.requireNonNull(html);

		    StringBuilder sb = new StringBuilder();

		    if (!DOCTYPE_PATTERN.matcher(html).find()) {
		      sb.append("<!DOCTYPE html>");
		    }

		    if (!OPENHTML_PATTERN.matcher(html).find()) {
		      sb.append("<html>");
		    }

		    sb.append(html);

		    if (!CLOSEHTML_PATTERN.matcher(html).find()) {
		      sb.append("</html>");
		    }

		    return sb.toString();
		  }

		  /**
		   * This pattern matches only all-uppercase or all-lowercase DOCTYPE; DOTALL lets a tag
		   * span lines.
		   */
		  private static Pattern DOCTYPE_PATTERN =
		      Pattern.compile("(<!DOCTYPE.*?>)|(<!doctype.*?>)", Pattern.DOTALL);

		  private static Pattern OPENHTML_PATTERN =
		      Pattern.compile("(<html.*?>)", Pattern.DOTALL);

		  private static Pattern CLOSEHTML_PATTERN =
		      Pattern.compile("</html>");

		  /**
		   * Maps each ContentType to its storage format; the final throw is reached only if a new
		   * enum constant is added without a case here.
		   */
		  private static IRichEditUtil.Format asFormat(ContentType contentType) {

		    Objects.requireNonNull(contentType);

		    if (ContentType.HTML.equals(contentType)) {
		      return IRichEditUtil.Format.HTML_EXTERNAL_RCO_BASE64;
		    }

		    if (ContentType.RTF.equals(contentType)) {
		      return IRichEditUtil.Format.RTF_GZ_BASE64;
		    }

		    if (ContentType.OOXML.equals(contentType)) {
		      return IRichEditUtil.Format.FLATOPC_GZ_BASE64;
		    }

		    throw new IllegalArgumentException();
		  }

}
