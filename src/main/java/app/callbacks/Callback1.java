/*
 * Kotlin function type taking one Object argument, returning an Object.
 */
package app.callbacks;

import kotlin.Function;

public interface Callback1 extends Function<Object> {
    Object invoke(Object obj1);
}
