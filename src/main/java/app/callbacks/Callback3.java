package app.callbacks;

import B5.b_2;

/**
 * Function with three Object arguments, returning Object.
 */
public interface Callback3 extends b_2 {
    Object invoke(Object obj1, Object obj2, Object obj3);
}
