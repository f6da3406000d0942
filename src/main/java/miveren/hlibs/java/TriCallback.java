/*
 * Only a is abstract; accept and invoke forward to it, so a three-argument lambda is enough.
 */
package miveren.hlibs.java;

/**
 * An {@link A2} that can also be called as accept or invoke.
 */
public interface TriCallback<T1, T2, T3> extends A2<T1, T2, T3> {
    default void accept(T1 t1, T2 t2, T3 t3) {
        a(t1, t2, t3);
    }

    default void invoke(T1 t1, T2 t2, T3 t3) {
        a(t1, t2, t3);
    }
}
