// Stand-in for Firebase's ComponentRegistrar: a source of components (no members are called).
package com.google.firebase.components;

public interface ComponentRegistrar {
}
