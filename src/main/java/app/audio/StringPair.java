/*
 * Mutable pair of strings; both fields start as null.
 */
package app.audio;

public final class StringPair {
    public String first;
    public String second;
}
