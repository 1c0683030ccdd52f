// Stand-in for the lifecycle framework's custom expand option (ExpandOption).
package com.lanvebex.lifecycle.extensibility;

public class ExpandOption {
}
