/*
 * Wraps a component registrar as a provider: each get passes the stored registrar to the runtime
 * builder's static helper, then returns that same registrar to the caller.
 */
package app.component.factory;

import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.inject.Provider;

public final class BuilderRegistrarProvider implements Provider {
    public final ComponentRegistrar registrar;

    public BuilderRegistrarProvider(ComponentRegistrar componentRegistrar) {
        this.registrar = componentRegistrar;
    }

    @Override
    public final Object get() {
        ComponentRuntime.Builder._lambda$addComponentRegistrar$0(registrar);
        return registrar;
    }
}
