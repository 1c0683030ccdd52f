package com.lanvebex.requirements.expand;

import com.lanvebex.requirements.ReqCodeHelpers;
import com.lanvebex.requirements.expand.ReqDbExpandException.ErrorCode;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ExpandParams;
import matrix.db.ExpansionIterator;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;

/**
 * Expand/collect ReqM1 objects and connections from/in the DB using MQL API's.
 */
public final class ReqDbExpand {

  /**
   * Create new instance.
   *
   * @param ctx
   *          MQL session
   * @return the instance
   */
  public static ReqDbExpand create(Context ctx) {

    Objects.requireNonNull(ctx);
    return new ReqDbExpand(ctx);
  }

  /**
   * Restricts the expand request to the given types.
   *
   * Types must be set before expanding.
   *
   * @param busTypes
   *          TNR's
   * @return the instance for chaining
   * @throws ReqDbExpandException
   *           if the given types are empty or contain "" or "*"
   */
  public ReqDbExpand withBusTypes(Collection<String> busTypes) throws ReqDbExpandException {

    Objects.requireNonNull(busTypes);
    // "*" is rejected so an expand can never match every type; an empty or blank entry would
    // produce an empty pattern.
    if (busTypes.isEmpty() || busTypes.contains("") || busTypes.contains("*")) {
      throw new ReqDbExpandException(ErrorCode.DEFAULT_ERROR, "Invalid types for expand");
    }
    this.busTypes = new HashSet<>(busTypes);
    return this;
  }

  /**
   * Restricts the expand request to the given relationships.
   *
   * Relationships must be set before expanding.
   *
   * @param relTypes
   *          TNR's
   * @return the instance for chaining
   */
  public ReqDbExpand withRelTypes(Collection<String> relTypes) throws ReqDbExpandException {

    Objects.requireNonNull(relTypes);
    if (relTypes.isEmpty() || relTypes.contains("") || relTypes.contains("*")) {
      throw new ReqDbExpandException(ErrorCode.DEFAULT_ERROR, "Invalid relationships for expand");
    }
    this.relTypes = new HashSet<>(relTypes);
    return this;
  }

  /**
   * Selectables to receive for each object of the expanded type restrictions. In
   * addition to those, this expand automatically selects the physical id and the type
   * of each object.
   *
   * By default, an expand does not select any data.
   *
   * @param busSelects
   *          a collection of selectable names
   */
  public ReqDbExpand withBusSelects(Collection<String> busSelects) {
    Objects.requireNonNull(busSelects);
    this.busSelects = new HashSet<>(busSelects);
    return this;
  }

  /**
   * Selectables to receive for each relationship of the expanded relationship restrictions. In
   * addition to those, this expand automatically selects the physical id and the type
   * of each relationship.
   *
   * By default, an expand does not select any data.
   *
   * @param relSelects
   *          a collection of selectable names
   */
  public ReqDbExpand withRelSelects(Collection<String> relSelects) {
    Objects.requireNonNull(relSelects);
    this.relSelects = new HashSet<>(relSelects);
    return this;
  }

  /**
   * Sets the depth of the expand. A value of '0' expands nothing - only the roots
   * are returned. A value of '-1' is mapped to '0' and causes an expand
   * of all linked objects with no further upper limit.
   *
   * By default, the expand level is '0'.
   *
   * @param level
   *          expand level, '-1' or greater
   */
  public ReqDbExpand withExpandLevel(int level) throws ReqDbExpandException {
    if (level < -1) {
      throw new ReqDbExpandException(ErrorCode.DEFAULT_ERROR, "Invalid expand level");
    }
    this.expandLevel = level;
    return this;
  }

  /**
   * Starts an expand request for the objects with the given identifiers.
   *
   * @param busIds
   *          identifiers of requirement objects to expand
   * @return a map of the given identifiers to the associated expand tree in its representation by the
   *         root node
   * @throws ReqDbExpandException
   *           if the request fails
   */
  public Map<String, ReqBusExpandNode> expand(Collection<String> busIds) throws ReqDbExpandException {

    Objects.requireNonNull(busIds);
    if (busIds.isEmpty()) {
      throw new ReqDbExpandException(ErrorCode.DEFAULT_ERROR, "Nothing to expand");
    }
    // Both restrictions must have been set through the with-methods, since the defaults are empty
    // sets.
    if (relTypes.isEmpty()) {
      throw new ReqDbExpandException(ErrorCode.DEFAULT_ERROR, "No relationships for expand");
    }
    if (busTypes.isEmpty()) {
      throw new ReqDbExpandException(ErrorCode.DEFAULT_ERROR, "No types for expand");
    }

    // Duplicate ids are expanded only once; the result map has one entry per distinct id.
    Set<String> dbIds = new HashSet<>(busIds);
    Map<String, ReqBusExpandNode> result = new HashMap<>();

    try {
      boolean ctrlTx = false;
      try {
        // A transaction is opened only if none is active, and only that self-opened one is
        // committed, leaving a caller's transaction untouched.
        if (!ctx.isTransactionActive()) {
          // Started read-only (false) since the expand only reads.
          ctx.start(false);
          ctrlTx = true;
        }
        for (String id : dbIds) {

          ReqBusExpandNode treeRoot = null;

          BusinessObjectWithSelect bows = null;
          @SuppressWarnings("squid:S1854")
          ExpansionIterator eItr = null;
          try {
            bows = createBows(id);
            eItr = createReqExpandIterator(id);
            treeRoot = buildExpandTree(bows, eItr);
          } finally {
            if (Objects.nonNull(eItr)) {
              eItr.close();
            }
          }
          result.put(id, treeRoot);
        }
      } finally {
        if (ctrlTx) {
          ctx.commit();
        }
      }
    } catch (MatrixException ex) {
      // MatrixException is wrapped, so callers only deal with ReqDbExpandException.
      throw new ReqDbExpandException(ErrorCode.DEFAULT_ERROR, ex.getMessage(), ex);
    }
    return result;
  }

  /**
   * Starts an expand request for the object with the given identifier.
   *
   * @param busId
   *          identifier of the object to expand
   * @return the expand tree root node
   * @throws ReqDbExpandException
   *           if the request fails
   */
  public ReqBusExpandNode expand(String busId) throws ReqDbExpandException {

    Objects.requireNonNull(busId);
    // Returns null only if the map lacks the id, which cannot happen after a successful expand.
    return expand(Arrays.asList(busId)).get(busId);
  }

  private ReqDbExpand(Context ctx) {

    this.ctx = ctx;
  }

  // --------------------------------------------------------------------------
  //
  // "private"
  //
  // --------------------------------------------------------------------------

  // returns a BOWS representing the root
  private BusinessObjectWithSelect createBows(String id) throws ReqDbExpandException, MatrixException {

    BusinessObjectWithSelect bows = null;

    QueryIterator qItr = null;
    try {
      QueryParams qParams = QueryParams.getParams()
            .setIds(ReqCodeHelpers.asStringList(id))
            .setSelectStatements(ReqCodeHelpers.asStringList(getBusSelects()));
      qItr = qParams.exec(ctx);
      if (qItr.hasNext()) {
        bows = qItr.next();
      }
    } finally {
      if (Objects.nonNull(qItr)) {
        qItr.close();
      }
    }
    // A missing query result and a non-existing object both map to ROOT_NOT_FOUND.
    if (Objects.isNull(bows) || !bows.exists(ctx)) {
      throw new ReqDbExpandException(ReqDbExpandException.ErrorCode.ROOT_NOT_FOUND,
        String.format("%s does not exist", id));
    }
    return bows;
  }

  // returns the expand iterator, or null if the expand level is '0'
  private ExpansionIterator createReqExpandIterator(String id) throws MatrixException {

    // Level 0 means roots only, so no expand query is sent and the tree stays a single node.
    if (expandLevel == 0) {
      return null;
    }
    // The API reads recurse 0 as unlimited, hence -1 maps to 0; values above Short.MAX_VALUE wrap
    // on the cast.
    short recurseLevel = (expandLevel == -1 ? 0 : (short) expandLevel);

    String busPattern = getReqBusPattern();
    String relPattern = getReqRelPattern();

    return ExpandParams.getParams()
          .setDirection(ExpandParams.ExpandDirection.FROM)
          .setTypePattern(busPattern)
          .setRelPattern(relPattern)
          .setBusSelects(ReqCodeHelpers.asStringList(getBusSelects()))
          .setRelSelects(ReqCodeHelpers.asStringList(getRelSelects()))
          .setRecurse(recurseLevel)
          .setId(id)
          .exec(ctx);
  }

  // builds the tree
  private ReqBusExpandNode buildExpandTree(BusinessObjectWithSelect bows, ExpansionIterator expandItr) throws ReqDbExpandException {

    ReqDbNodeAttributes nodeAttrs = new ReqDbNodeAttributes(bows);
    ReqBusExpandNode tree = new ReqBusExpandNode(nodeAttrs);
    String treeId = bows.getObjectId();

    Map<String, ReqRelExpandNode> expandedRels = new HashMap<>();
    Map<String, ReqBusExpandNode> expandedBuses = new HashMap<>();

    // The root is registered first so relationships leaving it find their parent.
    expandedBuses.put(treeId, tree); // root

    if (Objects.isNull(expandItr)) {
      // nothing expanded below the root
      return tree;
    }

    ReqRelExpandNode relNode = null;

    for (Iterator<RelationshipWithSelect> relItr = expandItr.iterator(); relItr.hasNext();) {

      RelationshipWithSelect relws = relItr.next();

      ReqDbNodeAttributes relAttrs = new ReqDbNodeAttributes(relws);
      String id = relAttrs.getPhysicalId();

      // A relationship already placed is skipped so it appears once in the tree.
      if (expandedRels.containsKey(id)) {
        // already expanded
        continue;
      } else {
        relNode = new ReqRelExpandNode(relAttrs);
      }

      BusinessObjectWithSelect childBows = relws.getTarget();
      ReqDbNodeAttributes busAttrs = new ReqDbNodeAttributes(childBows);
      String childId = childBows.getObjectId();

      // An object reached by several paths shares one node, so the structure can be a graph rather
      // than a strict tree.
      ReqBusExpandNode busNode = expandedBuses.get(childId);
      if (Objects.isNull(busNode)) {
        // child bus not in expand tree yet
        busNode = new ReqBusExpandNode(busAttrs);
      }
      relNode.setChildBusNode(busNode);

      // The parent must already be in the map; this relies on the iterator yielding a parent's
      // incoming link before its outgoing ones.
      String parentId = relws.getFrom().getObjectId(); // parent

      ReqBusExpandNode parentNode = expandedBuses.get(parentId);
      if (Objects.isNull(parentNode)) {
        // internal error
        throw new ReqDbExpandException(ErrorCode.DEFAULT_ERROR, "Internal error");
      }
      parentNode.addChildRelNode(relNode);

      expandedRels.put(id, relNode);

      expandedBuses.put(childId, busNode);
    }
    return tree;
  }

  private Set<String> busTypes = new HashSet<>();
  private Set<String> relTypes = new HashSet<>();

  private Set<String> busSelects = new HashSet<>();
  private Set<String> relSelects = new HashSet<>();

  private int expandLevel = 0;

  private final Context ctx;

  private Set<String> getBusSelects() {
    Set<String> subscribeSelectables = new HashSet<>(busSelects);
    // physicalid and type are always added because ReqDbNodeAttributes reads them in its
    // constructor.
    subscribeSelectables.add("physicalid");
    subscribeSelectables.add("type");
    return subscribeSelectables;
  }

  private Set<String> getRelSelects() {
    Set<String> subscribeSelectables = new HashSet<>(relSelects);
    subscribeSelectables.add("physicalid");
    subscribeSelectables.add("type");
    return subscribeSelectables;
  }

  private String getReqRelPattern() {
    return buildM1Pattern(relTypes);
  }

  private String getReqBusPattern() {
    return buildM1Pattern(busTypes);
  }

  /**
   * Builds a comma-separated pattern, e.g. {A, B} gives "A,B" in set order.
   */
  private static String buildM1Pattern(Set<String> m1Objects) {
    StringJoiner sj = new StringJoiner(",");
    for (String object : m1Objects) {
      sj.add(object);
    }
    return sj.toString();
  }
}
