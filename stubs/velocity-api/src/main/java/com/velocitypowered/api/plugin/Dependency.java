/*
 * Stand-in for the Velocity API type of the same name, holding only what RadarLink and the Velocity
 * host of stubs/hosts call. Not the real API: the host implements it to run the plugin here.
 */
package com.velocitypowered.api.plugin;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A plugin that another one depends on. */
@Retention(RetentionPolicy.CLASS)
public @interface Dependency {

    String id();

    boolean optional() default false;
}
