/*
 * Has a single abstract method, so a four-argument lambda returning R fits it.
 */
package miveren.hlibs.java;

/**
 * Function of four values; the result type comes first.
 */
public interface F4<R, T1, T2, T3, T4> {
    R f(T1 t1, T2 t2, T3 t3, T4 t4);
}
