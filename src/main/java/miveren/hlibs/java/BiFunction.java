/*
 * Has a single abstract method, so a two-argument lambda returning R fits it.
 */
package miveren.hlibs.java;

/**
 * Function of two values; the result type comes first.
 */
public interface BiFunction<R, T1, T2> {
    R apply(T1 t1, T2 t2);
}
