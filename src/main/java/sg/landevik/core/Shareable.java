/*
 * Interface with one abstract method, getShareUrl, which implementers supply to return a String.
 */
package sg.landevik.core;

public interface Shareable {

    String getShareUrl();

}
