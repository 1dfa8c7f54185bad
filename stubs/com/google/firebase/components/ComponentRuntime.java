// Stand-in for Firebase's ComponentRuntime: only the provider lambdas, which hand back the registrar they are given.
package com.google.firebase.components;

public class ComponentRuntime {

    public static ComponentRegistrar _lambda$toProviders$1(ComponentRegistrar registrar) {
        return registrar;
    }

    public static final class Builder {

        public static ComponentRegistrar _lambda$addComponentRegistrar$0(ComponentRegistrar registrar) {
            return registrar;
        }
    }
}
