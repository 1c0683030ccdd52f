/*
 * Parses a reparent request body into an immutable value holding three things: the relationship
 * ids under "rels", a target parent with a position kind, and a copy or move mode. An unknown
 * target kind or mode throws IllegalArgumentException, using the messages in the static fields.
 * Missing keys throw from the jakarta.json getters.
 */
package com.lanvebex.requirements.rest.authoring.reorder;

import com.lanvebex.requirements.reqOperations.interfaces.IReqReparentOperation;
import com.lanvebex.requirements.reqOperations.interfaces.TreeLocations;

import jakarta.json.JsonObject;
import jakarta.json.JsonString;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public final class ReparentRequest {

	public static ReparentRequest fromJsonObject(final JsonObject jBody) {
		
		Objects.requireNonNull(jBody);

		final TreeLocations.TreeLocation target;
		// getValuesAs throws ClassCastException if any "rels" element is not a JSON string. A
		// missing "rels" array throws NullPointerException.
		final List<String> inputRelIds = jBody.getJsonArray("rels").getValuesAs(JsonString.class)
				.stream().map(JsonString::getString).collect(Collectors.toList());
		final String parentId;
		final IReqReparentOperation.Mode mode;

		final JsonObject jTarget = jBody.getJsonObject("target");
		parentId = jTarget.getString("parent");
		String targetKind = jTarget.getString("kind");
		final String childId;
		// Kind matching is case-sensitive, so "FirstChild" is rejected.
		if (targetKind.equals("firstChild")) {
			target = TreeLocations.firstChild();
		} else if (targetKind.equals("lastChild")) {
			target = TreeLocations.lastChild();
		} else if (targetKind.equals("afterChild")) {
			// Only the "afterChild" kind reads "rel", and that id is passed to
			// TreeLocations.afterChild.
			childId = jTarget.getString("rel");
			target = TreeLocations.afterChild(childId);
		} else {
			throw new IllegalArgumentException(INVALID_TARGET_KIND);
		}

		final String modeValue = jBody.getString("mode");
		// Matching is case-sensitive here too: only "copy" or "move" is accepted.
		if (modeValue.equals("copy")) {
			mode = IReqReparentOperation.Mode.COPY;
		} else if (modeValue.equals("move")) {
			mode = IReqReparentOperation.Mode.MOVE;
		} else {
			throw new IllegalArgumentException(INVALID_MODE);
		}

		return new ReparentRequest(mode, parentId, target, inputRelIds);
	}

	private ReparentRequest(final IReqReparentOperation.Mode reparentMode,
			 				final String parentId,
			 				final TreeLocations.TreeLocation target,
			 				final List<String> inputRelIds) {

		this.reparentMode = reparentMode;
		this.parentId = parentId;
		this.target = target;
		this.inputRelIds = inputRelIds;
	}

	public final String parentId;

	public final TreeLocations.TreeLocation target;

	public final IReqReparentOperation.Mode reparentMode;

	public final List<String> inputRelIds;

	private static String INVALID_TARGET_KIND = 
			"Invalid target kind: must be either \"firstChild\", \"lastChild\" or \"afterChild\"";

	private static String INVALID_MODE = 
			"Invalid mode: must be either \"copy\" or \"move\"";
}
