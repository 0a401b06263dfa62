/* Stand-in: M5.a_2 under its second obfuscated name. */
package a6;

public final class a_2 extends M5.a_2 {
}
