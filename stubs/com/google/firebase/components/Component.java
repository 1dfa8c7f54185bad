// Stand-in for Firebase's Component: only the factory lambdas of of() and intoSet(), which hand back the value they are given.
package com.google.firebase.components;

public final class Component {

    public static Object _lambda$of$0(Object value, ComponentContainer container) {
        return value;
    }

    public static Object _lambda$of$1(Object value, ComponentContainer container) {
        return value;
    }

    public static Object _lambda$intoSet$2(Object value, ComponentContainer container) {
        return value;
    }
}
