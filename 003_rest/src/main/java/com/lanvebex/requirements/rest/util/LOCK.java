/*
 * Declares a runtime-retained JAX-RS annotation that routes a resource method to requests using
 * the HTTP LOCK method.
 */
package com.lanvebex.requirements.rest.util;

import jakarta.ws.rs.HttpMethod;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@HttpMethod("LOCK")
public @interface LOCK {

}
