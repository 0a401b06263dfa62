/* Stand-in: M5.b_2 under its second obfuscated name. */
package a6;

public final class b_2 extends M5.b_2 {
}
