/* Stand-in for the message-broker host's API: the class loader the script engine reloads scripts with. */
package com.zalneno.util.classloader;

public class DynamicClassLoader extends AdaptiveClassLoader {
}
