/*
 * Declares a mapping from an IP address string to an integer area code.
 */
package cn.melneria.aos;

public interface IPToArea {
    public int ipToArea(String ip);
}
