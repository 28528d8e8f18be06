/*
 * Interface with one abstract method, getTag, which implementers supply to return a String.
 */
package sg.landevik.core;

public interface Taggable {

    String getTag();

}
