package app.callbacks;

import B5.b_2;

/**
 * Function with no arguments; its result is returned as Object.
 */
public interface Callback0 extends b_2 {
    Object invoke();
}
