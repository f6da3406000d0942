/*
 * Only a is abstract; accept, call and invoke forward to it, so a lambda is enough.
 */
package miveren.hlibs.java;

/**
 * An {@link A} that can also be called as accept, call or invoke.
 */
public interface Callback<T> extends A<T> {
    default void accept(T t) {
        a(t);
    }

    default void call(T t) {
        a(t);
    }

    default void invoke(T t) {
        a(t);
    }
}
