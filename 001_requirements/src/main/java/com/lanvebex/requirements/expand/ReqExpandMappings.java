package com.lanvebex.requirements.expand;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import matrix.db.Context;

/**
 * Collection of mappings of custom selectables for requirements-centric expands.
 */
public class ReqExpandMappings {

  /**
   * Create new instance.
   */
  public ReqExpandMappings() {
    // nothing to do
  }

  /**
   * Add a mapping for a custom selectable of an expand result.
   *
   * @param name
   *          custom selectable name
   * @param mapToSelect
   *          DB selectables used to map the custom selectable.
   * @param computeFn
   *          functional interface that is given the context and
   *          current expand node to return the selectable's value.
   * @return the current instance to support chaining
   */
  public ReqExpandMappings addMapping(String name, Collection<String> mapToSelect, BiFunction<Context, ReqExpandNode, Optional<String>> computeFn) {
    Objects.requireNonNull(name);
    Objects.requireNonNull(mapToSelect);
    Objects.requireNonNull(computeFn);
    // A second mapping under the same name replaces the first.
    keyToMapping.put(name, new ExpandMapping(mapToSelect, computeFn));
    return this;
  }

  /**
   * Does the collection contain mappings for the given selectable?
   *
   * @param selectable
   *          custom selectable name
   * @return true if a mapping exists
   */
  public boolean containsMapping(String selectable) {
    Objects.requireNonNull(selectable);
    return keyToMapping.containsKey(selectable);
  }

  /**
   * Returns the DB selectables which the collection identifies as data to
   * be provided by an expand request to return the custom selectable's value.
   *
   * @param selectable
   *          custom selectable name
   * @return the set of DB selectables or null if no mapping exists
   */
  public Set<String> getSelectables(String selectable) {
    Objects.requireNonNull(selectable);
    if (keyToMapping.containsKey(selectable)) {
      // The internal set is returned directly, so changes by the caller alter the stored mapping.
      return keyToMapping.get(selectable).selectables;
    }
    return null;
  }

  /**
   * Returns the DB selectables which the collection identifies as data to
   * be provided by an expand request to return the custom selectables' values.
   *
   * @param selectables
   *          custom selectable names
   * @return the set of DB selectables (maybe empty)
   */
  public Set<String> getSelectables(Collection<String> selectables) {
    Objects.requireNonNull(selectables);
    // Unknown names are skipped; overlapping DB selectables are merged, e.g. {a,b} and {b,c} give
    // {a,b,c}.
    return selectables.stream()
          .map(key -> getSelectables(key))
          .filter(set -> (Objects.nonNull(set)))
          .flatMap(set -> set.stream())
          .collect(Collectors.toSet());
  }

  /**
   * Returns the for a selectable stored function to compute the value of
   * that selectable.
   *
   * @param selectable
   *          custom selectable name
   * @return the functional, or null if no mapping exists
   */
  public BiFunction<Context, ReqExpandNode, Optional<String>> getComputeFunction(String selectable) {
    Objects.requireNonNull(selectable);
    ExpandMapping mapping = keyToMapping.get(selectable);
    if (Objects.isNull(mapping)) {
      return null;
    }
    return mapping.computeFn;
  }

  private class ExpandMapping {
    ExpandMapping(Collection<String> selectables, BiFunction<Context, ReqExpandNode, Optional<String>> compute) {
      // The selectables are copied so later changes to the caller's collection do not affect the
      // mapping.
      this.selectables = new HashSet<>(selectables);
      this.computeFn = compute;
    }
    final Set<String> selectables;
    final BiFunction<Context, ReqExpandNode, Optional<String>> computeFn;
  }

  private Map<String, ExpandMapping> keyToMapping = new HashMap<>();
}
