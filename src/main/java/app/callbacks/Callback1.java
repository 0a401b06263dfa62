package app.callbacks;

import B5.b_2;

/**
 * Function with one Object argument, returning Object.
 */
public interface Callback1 extends b_2 {
    Object invoke(Object obj1);
}
