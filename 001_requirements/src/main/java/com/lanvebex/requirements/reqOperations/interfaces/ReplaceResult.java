/*
 * Records one replace outcome: the input relationship id, how that input relationship was treated,
 * and the resulting relationship id. The create factory rejects any null before calling the
 * private constructor, so equals, hashCode and toString can dereference every field without null
 * checks.
 */
package com.lanvebex.requirements.reqOperations.interfaces;

import java.util.Objects;

/**
 * This class is immutable for it only contains public final members that are
 * themselves immutable.
 * 
 */
public final class ReplaceResult {
	public static enum RelLifecycle {
		DELETE_REPLACE,
		SPLIT_REPLACE 
	}

	/**
	 * The first null among inputRelId, resultRelId and inputRelStatus, checked in that order,
	 * raises the NullPointerException.
	 */
	public static ReplaceResult create(String inputRelId, RelLifecycle inputRelStatus, String resultRelId) {
		Objects.requireNonNull(inputRelId);
		Objects.requireNonNull(resultRelId);
		Objects.requireNonNull(inputRelStatus);
		return new ReplaceResult(inputRelId, inputRelStatus, resultRelId);
	}

	public final String inputRelId;
	public final RelLifecycle inputRelStatus;

	public final String resultRelId;

	/**
	 * Compares all three fields and requires the exact same class; hashCode hashes the same fields.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (Objects.isNull(o)) {
			return false;
		}
		if (this.getClass() != o.getClass()) {
			return false;
		}
		ReplaceResult result = (ReplaceResult) o;
		if (!this.inputRelId.equals(result.inputRelId)) {
			return false;
		}
		if (!this.inputRelStatus.equals(result.inputRelStatus)) {
			return false;
		}
		if (!this.resultRelId.equals(result.resultRelId)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields compared in equals, so equal results always give equal hash
		// codes.
		return Objects.hash(inputRelId, inputRelStatus, resultRelId);
	}

	@Override
	public String toString() {
		// For ids a and b this yields { inputRelId=a, inputRelStatus=SPLIT_REPLACE, resultRelId=b
		// }.
		StringBuilder builder = new StringBuilder();
		builder.append("{ ");
		builder.append(String.format("inputRelId=%s, ", inputRelId));
		builder.append(String.format("inputRelStatus=%s, ", inputRelStatus.toString()));
		builder.append(String.format("resultRelId=%s", resultRelId));
		builder.append(" }");
		return builder.toString();
	}

	private ReplaceResult(String inputRelId, RelLifecycle inputRelStatus, String resultRelId) {
		this.inputRelId = inputRelId;
		this.inputRelStatus = inputRelStatus;
		this.resultRelId = resultRelId;
	}
}
