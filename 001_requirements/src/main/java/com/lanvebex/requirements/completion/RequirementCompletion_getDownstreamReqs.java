/*
 * Collects downstream completion candidates for the input ids. It first gathers the
 * derived-requirement connections leaving the inputs in the FROM direction, then resolves each
 * connection's extent to a target object id. It returns connection ids and target ids merged into
 * one list without duplicates. Each step logs and swallows its own failure, so a failed first step
 * hands an empty set to the second.
 */
package com.lanvebex.requirements.completion;

import com.lanvebex.i3dx.completion.procedure.CompletionJava;
import com.lanvebex.requirements.ReqM1ConnectionHelpers;
import com.lanvebex.requirements.reqOperations.LinkStatusHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Get the downstream completion candidates.
 */
public class RequirementCompletion_getDownstreamReqs implements CompletionJava {
  private static final XLogger logger = XLoggerFactory.getXLogger("REQModeler");

  @Override
  public final List<String> main(Context context, List<String> input,
        List<String> param) throws Exception {

    Objects.requireNonNull(context);
    Objects.requireNonNull(input);

    Set<String> downstreamRelIds = new HashSet<>();
    try {
      // All connection-id sets in the returned map are merged, so a connection found from several
      // inputs is kept once.
      LinkStatusHelpers.getDerivedRequirementConnections(context, input, LinkStatusHelpers.RelDirection.FROM)
            .values().stream().forEach(setRels -> downstreamRelIds.addAll(setRels));
    } catch (Exception e) {
      logger.error("{} - while retrieving downstream connections: {}", this.getClass().getSimpleName(), e);
    }

    Set<String> toObjects = new HashSet<>();
    try {
      // Keeps only the second element of each extent pair, which the error message below names as
      // the connection's target.
      ReqM1ConnectionHelpers.getRelExtents(context, downstreamRelIds)
            .values().stream().map(pairToIds -> pairToIds.getValue()).forEach(id -> toObjects.add(id));
    } catch (Exception e) {
      logger.error("{} - while retrieving downstream connections target: {}", this.getClass().getSimpleName(), e);
    }

    // The list follows HashSet iteration and has no defined order.
    Set<String> result = new HashSet<>(downstreamRelIds);
    result.addAll(toObjects);
    return new ArrayList<>(result);
  }

}
