// Stand-in for Firebase's OptionalProvider: only the empty provider's lambda, which gives null.
package com.google.firebase.components;

public class OptionalProvider {

    public static Object _lambda$static$1() {
        return null;
    }
}
