/*
 * Has a single abstract method, so a one-argument lambda returning R fits it.
 */
package miveren.hlibs.java;

/**
 * Function of one value; the result type comes first.
 */
public interface F1<R, T> {
    R f(T t);
}
