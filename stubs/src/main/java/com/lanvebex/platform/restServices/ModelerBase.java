// Stand-in for the platform's REST application base (com.lanvebex.platform.restServices.ModelerBase).
package com.lanvebex.platform.restServices;

import jakarta.ws.rs.core.Application;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A JAX-RS application whose resource classes are the ones the subclass lists in getServices(). */
public abstract class ModelerBase extends Application {

    public abstract Class<?>[] getServices();

    @Override
    public Set<Class<?>> getClasses() {
        return new LinkedHashSet<>(List.of(getServices()));
    }
}
