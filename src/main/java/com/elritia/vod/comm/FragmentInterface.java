/*
 * Declares an empty public class with no fields or methods.
 */
package com.elritia.vod.comm;

public class FragmentInterface {
}
