/*
 * Component factory bound to one fixed value: each create passes that value and the container to
 * the component's into-set static helper, then returns the stored value.
 */
package app.component.factory;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

public final class IntoSetFactory implements ComponentFactory {
    public final Object value;

    public IntoSetFactory(Object value) {
        this.value = value;
    }

    @Override
    public final Object create(ComponentContainer componentContainer) {
        Component._lambda$intoSet$2(value, componentContainer);
        return value;
    }
}
