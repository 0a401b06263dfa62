package app.callbacks;

import B5.b_2;

/**
 * Function with two Object arguments, returning Object.
 */
public interface Callback2 extends b_2 {
    Object invoke(Object obj1, Object obj2);
}
