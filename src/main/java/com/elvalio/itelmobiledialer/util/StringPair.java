/*
 * Holds two strings, given to the constructor, in package-visible fields.
 */
package com.elvalio.itelmobiledialer.util;

public class StringPair {
  String first;
  String second;

  public StringPair(String first, String second) {
    this.first = first;
    this.second = second;
  }
}
