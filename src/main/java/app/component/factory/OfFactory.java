/*
 * Component factory bound to one value; create hands the value and container to the component's
 * first of-helper and returns the same stored value every time.
 */
package app.component.factory;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

public final class OfFactory implements ComponentFactory {
    public final Object value;

    public OfFactory(Object value) {
        this.value = value;
    }

    @Override
    public final Object create(ComponentContainer componentContainer) {
        Component._lambda$of$0(value, componentContainer);
        return value;
    }
}
