/*
 * Runnable that fills the call screen's callee picture for its number, using the contact's photo
 * URI when one is found and passing a person drawable to ImageUtil as well.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.net.Uri;

import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import cache.ContactCache;

public final class ContactImageLoader implements Runnable {

    public final CallFrameGUIActivity activity;

    public ContactImageLoader(CallFrameGUIActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        CallFrameGUIActivity activity = this.activity;
        // Reads activity.number when run rather than when built, so the picture follows the number
        // the screen holds at that moment.
        Uri uri = ContactLookup.lookupPhotoUri(activity, activity.number);
        String imageUri;
        if (uri != null) {
            imageUri = uri.toString();
        } else {
            imageUri = null;
        }

        // fall back to the cached image for this number when the contact has no photo
        ImageUtil.loadImage(activity, imageUri == null ? ContactCache.ContactImageCache.get(activity.number) : imageUri,
                activity.calleePictureInDtmf, R.drawable.person);
    }
}
