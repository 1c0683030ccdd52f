package com.lanvebex.requirements.expand;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * REQ expand tree node
 *  
 * {@link Object#hashCode()} and {@link Object#equals(Object)} 
 * currently *not* overridden or customized
 */
public abstract class ReqExpandNode {

  /**
   * @return the node's physical identifier
   */
  public String getPhysicalId() {
    // Fails with NullPointerException when physicalid was not selected or is absent.
    String result = this.selectables.getPhysicalId();
    Objects.requireNonNull(result);
    return result;
  }

  /**
   * @return the node's type
   */
  public String getType() {
    // Fails with NullPointerException when type was not selected or is absent.
    String result = this.selectables.getType();
    Objects.requireNonNull(result);
    return result;
  }

  /**
   * @return the result of requesting the given key/name
   */
  public Optional<String> getStringValue(String key) {
    Objects.requireNonNull(key);
    return this.selectables.getStringValue(key);
  }

  /**
   * @return the result of requesting the given key/name; can be {@code null}
   */
  public Optional<List<String>> getStringListValue(String key) {
    Objects.requireNonNull(key);
    return this.selectables.getStringListValue(key);
  }

  /**
   * Create instance
   *
   * @param selectables
   *          representing node data
   */
  protected ReqExpandNode(ReqNodeAttributes selectables) {
    // Nodes always carry attributes, so the getters never see a null source.
    Objects.requireNonNull(selectables);
    this.selectables = selectables;
  }

  // --------------------------------------------------------------------------
  //
  // "private"
  //
  // --------------------------------------------------------------------------

  private final ReqNodeAttributes selectables;
}
