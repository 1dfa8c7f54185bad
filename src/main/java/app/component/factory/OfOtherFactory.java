/*
 * Fixed-value component factory whose create routes the value and container through the
 * component's second of-helper before returning the stored value, so every call yields one object.
 */
package app.component.factory;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

public final class OfOtherFactory implements ComponentFactory {
    public final Object value;

    public OfOtherFactory(Object value) {
        this.value = value;
    }

    @Override
    public final Object create(ComponentContainer componentContainer) {
        Component._lambda$of$1(value, componentContainer);
        return value;
    }
}
