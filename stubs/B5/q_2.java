/* Stand-in for kotlin.Unit: the one value of a function that returns nothing. */
package B5;

public final class q_2 {
    public static final q_2 a = new q_2();

    private q_2() {
    }

    @Override
    public String toString() {
        return kotlin.Unit.INSTANCE.toString();
    }
}
