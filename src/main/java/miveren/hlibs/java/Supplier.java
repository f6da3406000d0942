/*
 * Has a single abstract method, so a no-argument lambda fits it.
 */
package miveren.hlibs.java;

/**
 * Gives a value.
 */
public interface Supplier<T> {
    T get();
}
