/*
 * Declares an empty public class with no fields or methods.
 */
package sg.landevik.core;

public class APIResponseCache {
}
