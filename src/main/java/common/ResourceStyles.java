package common;

import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

/** The styleable attribute sets that the custom views read. */
public final class ResourceStyles {

    /** leftText at index 0, rightText at index 1. */
    public static final int[] twoTextButton = R.styleable.TwoTextButton;

    private ResourceStyles() {
    }
}
