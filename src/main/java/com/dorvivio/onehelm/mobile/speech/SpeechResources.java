/*
 * Declares an empty abstract class in the speech package, with no members.
 */
package com.dorvivio.onehelm.mobile.speech;

public abstract class SpeechResources {
}
