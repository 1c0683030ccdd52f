// Stand-in for the lifecycle framework's custom expand option value (ExpandOptionValue).
package com.lanvebex.lifecycle.extensibility;

public class ExpandOptionValue {
}
