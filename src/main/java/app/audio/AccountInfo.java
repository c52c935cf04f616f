/*
 * Plain mutable record of eight public account fields, with no behavior of its own.
 */
package app.audio;

public final class AccountInfo {
    public boolean active;
    public int count;
    public String domain;
    public String id;
    public String label;
    public String note;
    public String photoUrl;
    public boolean verified;
}
