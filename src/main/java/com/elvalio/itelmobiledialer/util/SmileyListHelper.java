/*
 * Builds a Smiley from its name, text, drawable and id, and appends it to the given list.
 */
package com.elvalio.itelmobiledialer.util;

import java.util.ArrayList;

public final class SmileyListHelper {
  public static void addSmiley(String name, String text, int drawableId, int id, ArrayList<Smiley> smileys) {
    smileys.add(new Smiley(name, text, drawableId, id));
  }
}
