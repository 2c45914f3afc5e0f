/*
 * Stand-in for the platform's lifecycle (com.hp.ixretia.platform.lifecycle.eventing).
 */
package com.hp.ixretia.platform.lifecycle.eventing;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The events a listener bean receives.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface LifecycleEventListenerDescriptor {

    LifecycleEventType[] types();
}
