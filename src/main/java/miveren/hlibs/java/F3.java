/*
 * Has a single abstract method, so a three-argument lambda returning R fits it.
 */
package miveren.hlibs.java;

/**
 * Function of three values; the result type comes first.
 */
public interface F3<R, T1, T2, T3> {
    R f(T1 t1, T2 t2, T3 t3);
}
