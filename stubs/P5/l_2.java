/* Stand-in: the same Kotlin Intrinsics under its second obfuscated name. */
package P5;

public final class l_2 extends Intrinsics {
}
