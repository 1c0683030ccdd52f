// Stand-in for the lifecycle framework's service locator handed to providers (IServiceLocator).
package com.lanvebex.lifecycle.extensibility;

public interface IServiceLocator {
}
