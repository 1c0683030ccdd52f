// Stand-in for the lifecycle framework's operation provider interface (IOperationProvider2).
package com.lanvebex.lifecycle.extensibility;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import matrix.db.Context;

public interface IOperationProvider2 {
    OperationType[] OperationType();

    String[] ObjectType();

    UUID[] getCapabilites(Context context, OperationType operationType, Set<String> types, IServiceLocator serviceLocator);

    Optional<DefaultValue> getCapabilityDefault(OperationType operationType, UUID capability);

    boolean stopPropagation(OperationType operationType);

    Optional<UUID> getProviderId(OperationType operationType, UUID capabilityId);
}
