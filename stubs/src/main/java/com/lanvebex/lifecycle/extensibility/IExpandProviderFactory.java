// Stand-in for the lifecycle framework's expand provider factory interface (IExpandProviderFactory).
package com.lanvebex.lifecycle.extensibility;

import java.util.UUID;

public interface IExpandProviderFactory {
    UUID getId();

    IExpandProvider create(IServiceLocator serviceLocator);
}
