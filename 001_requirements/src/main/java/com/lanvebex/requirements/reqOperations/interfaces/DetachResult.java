package com.lanvebex.requirements.reqOperations.interfaces;

import java.util.Map;
import java.util.Objects;

/**
 * Describes the result of a detach operation: for each input relationship, whether it was deleted
 * or only configured out. This class is immutable.
 */
public final class DetachResult {

	public enum RelLifecycle {
		DELETE_DETACH, CONFIGURE_DETACH
	}

	/**
	 * A null map fails at once with NullPointerException. The map is stored as passed, without a
	 * copy.
	 */
	public static DetachResult create(Map<String, RelLifecycle> relIdToLifecycle) {
		return new DetachResult(Objects.requireNonNull(relIdToLifecycle));
	}

	public final Map<String, RelLifecycle> relIdToLifecycle;

	private DetachResult(Map<String, RelLifecycle> relIdToLifecycle) {
		this.relIdToLifecycle = relIdToLifecycle;
	}
}
