/*
 * Shared provider instance whose get runs the optional-provider static helper and then always
 * returns null, so callers receive no value.
 */
package app.component.factory;

import com.google.firebase.components.OptionalProvider;
import com.google.firebase.inject.Provider;

public final class EmptyOptionalProvider implements Provider {
    public static final EmptyOptionalProvider INSTANCE = new EmptyOptionalProvider();

    @Override
    public final Object get() {
        OptionalProvider._lambda$static$1();
        return null;
    }
}
