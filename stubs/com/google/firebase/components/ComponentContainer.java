// Stand-in for Firebase's ComponentContainer: what a component factory gets its dependencies from (no members are called).
package com.google.firebase.components;

public interface ComponentContainer {
}
