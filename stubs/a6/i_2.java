/* Stand-in: M5.i_2 under its second obfuscated name. */
package a6;

public final class i_2 extends M5.i_2 {
}
