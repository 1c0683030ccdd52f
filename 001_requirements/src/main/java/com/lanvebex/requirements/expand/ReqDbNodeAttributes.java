/*
 * Adapts a DB bus or relationship with select data to ReqNodeAttributes. Physical id and type are
 * read once when it is built, and any other key is read from the wrapped object on demand, with a
 * missing value returned as an empty Optional.
 */
package com.lanvebex.requirements.expand;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import matrix.util.ObjectWithSelectHelper;

/**
 * DB implementation of retrieving {@link ReqNodeAttributes} data.
 */
class ReqDbNodeAttributes extends ReqNodeAttributes {

  /**
   * Create instance.
   *
   * @param objws
   *          Bus or Rel with select
   */
  public ReqDbNodeAttributes(ObjectWithSelectHelper objws) {

    // ReqDbExpand always adds physicalid and type to its selects, so objects it builds carry both
    // keys.
    super(objws.getSelectData("physicalid"),
        objws.getSelectData("type"));
    this.objws = objws;
  }

  @Override
  public Optional<String> getStringValue(String key) {
    Objects.requireNonNull(key);
    return Optional.ofNullable(objws.getSelectData(key));
  }

  @Override
  public Optional<List<String>> getStringListValue(String key) {
    return Optional.ofNullable(objws.getSelectDataList(key));
  }

  private final ObjectWithSelectHelper objws;
}
