/*
 * Turns emoticon text into inline images. replaceSmileys runs every literal pattern in
 * patternIcons over the text and covers each match with an ImageSpan for its drawable. Separately,
 * smileys and smileysById expose a catalog of 41 emoticons with names, insert text and ids. The
 * static block fills both tables and creates the Spannable factory before any call can use them.
 * When matches overlap, an image lying inside a new match is replaced, and a match that only
 * partly overlaps an image is skipped.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmileyParser {
  /**
   * Maps each compiled literal pattern to a drawable resource. Keys are Pattern objects, which
   * compare by identity, so every putPattern call adds its own entry. Iteration order over this
   * HashMap is not defined.
   */
  private static final HashMap<Pattern, Integer> patternIcons = new HashMap<>();
  /**
   * Assigned last in the static block; replaceSmileys builds its working Spannable from it.
   */
  private static final Spannable.Factory spannableFactory;
  /**
   * Catalog in id order, so the entry with id n sits at index n-1; every insert text ends with a
   * space.
   */
  public static final ArrayList<Smiley> smileys = new ArrayList<>();
  /**
   * Holds the same Smiley objects as smileys, looked up by id; ids run from 1 to 41.
   */
  public static final HashMap<Integer, Smiley> smileysById = new HashMap<>();

  /**
   * Pattern.quote makes the emoticon match literally, so the '.' in "o.O" and the brackets in
   * "(Y)" are plain characters. Matching is case-sensitive, which is why upper- and lower-case
   * forms are added separately.
   */
  private static void putPattern(Map<Pattern, Integer> map, String smile, int resource) {
    map.put(Pattern.compile(Pattern.quote(smile)), resource);
  }

  /**
   * Returns a Spannable over text with image spans on the emoticons found. Any ImageSpan the
   * factory's Spannable already carries takes part in the overlap check.
   */
  public static Spannable replaceSmileys(Context context, CharSequence text) {
    // Null gives an empty, editable result instead of an exception.
    if (text == null) {
      return new SpannableStringBuilder("");
    }
    Spannable spannable = spannableFactory.newSpannable(text);
    // HashMap order is not defined, yet nested matches settle the same way. On ":))", if ":)" runs
    // first, its image at 0 to 2 lies inside the later ":))" match and is swapped for one at 0 to
    // 3; if ":))" runs first, ":)" finds that wider image and is skipped. Partial overlaps do
    // depend on order: in "o.O.o", "o.O" at 0 to 3 and "O.o" at 2 to 5 cross, and whichever runs
    // second is skipped.
    for (Map.Entry<Pattern, Integer> entry : patternIcons.entrySet()) {
      Matcher matcher = entry.getKey().matcher(spannable);
      // find resumes after the previous match, so one pattern never matches overlapping text: on
      // ":)))", ":))" matches 0 to 3 only.
      while (matcher.find()) {
        boolean set = true;
        // An image lying wholly inside the match is dropped so the new one can replace it. An
        // image reaching past either end means this text already belongs to another emoticon, so
        // the match is skipped.
        for (ImageSpan span : spannable.getSpans(matcher.start(), matcher.end(), ImageSpan.class)) {
          if (spannable.getSpanStart(span) >= matcher.start() && spannable.getSpanEnd(span) <= matcher.end()) {
            spannable.removeSpan(span);
          } else {
            set = false;
            break;
          }
        }
        if (set) {
          // Exclusive at both ends, so text typed at either edge stays outside the image.
          spannable.setSpan(new ImageSpan(context, entry.getValue()), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
      }
    }
    return spannable;
  }

  static {
    // Each addSmiley appends, and the following put reads back index id-1, so this order must
    // match the ids: id 5 reads smileys.get(4).
    SmileyListHelper.addSmiley("Smile", ":) ", R.drawable.smile_2x, 1, smileys);
    smileysById.put(Integer.valueOf(1), smileys.get(0));
    SmileyListHelper.addSmiley("Angry", ":@ ", R.drawable.angry_2x, 2, smileys);
    smileysById.put(Integer.valueOf(2), smileys.get(1));
    SmileyListHelper.addSmiley("Frown", ":( ", R.drawable.frown_2x, 3, smileys);
    smileysById.put(Integer.valueOf(3), smileys.get(2));
    SmileyListHelper.addSmiley("Gasp", ":O ", R.drawable.gasp_2x, 4, smileys);
    smileysById.put(Integer.valueOf(4), smileys.get(3));
    SmileyListHelper.addSmiley("Grin", ":D ", R.drawable.grin1_2x, 5, smileys);
    smileysById.put(Integer.valueOf(5), smileys.get(4));
    SmileyListHelper.addSmiley("Lough", ":)) ", R.drawable.lough_2x, 6, smileys);
    smileysById.put(Integer.valueOf(6), smileys.get(5));
    SmileyListHelper.addSmiley("Tongue", ":P ", R.drawable.tongue_2x, 7, smileys);
    smileysById.put(Integer.valueOf(7), smileys.get(6));
    SmileyListHelper.addSmiley("Wink", ";) ", R.drawable.wink1_2x, 8, smileys);
    smileysById.put(Integer.valueOf(8), smileys.get(7));
    SmileyListHelper.addSmiley("Curly Lips", ":3 ", R.drawable.curly_lips_2x, 9, smileys);
    smileysById.put(Integer.valueOf(9), smileys.get(8));
    SmileyListHelper.addSmiley("Kiss", ":* ", R.drawable.kiss_2x, 10, smileys);
    smileysById.put(Integer.valueOf(10), smileys.get(9));
    SmileyListHelper.addSmiley("Sleepy", ":Z ", R.drawable.sleepy_2x, 11, smileys);
    smileysById.put(Integer.valueOf(11), smileys.get(10));
    SmileyListHelper.addSmiley("Glasses", "8) ", R.drawable.glasses_2x, 12, smileys);
    smileysById.put(Integer.valueOf(12), smileys.get(11));
    SmileyListHelper.addSmiley("Sunglasses", "B| ", R.drawable.sunglasses_2x, 13, smileys);
    smileysById.put(Integer.valueOf(13), smileys.get(12));
    SmileyListHelper.addSmiley("Upset", ">:O ", R.drawable.upset1_2x, 14, smileys);
    smileysById.put(Integer.valueOf(14), smileys.get(13));
    SmileyListHelper.addSmiley("Confused", "o.O ", R.drawable.confused_2x, 15, smileys);
    smileysById.put(Integer.valueOf(15), smileys.get(14));
    SmileyListHelper.addSmiley("Angel", "O:) ", R.drawable.angel_2x, 16, smileys);
    smileysById.put(Integer.valueOf(16), smileys.get(15));
    SmileyListHelper.addSmiley("Devil", "3:) ", R.drawable.devil_2x, 17, smileys);
    smileysById.put(Integer.valueOf(17), smileys.get(16));
    // In Java source this text is colon, backslash, space.
    SmileyListHelper.addSmiley("Unsure", ":\\ ", R.drawable.unsure1_2x, 18, smileys);
    smileysById.put(Integer.valueOf(18), smileys.get(17));
    SmileyListHelper.addSmiley("Cry", ":'( ", R.drawable.cry_2x, 19, smileys);
    smileysById.put(Integer.valueOf(19), smileys.get(18));
    SmileyListHelper.addSmiley("Heart", "<3 ", R.drawable.heart_2x, 20, smileys);
    smileysById.put(Integer.valueOf(20), smileys.get(19));
    // The escaped quote makes this text less-than, bracket, double quote, bracket, space.
    SmileyListHelper.addSmiley("Penguine", "<(\") ", R.drawable.penguin_2x, 21, smileys);
    smileysById.put(Integer.valueOf(21), smileys.get(20));
    SmileyListHelper.addSmiley("Poop", ":poop: ", R.drawable.poop1_2x, 22, smileys);
    smileysById.put(Integer.valueOf(22), smileys.get(21));
    SmileyListHelper.addSmiley("Worried", ">:( ", R.drawable.worried_2x, 23, smileys);
    smileysById.put(Integer.valueOf(23), smileys.get(22));
    SmileyListHelper.addSmiley("Embarrassed", ":$ ", R.drawable.emabarassed_2x, 24, smileys);
    smileysById.put(Integer.valueOf(24), smileys.get(23));
    SmileyListHelper.addSmiley("0", ":0 ", R.drawable.zero_2x, 25, smileys);
    smileysById.put(Integer.valueOf(25), smileys.get(24));
    SmileyListHelper.addSmiley("3", "::3 ", R.drawable.three, 26, smileys);
    smileysById.put(Integer.valueOf(26), smileys.get(25));
    SmileyListHelper.addSmiley("4", ":4 ", R.drawable.four_2x, 27, smileys);
    smileysById.put(Integer.valueOf(27), smileys.get(26));
    SmileyListHelper.addSmiley("Wave", ":-h ", R.drawable.wave_2x, 28, smileys);
    smileysById.put(Integer.valueOf(28), smileys.get(27));
    SmileyListHelper.addSmiley("6", ":6 ", R.drawable.six_2x, 29, smileys);
    smileysById.put(Integer.valueOf(29), smileys.get(28));
    SmileyListHelper.addSmiley("8", ":8 ", R.drawable.eight_2x, 30, smileys);
    smileysById.put(Integer.valueOf(30), smileys.get(29));
    SmileyListHelper.addSmiley("9", ":9 ", R.drawable.nine_2x, 31, smileys);
    smileysById.put(Integer.valueOf(31), smileys.get(30));
    SmileyListHelper.addSmiley("12", ":12 ", R.drawable.twelve_2x, 32, smileys);
    smileysById.put(Integer.valueOf(32), smileys.get(31));
    SmileyListHelper.addSmiley("Thinking", ":-? ", R.drawable.thinking_2x, 33, smileys);
    smileysById.put(Integer.valueOf(33), smileys.get(32));
    SmileyListHelper.addSmiley("Thumbs Up", "(Y) ", R.drawable.thumbs_up_2x, 34, smileys);
    smileysById.put(Integer.valueOf(34), smileys.get(33));
    SmileyListHelper.addSmiley("54", ":54 ", R.drawable.fiftyfour_2x, 35, smileys);
    smileysById.put(Integer.valueOf(35), smileys.get(34));
    SmileyListHelper.addSmiley("56", ":56 ", R.drawable.fiftysix_2x, 36, smileys);
    smileysById.put(Integer.valueOf(36), smileys.get(35));
    SmileyListHelper.addSmiley("60", ":60 ", R.drawable.sixty_2x, 37, smileys);
    smileysById.put(Integer.valueOf(37), smileys.get(36));
    SmileyListHelper.addSmiley("67", ":67 ", R.drawable.sixtyseven_2x, 38, smileys);
    smileysById.put(Integer.valueOf(38), smileys.get(37));
    SmileyListHelper.addSmiley("72", ":72 ", R.drawable.seventytwo_2x, 39, smileys);
    smileysById.put(Integer.valueOf(39), smileys.get(38));
    SmileyListHelper.addSmiley("Broken Heart", "=(( ", R.drawable.broken_heart_2x, 40, smileys);
    smileysById.put(Integer.valueOf(40), smileys.get(39));
    SmileyListHelper.addSmiley("88", ":88 ", R.drawable.eightyeight_2x, 41, smileys);
    smileysById.put(Integer.valueOf(41), smileys.get(40));

    // The patterns are independent of the catalog: they carry more aliases per image, mostly omit
    // the trailing space and mostly point at differently named drawables. An inserted ":) " is
    // drawn by the ":)" pattern at 0 to 2, and its space stays plain text.
    putPattern(patternIcons, ":-)", R.drawable.smile);
    putPattern(patternIcons, "=)", R.drawable.smile);
    putPattern(patternIcons, ":)", R.drawable.smile);
    putPattern(patternIcons, ":]", R.drawable.smile);
    putPattern(patternIcons, ":@", R.drawable.angry);
    putPattern(patternIcons, ":-(", R.drawable.frown);
    putPattern(patternIcons, ":(", R.drawable.frown);
    putPattern(patternIcons, ":[", R.drawable.frown);
    putPattern(patternIcons, "=(", R.drawable.frown);
    putPattern(patternIcons, ":-O", R.drawable.gasp);
    putPattern(patternIcons, ":O", R.drawable.gasp);
    putPattern(patternIcons, ":-o", R.drawable.gasp);
    // With its trailing space, a lower-case ":o" becomes an image only when a space follows, and
    // the space is covered too; ":p " works the same way.
    putPattern(patternIcons, ":o ", R.drawable.gasp);
    putPattern(patternIcons, ":-D", R.drawable.grin1);
    putPattern(patternIcons, ":D", R.drawable.grin1);
    putPattern(patternIcons, "=D", R.drawable.grin1);
    putPattern(patternIcons, ":))", R.drawable.lough);
    putPattern(patternIcons, ":-))", R.drawable.lough);
    putPattern(patternIcons, ":-P", R.drawable.tongue);
    putPattern(patternIcons, ":P", R.drawable.tongue);
    putPattern(patternIcons, ":-p", R.drawable.tongue);
    putPattern(patternIcons, ":p ", R.drawable.tongue);
    putPattern(patternIcons, "=P", R.drawable.tongue);
    putPattern(patternIcons, ";-)", R.drawable.wink1);
    putPattern(patternIcons, ";)", R.drawable.wink1);
    putPattern(patternIcons, ":3", R.drawable.curly_lips);
    putPattern(patternIcons, ":-*", R.drawable.kiss);
    putPattern(patternIcons, ":*", R.drawable.kiss);
    putPattern(patternIcons, ":Z", R.drawable.sleepy);
    putPattern(patternIcons, ":z", R.drawable.sleepy);
    putPattern(patternIcons, "8-)", R.drawable.glasses);
    putPattern(patternIcons, "8)", R.drawable.glasses);
    putPattern(patternIcons, "B-)", R.drawable.glasses);
    putPattern(patternIcons, "B)", R.drawable.glasses);
    putPattern(patternIcons, "8-|", R.drawable.sunglasses);
    putPattern(patternIcons, "8|", R.drawable.sunglasses);
    putPattern(patternIcons, "B-|", R.drawable.sunglasses);
    putPattern(patternIcons, "B|", R.drawable.sunglasses);
    // ":O" sits inside ">:O" at 1 to 3, so by the nesting rule the text ">:O" ends with one upset
    // image at 0 to 3, whichever pattern runs first.
    putPattern(patternIcons, ">:O", R.drawable.upset1);
    putPattern(patternIcons, ">:-O", R.drawable.upset1);
    putPattern(patternIcons, ">:o", R.drawable.upset1);
    putPattern(patternIcons, ">:-o", R.drawable.upset1);
    putPattern(patternIcons, "o.O", R.drawable.confused);
    putPattern(patternIcons, "O.o", R.drawable.confused);
    putPattern(patternIcons, ":?", R.drawable.confused);
    putPattern(patternIcons, "O:)", R.drawable.angel);
    putPattern(patternIcons, "O:-)", R.drawable.angel);
    putPattern(patternIcons, "o:-)", R.drawable.angel);
    putPattern(patternIcons, "o:-)", R.drawable.angel);
    putPattern(patternIcons, "3:)", R.drawable.devil);
    putPattern(patternIcons, "3:-)", R.drawable.devil);
    putPattern(patternIcons, ":X", R.drawable.devil);
    putPattern(patternIcons, ":x", R.drawable.devil);
    putPattern(patternIcons, ":-/", R.drawable.unsure1);
    putPattern(patternIcons, ":\\", R.drawable.unsure1);
    putPattern(patternIcons, ":-\\", R.drawable.unsure1);
    putPattern(patternIcons, ":'(", R.drawable.cry);
    putPattern(patternIcons, "<3", R.drawable.heart);
    putPattern(patternIcons, "<(\")", R.drawable.penguin);
    putPattern(patternIcons, "<(\u201c)", R.drawable.penguin);
    putPattern(patternIcons, "<(\u201a\u00c4\u00fa)", R.drawable.penguin);
    putPattern(patternIcons, ">:(", R.drawable.worried);
    putPattern(patternIcons, ">:-(", R.drawable.worried);
    putPattern(patternIcons, ":poop:", R.drawable.poop1);
    putPattern(patternIcons, ":oops:", R.drawable.emabarassed);
    putPattern(patternIcons, ":$", R.drawable.emabarassed);
    putPattern(patternIcons, ":$", R.drawable.emabarassed);
    putPattern(patternIcons, ":0", R.drawable.zero);
    // "::3" holds ":3" at 1 to 3, and the same nesting rule leaves one image over all of "::3".
    putPattern(patternIcons, "::3", R.drawable.three);
    putPattern(patternIcons, ":4", R.drawable.four);
    putPattern(patternIcons, ":-h", R.drawable.wave);
    putPattern(patternIcons, ":6", R.drawable.six);
    putPattern(patternIcons, ":8", R.drawable.eight);
    putPattern(patternIcons, ":9", R.drawable.nine);
    putPattern(patternIcons, ":12", R.drawable.twelve);
    putPattern(patternIcons, ":-?", R.drawable.thinking);
    putPattern(patternIcons, "(Y)", R.drawable.thumbs_up);
    putPattern(patternIcons, "(y)", R.drawable.thumbs_up);
    putPattern(patternIcons, ":54", R.drawable.fiftyfour);
    putPattern(patternIcons, ":56", R.drawable.fiftysix);
    putPattern(patternIcons, ":60", R.drawable.sixty);
    putPattern(patternIcons, ":67", R.drawable.sixtyseven);
    putPattern(patternIcons, ":72", R.drawable.seventytwo);
    putPattern(patternIcons, "=((", R.drawable.broken_heart);
    putPattern(patternIcons, ":88", R.drawable.eightyeight);

    // Created after both tables as the last step of class setup; nothing earlier in the block
    // needs it.
    spannableFactory = Spannable.Factory.getInstance();
  }
}
