/*
 * Has a single abstract method, so a lambda can stand for it.
 */
package miveren.hlibs.java;

/**
 * Action taking one value.
 */
public interface A<T> {
    void a(T t);
}
