/*
 * Holds five public int arrays of fixed values. Because final fixes only the array references, any
 * code can still change their elements.
 */
package app.res.attrs;

public final class StyleableIds {
   public static final int[] attrsGroupA = new int[]{16843173, 16843551, 16844359, 2130968621, 2130969173};
   public static final int[] attrsGroupB = new int[]{2130969074, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080};
   public static final int[] attrsGroupC = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969072, 2130969081, 2130969082, 2130969083, 2130969708};
   public static final int[] attrsGroupD = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
   /**
    * The first value of this array also opens attrsGroupA.
    */
   public static final int[] attrsGroupE = new int[]{16843173, 16844052};
}
