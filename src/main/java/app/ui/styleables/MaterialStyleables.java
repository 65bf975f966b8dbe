/*
 * Holds fixed int arrays that each list the styling attributes of one component, plus two
 * null-tolerant checks on CharSequence values. The arrays are independent constants with no shared
 * state and no required call order. Each entry is either a numeric literal or a named constant
 * read from one of two R classes, and where literals appear they come before the named entries.
 * When such an array is passed to Android's obtainStyledAttributes, the returned TypedArray is
 * indexed by position in that array, so inserting, removing or reordering an entry shifts every
 * later index. The two helpers differ only in how they treat whitespace-only input.
 */
package app.ui.styleables;

import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

// Styleable attribute arrays for the Material components, plus small CharSequence helpers.
public final class MaterialStyleables {

  /**
   * Returns true for null, for a zero-length sequence, and for a sequence whose every char
   * satisfies Character.isWhitespace. The first non-whitespace char ends the scan with false. For
   * example, "  \t" is blank, while " a " returns false as soon as index 1 is read.
   */
  public static boolean isBlank(CharSequence str) {
    int strLen;
    // strLen is assigned inside the condition, so length() is read once and only after the null
    // test has passed. The short-circuit || keeps a null from ever reaching length().
    if (str == null || (strLen = str.length()) == 0) {
      return true;
    }
    for (int i = 0; i < strLen; i++) {
      // Each char is tested on its own through charAt, so a surrogate pair is checked as two
      // separate units. Character.isWhitespace rejects the non-breaking space U+00A0, so a run of
      // those counts as not blank.
      if (!Character.isWhitespace(str.charAt(i))) {
        return false;
      }
    }
    // Reached only when the loop found no non-whitespace char, which for non-empty input means
    // every char was whitespace.
    return true;
  }

  /**
   * Unlike isBlank, a run of spaces is not empty here: " " has length 1 and returns false, while
   * null and "" both return true.
   */
  public static boolean isEmpty(CharSequence cs) {
    return cs == null || cs.length() == 0;
  }
  /**
   * Eight entries: three literals at positions 0 to 2, then elevation at 3 through
   * statusBarForeground at 7. The named entries mix the imported R class with the fully qualified
   * one.
   */
  public static final int[] APP_BAR_LAYOUT = {16842964, 16843919, 16844096, com.karumi.dexter.R.attr.elevation, com.karumi.dexter.R.attr.expanded, com.karumi.dexter.R.attr.liftOnScroll, R.attr.liftOnScrollTargetViewId, R.attr.statusBarForeground};
  /**
   * Three layout_ entries kept apart from APP_BAR_LAYOUT, so their positions restart at 0:
   * layout_scrollEffect is 0 and layout_scrollInterpolator is 2.
   */
  public static final int[] APP_BAR_LAYOUT_LAYOUT = {R.attr.layout_scrollEffect, com.karumi.dexter.R.attr.layout_scrollFlags, com.karumi.dexter.R.attr.layout_scrollInterpolator};
  /**
   * Twelve named entries and no literals, so positions follow the listing directly:
   * backgroundColor is 0, number is 9 and verticalOffsetWithText is 11.
   */
  public static final int[] BADGE_DRAWABLE = {R.attr.backgroundColor, R.attr.badgeGravity, R.attr.badgeRadius, R.attr.badgeTextColor, R.attr.badgeWidePadding, R.attr.badgeWithTextRadius, R.attr.horizontalOffset, R.attr.horizontalOffsetWithText, R.attr.maxCharacterCount, R.attr.number, R.attr.verticalOffset, R.attr.verticalOffsetWithText};
  /**
   * One literal at 0 followed by eight named entries, giving nine positions with trackThickness
   * last at 8.
   */
  public static final int[] BASE_PROGRESS_INDICATOR = {16843065, R.attr.hideAnimationBehavior, R.attr.indicatorColor, R.attr.minHideDelay, R.attr.showAnimationBehavior, R.attr.showDelay, R.attr.trackColor, R.attr.trackCornerRadius, R.attr.trackThickness};
  public static final int[] BOTTOM_APP_BAR = {com.karumi.dexter.R.attr.backgroundTint, com.karumi.dexter.R.attr.elevation, com.karumi.dexter.R.attr.fabAlignmentMode, R.attr.fabAnimationMode, com.karumi.dexter.R.attr.fabCradleMargin, com.karumi.dexter.R.attr.fabCradleRoundedCornerRadius, com.karumi.dexter.R.attr.fabCradleVerticalOffset, com.karumi.dexter.R.attr.hideOnScroll, R.attr.navigationIconTint, R.attr.paddingBottomSystemWindowInsets, R.attr.paddingLeftSystemWindowInsets, R.attr.paddingRightSystemWindowInsets};
  /**
   * Two entries only; itemHorizontalTranslationEnabled sits at position 1 behind a single literal.
   */
  public static final int[] BOTTOM_NAVIGATION = {16843072, com.karumi.dexter.R.attr.itemHorizontalTranslationEnabled};
  /**
   * Three literals at 0 to 2 push backgroundTint to 3. The seven window-insets margin and padding
   * names here also make up SYSTEM_WINDOW_INSETS, but at other positions:
   * marginLeftSystemWindowInsets is 13 here and 0 there.
   */
  public static final int[] BOTTOM_SHEET_BEHAVIOR = {16843039, 16843040, 16843840, com.karumi.dexter.R.attr.backgroundTint, R.attr.behavior_draggable, R.attr.behavior_expandedOffset, com.karumi.dexter.R.attr.behavior_fitToContents, R.attr.behavior_halfExpandedRatio, com.karumi.dexter.R.attr.behavior_hideable, com.karumi.dexter.R.attr.behavior_peekHeight, R.attr.behavior_saveFlags, com.karumi.dexter.R.attr.behavior_skipCollapsed, R.attr.gestureInsetBottomIgnored, R.attr.marginLeftSystemWindowInsets, R.attr.marginRightSystemWindowInsets, R.attr.marginTopSystemWindowInsets, R.attr.paddingBottomSystemWindowInsets, R.attr.paddingLeftSystemWindowInsets, R.attr.paddingRightSystemWindowInsets, R.attr.paddingTopSystemWindowInsets, R.attr.shapeAppearance, R.attr.shapeAppearanceOverlay};
  /**
   * Two literals, then eleven card and content-padding names, thirteen entries in all, with
   * cardBackgroundColor at 2.
   */
  public static final int[] CARD_VIEW = {16843071, 16843072, com.karumi.dexter.R.attr.cardBackgroundColor, com.karumi.dexter.R.attr.cardCornerRadius, com.karumi.dexter.R.attr.cardElevation, com.karumi.dexter.R.attr.cardMaxElevation, com.karumi.dexter.R.attr.cardPreventCornerOverlap, com.karumi.dexter.R.attr.cardUseCompatPadding, com.karumi.dexter.R.attr.contentPadding, com.karumi.dexter.R.attr.contentPaddingBottom, com.karumi.dexter.R.attr.contentPaddingLeft, com.karumi.dexter.R.attr.contentPaddingRight, com.karumi.dexter.R.attr.contentPaddingTop};
  /**
   * Seven literals at 0 to 6 come first, so checkedIcon is 7, the shapeAppearance pair is 37 and
   * 38, and the last of the 42 entries, textStartPadding, is 41.
   */
  public static final int[] CHIP = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, com.karumi.dexter.R.attr.checkedIcon, com.karumi.dexter.R.attr.checkedIconEnabled, R.attr.checkedIconTint, com.karumi.dexter.R.attr.checkedIconVisible, com.karumi.dexter.R.attr.chipBackgroundColor, com.karumi.dexter.R.attr.chipCornerRadius, com.karumi.dexter.R.attr.chipEndPadding, com.karumi.dexter.R.attr.chipIcon, com.karumi.dexter.R.attr.chipIconEnabled, com.karumi.dexter.R.attr.chipIconSize, com.karumi.dexter.R.attr.chipIconTint, com.karumi.dexter.R.attr.chipIconVisible, com.karumi.dexter.R.attr.chipMinHeight, R.attr.chipMinTouchTargetSize, com.karumi.dexter.R.attr.chipStartPadding, com.karumi.dexter.R.attr.chipStrokeColor, com.karumi.dexter.R.attr.chipStrokeWidth, R.attr.chipSurfaceColor, com.karumi.dexter.R.attr.closeIcon, com.karumi.dexter.R.attr.closeIconEnabled, com.karumi.dexter.R.attr.closeIconEndPadding, com.karumi.dexter.R.attr.closeIconSize, com.karumi.dexter.R.attr.closeIconStartPadding, com.karumi.dexter.R.attr.closeIconTint, com.karumi.dexter.R.attr.closeIconVisible, R.attr.ensureMinTouchTargetSize, com.karumi.dexter.R.attr.hideMotionSpec, com.karumi.dexter.R.attr.iconEndPadding, com.karumi.dexter.R.attr.iconStartPadding, com.karumi.dexter.R.attr.rippleColor, R.attr.shapeAppearance, R.attr.shapeAppearanceOverlay, com.karumi.dexter.R.attr.showMotionSpec, com.karumi.dexter.R.attr.textEndPadding, com.karumi.dexter.R.attr.textStartPadding};
  /**
   * Seven named entries and no literals. selectionRequired at 4 comes from the imported R class,
   * while its neighbours come from the other class.
   */
  public static final int[] CHIP_GROUP = {com.karumi.dexter.R.attr.checkedChip, com.karumi.dexter.R.attr.chipSpacing, com.karumi.dexter.R.attr.chipSpacingHorizontal, com.karumi.dexter.R.attr.chipSpacingVertical, R.attr.selectionRequired, com.karumi.dexter.R.attr.singleLine, com.karumi.dexter.R.attr.singleSelection};
  public static final int[] CIRCULAR_PROGRESS_INDICATOR = {R.attr.indicatorDirectionCircular, R.attr.indicatorInset, R.attr.indicatorSize};
  public static final int[] CLOCK_FACE = {R.attr.clockFaceBackgroundColor, R.attr.clockNumberTextColor};
  /**
   * materialCircleRadius at position 1 here is the same constant that MATERIAL_CIRCLE holds alone
   * at position 0.
   */
  public static final int[] CLOCK_HAND = {R.attr.clockHandColor, R.attr.materialCircleRadius, R.attr.selectorSize};
  /**
   * Twenty-three named entries. expandedTitleMargin at 5 is followed by its Bottom, End, Start and
   * Top variants at 6 to 9, and toolbarId closes the array at 22.
   */
  public static final int[] COLLAPSING_TOOLBAR = {com.karumi.dexter.R.attr.collapsedTitleGravity, com.karumi.dexter.R.attr.collapsedTitleTextAppearance, R.attr.collapsedTitleTextColor, com.karumi.dexter.R.attr.contentScrim, com.karumi.dexter.R.attr.expandedTitleGravity, com.karumi.dexter.R.attr.expandedTitleMargin, com.karumi.dexter.R.attr.expandedTitleMarginBottom, com.karumi.dexter.R.attr.expandedTitleMarginEnd, com.karumi.dexter.R.attr.expandedTitleMarginStart, com.karumi.dexter.R.attr.expandedTitleMarginTop, com.karumi.dexter.R.attr.expandedTitleTextAppearance, R.attr.expandedTitleTextColor, R.attr.extraMultilineHeightEnabled, R.attr.forceApplySystemWindowInsetTop, R.attr.maxLines, com.karumi.dexter.R.attr.scrimAnimationDuration, com.karumi.dexter.R.attr.scrimVisibleHeightTrigger, com.karumi.dexter.R.attr.statusBarScrim, com.karumi.dexter.R.attr.title, R.attr.titleCollapseMode, com.karumi.dexter.R.attr.titleEnabled, R.attr.titlePositionInterpolator, com.karumi.dexter.R.attr.toolbarId};
  /**
   * Two layout_collapse entries: the mode at 0 and the parallax multiplier at 1.
   */
  public static final int[] COLLAPSING_TOOLBAR_LAYOUT = {com.karumi.dexter.R.attr.layout_collapseMode, com.karumi.dexter.R.attr.layout_collapseParallaxMultiplier};
  public static final int[] EXTENDED_FLOATING_ACTION_BUTTON = {R.attr.collapsedSize, com.karumi.dexter.R.attr.elevation, R.attr.extendMotionSpec, com.karumi.dexter.R.attr.hideMotionSpec, com.karumi.dexter.R.attr.showMotionSpec, R.attr.shrinkMotionSpec};
  /**
   * behavior_autoHide sits at 0 both here and in FAB_BEHAVIOR_AUTO_HIDE, so index 0 reads the same
   * attribute from either array. behavior_autoShrink at 1 exists only here.
   */
  public static final int[] FAB_BEHAVIOR = {com.karumi.dexter.R.attr.behavior_autoHide, R.attr.behavior_autoShrink};
  /**
   * One literal at 0, so backgroundTint is 1 and useCompatPadding, the seventeenth entry, is 16.
   */
  public static final int[] FLOATING_ACTION_BUTTON = {16842766, com.karumi.dexter.R.attr.backgroundTint, com.karumi.dexter.R.attr.backgroundTintMode, com.karumi.dexter.R.attr.borderWidth, com.karumi.dexter.R.attr.elevation, R.attr.ensureMinTouchTargetSize, com.karumi.dexter.R.attr.fabCustomSize, com.karumi.dexter.R.attr.fabSize, com.karumi.dexter.R.attr.hideMotionSpec, com.karumi.dexter.R.attr.hoveredFocusedTranslationZ, com.karumi.dexter.R.attr.maxImageSize, com.karumi.dexter.R.attr.pressedTranslationZ, com.karumi.dexter.R.attr.rippleColor, R.attr.shapeAppearance, R.attr.shapeAppearanceOverlay, com.karumi.dexter.R.attr.showMotionSpec, com.karumi.dexter.R.attr.useCompatPadding};
  public static final int[] FAB_BEHAVIOR_AUTO_HIDE = {com.karumi.dexter.R.attr.behavior_autoHide};
  public static final int[] FLOW_LAYOUT = {com.karumi.dexter.R.attr.itemSpacing, com.karumi.dexter.R.attr.lineSpacing};
  public static final int[] FOREGROUND_LINEAR_LAYOUT = {16843017, 16843264, com.karumi.dexter.R.attr.foregroundInsidePadding};

  /**
   * Matches TEXT_APPEARANCE_LINE_HEIGHT except for the literal at position 0; the second literal
   * and lineHeight sit at 1 and 2 in both arrays.
   */
  public static final int[] LINE_HEIGHT_COMPAT = {16842804, 16844159, com.karumi.dexter.R.attr.lineHeight};
  public static final int[] LINEAR_PROGRESS_INDICATOR = {R.attr.indeterminateAnimationType, R.attr.indicatorDirectionLinear};
  public static final int[] MATERIAL_AUTO_COMPLETE_TEXT_VIEW = {16843296, R.attr.simpleItemLayout, R.attr.simpleItems};
  /**
   * Starts with one literal, then four consecutive literals that MATERIAL_CALENDAR_ITEM also
   * lists: at positions 1 to 4 here and 0 to 3 there. backgroundTint therefore lands at 6.
   */
  public static final int[] MATERIAL_BUTTON = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, com.karumi.dexter.R.attr.backgroundTint, com.karumi.dexter.R.attr.backgroundTintMode, com.karumi.dexter.R.attr.cornerRadius, com.karumi.dexter.R.attr.elevation, com.karumi.dexter.R.attr.icon, com.karumi.dexter.R.attr.iconGravity, com.karumi.dexter.R.attr.iconPadding, com.karumi.dexter.R.attr.iconSize, com.karumi.dexter.R.attr.iconTint, com.karumi.dexter.R.attr.iconTintMode, com.karumi.dexter.R.attr.rippleColor, R.attr.shapeAppearance, R.attr.shapeAppearanceOverlay, com.karumi.dexter.R.attr.strokeColor, com.karumi.dexter.R.attr.strokeWidth};
  public static final int[] MATERIAL_BUTTON_TOGGLE_GROUP = {R.attr.checkedButton, R.attr.selectionRequired, com.karumi.dexter.R.attr.singleSelection};
  public static final int[] MATERIAL_CALENDAR = {16843277, R.attr.dayInvalidStyle, R.attr.daySelectedStyle, R.attr.dayStyle, R.attr.dayTodayStyle, R.attr.nestedScrollable, R.attr.rangeFillColor, R.attr.yearSelectedStyle, R.attr.yearStyle, R.attr.yearTodayStyle};
  /**
   * The four shared literals take 0 to 3, so itemFillColor is 4 and itemTextColor closes the array
   * at 9.
   */
  public static final int[] MATERIAL_CALENDAR_ITEM = {16843191, 16843192, 16843193, 16843194, R.attr.itemFillColor, R.attr.itemShapeAppearance, R.attr.itemShapeAppearanceOverlay, R.attr.itemStrokeColor, R.attr.itemStrokeWidth, com.karumi.dexter.R.attr.itemTextColor};
  public static final int[] MATERIAL_CARD = {16843237, R.attr.cardForegroundColor, com.karumi.dexter.R.attr.checkedIcon, R.attr.checkedIconGravity, R.attr.checkedIconMargin, R.attr.checkedIconSize, R.attr.checkedIconTint, com.karumi.dexter.R.attr.rippleColor, R.attr.shapeAppearance, R.attr.shapeAppearanceOverlay, R.attr.state_dragged, com.karumi.dexter.R.attr.strokeColor, com.karumi.dexter.R.attr.strokeWidth};
  /**
   * useMaterialThemeColors is at 2 here, at 1 in MATERIAL_RADIO_BUTTON and at 0 in
   * MATERIAL_THEME_COLORS. The same attribute therefore needs a different index depending on which
   * array was used.
   */
  public static final int[] MATERIAL_CHECKBOX = {com.karumi.dexter.R.attr.buttonTint, R.attr.centerIfNoTextEnabled, R.attr.useMaterialThemeColors};
  /**
   * Single-entry array, so its only valid index is 0.
   */
  public static final int[] MATERIAL_CIRCLE = {R.attr.materialCircleRadius};
  public static final int[] MATERIAL_DIVIDER = {R.attr.dividerColor, R.attr.dividerInsetEnd, R.attr.dividerInsetStart, R.attr.dividerThickness, R.attr.lastItemDecorated};
  public static final int[] MATERIAL_RADIO_BUTTON = {com.karumi.dexter.R.attr.buttonTint, R.attr.useMaterialThemeColors};
  public static final int[] TEXT_APPEARANCE_LINE_HEIGHT = {16843958, 16844159, com.karumi.dexter.R.attr.lineHeight};
  /**
   * Holds only useMaterialThemeColors, at position 0.
   */
  public static final int[] MATERIAL_THEME_COLORS = {R.attr.useMaterialThemeColors};
  public static final int[] MATERIAL_TOOLBAR = {R.attr.logoAdjustViewBounds, R.attr.logoScaleType, R.attr.navigationIconTint, R.attr.subtitleCentered, R.attr.titleCentered};
  /**
   * Three literals at 0 to 2, then marginHorizontal at 3 and shapeAppearance at 4.
   */
  public static final int[] NAVIGATION_BAR_ACTIVE_INDICATOR = {16843093, 16843097, 16843173, R.attr.marginHorizontal, R.attr.shapeAppearance};
  public static final int[] NAVIGATION_BAR_VIEW = {com.karumi.dexter.R.attr.backgroundTint, com.karumi.dexter.R.attr.elevation, R.attr.itemActiveIndicatorStyle, com.karumi.dexter.R.attr.itemBackground, com.karumi.dexter.R.attr.itemIconSize, com.karumi.dexter.R.attr.itemIconTint, R.attr.itemPaddingBottom, R.attr.itemPaddingTop, R.attr.itemRippleColor, com.karumi.dexter.R.attr.itemTextAppearanceActive, com.karumi.dexter.R.attr.itemTextAppearanceInactive, com.karumi.dexter.R.attr.itemTextColor, com.karumi.dexter.R.attr.labelVisibilityMode, com.karumi.dexter.R.attr.menu};
  /**
   * Four literals at 0 to 3 put bottomInsetScrimEnabled at 4. The item shape insets run Bottom,
   * End, Start, Top at 20 to 23, and topInsetScrimEnabled is the last of 35 entries at 34.
   */
  public static final int[] NAVIGATION_VIEW = {16842931, 16842964, 16842973, 16843039, R.attr.bottomInsetScrimEnabled, R.attr.dividerInsetEnd, R.attr.dividerInsetStart, R.attr.drawerLayoutCornerSize, com.karumi.dexter.R.attr.elevation, com.karumi.dexter.R.attr.headerLayout, com.karumi.dexter.R.attr.itemBackground, com.karumi.dexter.R.attr.itemHorizontalPadding, com.karumi.dexter.R.attr.itemIconPadding, com.karumi.dexter.R.attr.itemIconSize, com.karumi.dexter.R.attr.itemIconTint, R.attr.itemMaxLines, R.attr.itemRippleColor, R.attr.itemShapeAppearance, R.attr.itemShapeAppearanceOverlay, R.attr.itemShapeFillColor, R.attr.itemShapeInsetBottom, R.attr.itemShapeInsetEnd, R.attr.itemShapeInsetStart, R.attr.itemShapeInsetTop, com.karumi.dexter.R.attr.itemTextAppearance, com.karumi.dexter.R.attr.itemTextColor, R.attr.itemVerticalPadding, com.karumi.dexter.R.attr.menu, R.attr.shapeAppearance, R.attr.shapeAppearanceOverlay, R.attr.subheaderColor, R.attr.subheaderInsetEnd, R.attr.subheaderInsetStart, R.attr.subheaderTextAppearance, R.attr.topInsetScrimEnabled};
  public static final int[] NAVIGATION_RAIL_VIEW = {com.karumi.dexter.R.attr.headerLayout, R.attr.itemMinHeight, R.attr.menuGravity, R.attr.paddingBottomSystemWindowInsets, R.attr.paddingTopSystemWindowInsets};
  /**
   * Two entries: minSeparation at 0 and values at 1.
   */
  public static final int[] RANGE_SLIDER = {R.attr.minSeparation, R.attr.values};
  public static final int[] SCRIM_INSETS_FRAME_LAYOUT = {com.karumi.dexter.R.attr.insetForeground};
  /**
   * Single-entry array holding behavior_overlapTop at 0.
   */
  public static final int[] BEHAVIOR_OVERLAP_TOP = {com.karumi.dexter.R.attr.behavior_overlapTop};
  /**
   * Ten named entries and no literals. cornerFamily at 0 is followed by four per-corner families
   * at 1 to 4, and cornerSize at 5 by per-corner sizes at 6 to 9.
   */
  public static final int[] SHAPE_ATTRIBUTES = {R.attr.cornerFamily, R.attr.cornerFamilyBottomLeft, R.attr.cornerFamilyBottomRight, R.attr.cornerFamilyTopLeft, R.attr.cornerFamilyTopRight, R.attr.cornerSize, R.attr.cornerSizeBottomLeft, R.attr.cornerSizeBottomRight, R.attr.cornerSizeTopLeft, R.attr.cornerSizeTopRight};
  /**
   * Just the shapeAppearance pair at 0 and 1. The same pair sits at 7 and 8 in
   * SHAPE_CONTENT_PADDING and at 37 and 38 in CHIP.
   */
  public static final int[] SHAPEABLE_IMAGE_VIEW = {R.attr.shapeAppearance, R.attr.shapeAppearanceOverlay};
  /**
   * Eleven entries. The seven content-padding names take 0 to 6, including the Start and End forms
   * from the imported R class, and strokeWidth is last at 10.
   */
  public static final int[] SHAPE_CONTENT_PADDING = {com.karumi.dexter.R.attr.contentPadding, com.karumi.dexter.R.attr.contentPaddingBottom, R.attr.contentPaddingEnd, com.karumi.dexter.R.attr.contentPaddingLeft, com.karumi.dexter.R.attr.contentPaddingRight, R.attr.contentPaddingStart, com.karumi.dexter.R.attr.contentPaddingTop, R.attr.shapeAppearance, R.attr.shapeAppearanceOverlay, com.karumi.dexter.R.attr.strokeColor, com.karumi.dexter.R.attr.strokeWidth};
  /**
   * Five literals at 0 to 4 put haloColor at 5. The thumb, tick and track groups follow, and
   * trackHeight is last at 21.
   */
  public static final int[] SLIDER_TRACK = {16842766, 16842788, 16843078, 16843486, 16843487, R.attr.haloColor, R.attr.haloRadius, R.attr.labelBehavior, R.attr.labelStyle, R.attr.thumbColor, R.attr.thumbElevation, R.attr.thumbRadius, R.attr.thumbStrokeColor, R.attr.thumbStrokeWidth, R.attr.tickColor, R.attr.tickColorActive, R.attr.tickColorInactive, R.attr.tickVisible, R.attr.trackColor, R.attr.trackColorActive, R.attr.trackColorInactive, R.attr.trackHeight};
  /**
   * One literal at 0, then seven named entries ending with maxActionInlineWidth at 7.
   */
  public static final int[] SNACKBAR = {16843039, R.attr.actionTextColorAlpha, R.attr.animationMode, R.attr.backgroundOverlayColorAlpha, com.karumi.dexter.R.attr.backgroundTint, com.karumi.dexter.R.attr.backgroundTintMode, com.karumi.dexter.R.attr.elevation, com.karumi.dexter.R.attr.maxActionInlineWidth};
  /**
   * Seven entries: three margin names at 0 to 2, then four padding names at 3 to 6.
   */
  public static final int[] SYSTEM_WINDOW_INSETS = {R.attr.marginLeftSystemWindowInsets, R.attr.marginRightSystemWindowInsets, R.attr.marginTopSystemWindowInsets, R.attr.paddingBottomSystemWindowInsets, R.attr.paddingLeftSystemWindowInsets, R.attr.paddingRightSystemWindowInsets, R.attr.paddingTopSystemWindowInsets};
  /**
   * Contains only three numeric literals and no named constants.
   */
  public static final int[] TAB_ITEM = {16842754, 16842994, 16843087};
  /**
   * Twenty-six named entries and no literals. tabIndicatorAnimationMode at 7 is the only one taken
   * from the imported R class, and tabUnboundedRipple is last at 25.
   */
  public static final int[] TAB_LAYOUT = {com.karumi.dexter.R.attr.tabBackground, com.karumi.dexter.R.attr.tabContentStart, com.karumi.dexter.R.attr.tabGravity, com.karumi.dexter.R.attr.tabIconTint, com.karumi.dexter.R.attr.tabIconTintMode, com.karumi.dexter.R.attr.tabIndicator, com.karumi.dexter.R.attr.tabIndicatorAnimationDuration, R.attr.tabIndicatorAnimationMode, com.karumi.dexter.R.attr.tabIndicatorColor, com.karumi.dexter.R.attr.tabIndicatorFullWidth, com.karumi.dexter.R.attr.tabIndicatorGravity, com.karumi.dexter.R.attr.tabIndicatorHeight, com.karumi.dexter.R.attr.tabInlineLabel, com.karumi.dexter.R.attr.tabMaxWidth, com.karumi.dexter.R.attr.tabMinWidth, com.karumi.dexter.R.attr.tabMode, com.karumi.dexter.R.attr.tabPadding, com.karumi.dexter.R.attr.tabPaddingBottom, com.karumi.dexter.R.attr.tabPaddingEnd, com.karumi.dexter.R.attr.tabPaddingStart, com.karumi.dexter.R.attr.tabPaddingTop, com.karumi.dexter.R.attr.tabRippleColor, com.karumi.dexter.R.attr.tabSelectedTextColor, com.karumi.dexter.R.attr.tabTextAppearance, com.karumi.dexter.R.attr.tabTextColor, com.karumi.dexter.R.attr.tabUnboundedRipple};
  /**
   * Twelve literals fill 0 to 11, then fontFamily, fontVariationSettings, textAllCaps and
   * textLocale occupy 12 to 15.
   */
  public static final int[] TEXT_APPEARANCE = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, com.karumi.dexter.R.attr.fontFamily, com.karumi.dexter.R.attr.fontVariationSettings, com.karumi.dexter.R.attr.textAllCaps, com.karumi.dexter.R.attr.textLocale};
  /**
   * Seven literals at 0 to 6 put boxBackgroundColor at 7. The shapeAppearance pair is at 57 and
   * 58, and suffixTextColor is last at 66.
   */
  public static final int[] TEXT_INPUT_LAYOUT = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, com.karumi.dexter.R.attr.boxBackgroundColor, com.karumi.dexter.R.attr.boxBackgroundMode, com.karumi.dexter.R.attr.boxCollapsedPaddingTop, com.karumi.dexter.R.attr.boxCornerRadiusBottomEnd, com.karumi.dexter.R.attr.boxCornerRadiusBottomStart, com.karumi.dexter.R.attr.boxCornerRadiusTopEnd, com.karumi.dexter.R.attr.boxCornerRadiusTopStart, com.karumi.dexter.R.attr.boxStrokeColor, R.attr.boxStrokeErrorColor, com.karumi.dexter.R.attr.boxStrokeWidth, R.attr.boxStrokeWidthFocused, com.karumi.dexter.R.attr.counterEnabled, com.karumi.dexter.R.attr.counterMaxLength, com.karumi.dexter.R.attr.counterOverflowTextAppearance, R.attr.counterOverflowTextColor, com.karumi.dexter.R.attr.counterTextAppearance, R.attr.counterTextColor, R.attr.endIconCheckable, R.attr.endIconContentDescription, R.attr.endIconDrawable, R.attr.endIconMode, R.attr.endIconTint, R.attr.endIconTintMode, R.attr.errorContentDescription, com.karumi.dexter.R.attr.errorEnabled, R.attr.errorIconDrawable, R.attr.errorIconTint, R.attr.errorIconTintMode, com.karumi.dexter.R.attr.errorTextAppearance, R.attr.errorTextColor, R.attr.expandedHintEnabled, com.karumi.dexter.R.attr.helperText, com.karumi.dexter.R.attr.helperTextEnabled, com.karumi.dexter.R.attr.helperTextTextAppearance, R.attr.helperTextTextColor, com.karumi.dexter.R.attr.hintAnimationEnabled, com.karumi.dexter.R.attr.hintEnabled, com.karumi.dexter.R.attr.hintTextAppearance, R.attr.hintTextColor, com.karumi.dexter.R.attr.passwordToggleContentDescription, com.karumi.dexter.R.attr.passwordToggleDrawable, com.karumi.dexter.R.attr.passwordToggleEnabled, com.karumi.dexter.R.attr.passwordToggleTint, com.karumi.dexter.R.attr.passwordToggleTintMode, R.attr.placeholderText, R.attr.placeholderTextAppearance, R.attr.placeholderTextColor, R.attr.prefixText, R.attr.prefixTextAppearance, R.attr.prefixTextColor, R.attr.shapeAppearance, R.attr.shapeAppearanceOverlay, R.attr.startIconCheckable, R.attr.startIconContentDescription, R.attr.startIconDrawable, R.attr.startIconTint, R.attr.startIconTintMode, R.attr.suffixText, R.attr.suffixTextAppearance, R.attr.suffixTextColor};
  /**
   * Single-entry array, read at index 0 only.
   */
  public static final int[] TEXT_INPUT_LAYOUT_FOCUSED_RECT = {R.attr.textInputLayoutFocusedRectEnabled};
  /**
   * One literal at 0, followed by the two enforce names at 1 and 2.
   */
  public static final int[] THEME_ENFORCEMENT = {16842804, com.karumi.dexter.R.attr.enforceMaterialTheme, com.karumi.dexter.R.attr.enforceTextAppearance};
  /**
   * Seven literals at 0 to 6, with backgroundTint last at 7.
   */
  public static final int[] TOOLTIP = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, com.karumi.dexter.R.attr.backgroundTint};
}
