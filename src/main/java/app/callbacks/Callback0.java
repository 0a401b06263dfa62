/*
 * Kotlin function type taking no arguments and returning an Object.
 */
package app.callbacks;

import kotlin.Function;

public interface Callback0 extends Function<Object> {
    Object invoke();
}
