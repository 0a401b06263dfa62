/*
 * Kotlin function marker with no invoke method of its own.
 */
package app.callbacks;

import kotlin.Function;

public interface Marker extends Function<Object> {
}
