package com.lanvebex.requirements.expand;

import com.lanvebex.cv.query.expandV2.CVExpandV2;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import matrix.db.Context;

/**
 * Encapsulates the CVExpand3DS API.
 */
public abstract class IReqCVExpandAPI {

  /*
   * Instance
   */

  private static IReqCVExpandAPI instance;

  /**
   * Retrieve API instance.
   *
   * @return API instance
   */
  public static IReqCVExpandAPI getInstance() {
    // An instance injected by reset(impl) takes precedence over the default.
    if (Objects.nonNull(instance)) {
      return instance;
    }
    // The default is built anew on each call and never stored, so instance stays null until
    // reset(impl) is used.
    return new IReqCVExpandAPI() {
      @Override
      public String runExpandQuery(Context ctx,
            String xmlQueryDef)
            throws FederatedSearchException {

        Objects.requireNonNull(ctx);
        Objects.requireNonNull(xmlQueryDef);

        CVExpandV2 expander = new CVExpandV2(ctx);
        // Encoded as UTF-8 so non-ASCII characters in the XML reach the expander unchanged
        // regardless of platform charset.
        InputStream xmlIn = new ByteArrayInputStream(xmlQueryDef.getBytes(StandardCharsets.UTF_8));
        return expander.runString(xmlIn);
      }
    };
  }

  /**
   * Run the expand query as defined by the given XML representation.
   *
   * Works with the CVExpand 3DS API.
   *
   * Defines an expand query ({@code QuerySets} document-element) in XML according to the
   * CVExpandV2 schema.
   *
   * Invokes the expand query defined by the given XML representation
   * ({@code xmlQueryDef}) and returns the result in JSON representation.
   *
   * @param ctx
   *          active MQL session context
   * @param xmlQueryDef
   *          ReqEngine expand query in XML representation
   *
   * @return the result of the expand query executed in JSON representation.
   *
   * @throws FederatedSearchException
   *           if something went wrong
   */
  public abstract String runExpandQuery(Context ctx,
        String xmlQueryDef)
        throws FederatedSearchException;

  /**
   * Reset API implementation.
   *
   * @param impl expand implementation
   */
  public static void reset(IReqCVExpandAPI impl) {
    Objects.requireNonNull(impl);
    // Replaces the implementation for all later getInstance calls until reset() clears it.
    instance = impl;
  }

  /**
   * Resets the API.
   */
  public static void reset() {
    // Restores the default behaviour of building a fresh CVExpandV2-backed instance per call.
    instance = null;
  }
}
