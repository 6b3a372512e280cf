/*
 * Stand-in for the host SDK's plug-in annotation: the host finds a plug-in by its id and service.
 */
package com.dordenix.aether.discovery;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AetherPlugin {
    String id();

    String svc();

    AetherPluginType type();
}
