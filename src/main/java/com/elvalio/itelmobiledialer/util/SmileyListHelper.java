package com.elvalio.itelmobiledialer.util;

import java.util.ArrayList;

public final class SmileyListHelper {
  /**
   * Appends one record; the list order defines the index used by smileysById.
   */
  public static void addSmiley(String keyword, String text, int id, int arraypos, ArrayList<Smiley> smileys) {
    smileys.add(new Smiley(keyword, text, id, arraypos));
  }
}
