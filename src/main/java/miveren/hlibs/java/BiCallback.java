/*
 * Only a is abstract, so a lambda implements the interface and the three defaults all forward to
 * it.
 */
package miveren.hlibs.java;

/**
 * An {@link A1} that can also be called as accept, call or invoke.
 */
public interface BiCallback<T1, T2> extends A1<T1, T2> {
    default void accept(T1 t1, T2 t2) {
        a(t1, t2);
    }

    default void call(T1 t1, T2 t2) {
        a(t1, t2);
    }

    default void invoke(T1 t1, T2 t2) {
        a(t1, t2);
    }
}
