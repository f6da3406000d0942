/*
 * Has a single abstract method, so a three-argument lambda fits it.
 */
package miveren.hlibs.java;

/**
 * Action taking three values.
 */
public interface A2<T1, T2, T3> {
    void a(T1 t1, T2 t2, T3 t3);
}
