/*
 * Detaches relationships given by id. It first records each relationship's from and to objects,
 * then runs a configured delete on all of them in one call. Each relationship is marked
 * DELETE_DETACH when that delete reports a physical operation is still needed, and
 * CONFIGURE_DETACH otherwise. Only the DELETE_DETACH relationships are then logged as change
 * events and physically disconnected. The result wraps the map from relationship id to lifecycle.
 */
package com.lanvebex.requirements.reqOperations.modelers.detach;

import com.lanvebex.i3dx.lwc.LWCEvent;
import com.lanvebex.i3dx.lwc.LWCServices;
import com.lanvebex.requirements.ReqChangeActionHelpers;
import com.lanvebex.requirements.ReqM1ConnectionHelpers;
import com.lanvebex.requirements.reqOperations.interfaces.DetachResult;
import com.lanvebex.requirements.reqOperations.interfaces.IReqDetachOperation;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.factory.ConfigFilterablesFactory;
import com.matrixone.apps.factory.ConfigOperationsServicesFactory;
import com.matrixone.apps.interfaces.ICfgOperationImplementer;
import com.matrixone.apps.modeler_integration.IConfigNavListOfFilterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

public final class DetachManager implements IReqDetachOperation {
	/**
	 * This context is used by every call the instance makes.
	 */
	private final Context ctx;
	
	/**
	 * The constructor is private, so this null-checked factory is the only way to obtain an
	 * instance.
	 */
	public static DetachManager create(Context context) {
		Objects.requireNonNull(context);
		
		return new DetachManager(context);
	}
	
	@Override
	public DetachResult process(Collection<String> relIds) throws Exception {
		Objects.requireNonNull(relIds);

		if (Objects.isNull(ctx)) {
			throw new IllegalStateException("DetachManager: wrong state");
		}
		
		Map<String,String> fromIds = new HashMap<>();
		Map<String,String> toIds = new HashMap<>();

		// Determine related objects
		Set<String> strRelIds = new HashSet<>(relIds);
		// Each returned entry maps a relationship id to a pair of from-object id (key) and
		// to-object id (value). Duplicate ids are collapsed by the set before the lookup.
		Map<String,Entry<String,String>> rel_objs = ReqM1ConnectionHelpers.getRelExtents(ctx,strRelIds);

		for (Entry<String,Entry<String,String>> entry : rel_objs.entrySet()) {
			String relId = entry.getKey();
			Entry<String,String> obj_rel_ids = entry.getValue();

			// The ends are split into two maps keyed by relationship id. Only deleteRels reads
			// them, to build delete events.
			fromIds.put(relId,obj_rel_ids.getKey());			
			toIds.put(relId,obj_rel_ids.getValue());			
		}
		
		// Configuration runs first because its per-relationship lifecycle decides which
		// relationships deleteRels disconnects.
		Map<String,DetachResult.RelLifecycle> result = this.configure(strRelIds);

		this.deleteRels(result,fromIds,toIds);

		return DetachResult.create(result);
	}
	
	private Map<String,DetachResult.RelLifecycle> configure(Collection<String> relIds) throws Exception {
		IConfigNavListOfFilterables filterables = ConfigFilterablesFactory.getConfigFilterablesFactory(this.ctx).createListOfFilterablesFromPIDs(this.ctx, new ArrayList<>(relIds));

		// The configured delete covers all relationships in one call, and its results are looked
		// up by relationship id.
		ICfgOperationImplementer.ConfiguredOperationGlobalResult result = ConfigOperationsServicesFactory.getConfiguredOperationsServices().Delete(this.ctx, filterables);
		
		// Determine whether a physical delete operation is required
		Map<String,DetachResult.RelLifecycle> lifecycles = new HashMap<>();

		for (String relId : relIds) {
			ICfgOperationImplementer.ConfiguredOperationResult opResult = result.results.get(relId);

			// Only NEED_PHYSICAL_OP leads to DELETE_DETACH. Every other status is treated as
			// already handled by the configured delete.
			if (opResult.instanceStatus == ICfgOperationImplementer.ConfiguredOperationStatus.NEED_PHYSICAL_OP) {
				lifecycles.put(relId,DetachResult.RelLifecycle.DELETE_DETACH);
			} else {
				lifecycles.put(relId,DetachResult.RelLifecycle.CONFIGURE_DETACH);
			}
		}
		
		return lifecycles;
	}
	
	private void deleteRels(Map<String,DetachResult.RelLifecycle> results, Map<String,String> fromIds, Map<String,String> toIds) throws MatrixException {
		List<String> delete_phy = results.entrySet().stream().filter(e -> e.getValue() == DetachResult.RelLifecycle.DELETE_DETACH).map(Entry::getKey).collect(Collectors.toList());

		// Delete events are logged only while work is under change, and only for the relationships
		// about to be disconnected.
		if (ReqChangeActionHelpers.isWorkUnderChange(this.ctx)) {
			LWCServices.beginUserfact(this.ctx, "MODIFY", "");
			
			try {
				List<LWCEvent> lwcEvents = new ArrayList<>();
				
				for (String relId : delete_phy) {
					lwcEvents.add(ReqChangeActionHelpers.newRelDeleteEvent(this.ctx,"Delete",relId,fromIds.get(relId),toIds.get(relId)));
				}
				
				LWCServices.logEvents(this.ctx, lwcEvents);
			} finally {
				LWCServices.endUserfact(this.ctx);
			}
		}
		
		// Events are logged before the disconnect, while the relationships still exist. When
		// nothing needs physical deletion, the disconnect is skipped.
		if (delete_phy.size() > 0) {
			String[] strRelIds = delete_phy.toArray(new String[0]);
			
			DomainRelationship.disconnect(this.ctx, strRelIds);
		}
	}
	
	private DetachManager(Context context) {
		this.ctx = context;
	}
}
