/*
 * Provider around one registrar; each get calls the runtime's to-providers static helper with it
 * and then returns that same registrar, so the helper runs per call, not at construction.
 */
package app.component.factory;

import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.inject.Provider;

public final class RegistrarProvider implements Provider {
    public final ComponentRegistrar registrar;

    public RegistrarProvider(ComponentRegistrar componentRegistrar) {
        this.registrar = componentRegistrar;
    }

    @Override
    public final Object get() {
        ComponentRuntime._lambda$toProviders$1(registrar);
        return registrar;
    }
}
