// Stand-in for the lifecycle framework's capability default value (DefaultValue).
package com.lanvebex.lifecycle.extensibility;

public class DefaultValue {
}
