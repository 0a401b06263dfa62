/*
 * Kotlin function type taking three Object arguments, returning an Object.
 */
package app.callbacks;

import kotlin.Function;

public interface Callback3 extends Function<Object> {
    Object invoke(Object obj1, Object obj2, Object obj3);
}
