/*
 * Has a single abstract method, so a two-argument lambda fits it.
 */
package miveren.hlibs.java;

/**
 * Action taking two values.
 */
public interface A1<T1, T2> {
    void a(T1 t1, T2 t2);
}
