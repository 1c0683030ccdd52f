/*
 * Registers requirement support with the lifecycle framework for the Compare and Duplicate
 * operations on four requirement object types. The framework asks it for capabilities, and it
 * returns the same fixed three whatever the operation or types. When asked for provider ids, only
 * the expand id resolves, to ReqLfcExpandFactory; any other id yields nothing.
 */
package com.lanvebex.requirements.lifecycle.provider;

import com.lanvebex.lifecycle.extensibility.CapabilityConstant;
import com.lanvebex.lifecycle.extensibility.DefaultValue;
import com.lanvebex.lifecycle.extensibility.IOperationProvider2;
import com.lanvebex.lifecycle.extensibility.IServiceLocator;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.extensibility.ProviderConstants;
import com.lanvebex.requirements.lifecycle.expand.ReqLfcExpandFactory;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import matrix.db.Context;

public class ReqOperationProvider implements IOperationProvider2 {

	public ReqOperationProvider() {
	}

	@Override
	public OperationType[] OperationType() {
		return new OperationType[] { OperationType.Compare, OperationType.Duplicate };
	}

	@SuppressWarnings("nls")
	@Override
	public String[] ObjectType() {

		return new String[] { "Requirement Group", "Requirement Specification", "Requirement", "Chapter" };
	}

	/**
	 * Context, operation, types and locator are all ignored; the first entry is the activation id
	 * declared at the end of the class.
	 */
	@Override
	public UUID[] getCapabilites(Context context, OperationType operationType, Set<String> types,
			IServiceLocator serviceLocator) {
		return new UUID[] { CAPABILITY_PROVIDER_ACTIVATION,
				CapabilityConstant.AddPrefix,
				CapabilityConstant.Expand
		};

	}

	@Override
	public Optional<DefaultValue> getCapabilityDefault(OperationType operationType, UUID capability) {
		return Optional.empty();
	}

	@Override
	public boolean stopPropagation(OperationType operationType) {
		return false;
	}

	@Override
	public Optional<UUID> getProviderId(OperationType operationType, UUID capabilityId) {

		// Only the expand provider id is answered, with ReqLfcExpandFactory's id; any other
		// capability id gets an empty Optional, whatever the operation type.
		if (capabilityId.equals(ProviderConstants.Expand)) {
			return Optional.of(ReqLfcExpandFactory.id);
		}

		return Optional.empty();
	}

	/**
	 * Fixed identifier returned first by getCapabilites for every request.
	 */
	private static final UUID CAPABILITY_PROVIDER_ACTIVATION = UUID.fromString("551d7bbe-b8d3-44b5-b0ea-5941f207e144");
}
