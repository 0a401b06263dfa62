/*
 * Kotlin function type taking two Object arguments, returning an Object.
 */
package app.callbacks;

import kotlin.Function;

public interface Callback2 extends Function<Object> {
    Object invoke(Object obj1, Object obj2);
}
