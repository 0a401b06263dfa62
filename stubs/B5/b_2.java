/* Stand-in for kotlin.Function, the marker that every Kotlin function type carries. */
package B5;

public interface b_2 extends kotlin.Function<Object> {
}
