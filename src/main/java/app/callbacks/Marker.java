package app.callbacks;

import B5.b_2;

/**
 * Adds no methods; only the ones it inherits apply.
 */
public interface Marker extends b_2 {
}
