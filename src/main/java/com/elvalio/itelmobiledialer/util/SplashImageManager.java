/*
 * Manages the app's customisable icon, background and splash images. saveCustomizationInfo copies
 * server settings from a StunInfo into the "MobileDialer" preferences, and the other methods read
 * them back. downloadFestivalGif fetches a festival GIF into Pictures/Silver through
 * DownloadManager. loadBackground and loadSplash choose between a file in that folder, the
 * festival GIF and a bundled drawable, then load it with Glide. loadIcon fetches an icon from the
 * current StunInfo URL and stores it through setIcon for getIcon to return. Glide cache signatures
 * built from checksums or file modification times make a changed image bypass cached copies.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import java.io.File;

import app.logging.AppLogger;

public class SplashImageManager {
    private SharedPreferences preferences;
    /**
     * Application context, used for the DownloadManager service and for the bundled icon in
     * getIcon.
     */
    Context appContext;

    public void downloadFestivalGif() {
        // The URL is the stored image_url followed by the festival file name resource; the prefix
        // is empty until saveCustomizationInfo has stored a URL.
        String url = preferences.getString("image_url", "") + AppContextHolder.getString(R.string.festival_splash_file_name);

        // Downloads go to Pictures/Silver, which is created if missing; the download is skipped
        // when the folder cannot be created.
        File destination = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Silver");

        boolean success = true;
        if (!destination.exists()) {
            success = destination.mkdirs();
        }
        if (success) {
            Uri uri = Uri.parse(url);
            // The local file takes the last path segment of the URL as its name.
            String filename = uri.getLastPathSegment();
            File imageFile = new File(destination, filename);
            Uri uri_final = Uri.fromFile(imageFile);
            if (imageFile.exists()) {
                // A copy modified less than 60000 ms ago ends the method with no download. An
                // older copy causes every .gif in the folder, not only this one, to be deleted
                // before downloading again; for example, a file modified 90 s ago triggers the
                // deletion.
                long lastDownloadedTime = System.currentTimeMillis() - imageFile.lastModified();
                if (lastDownloadedTime < 60000) {
                    return;
                } else {
                    for (File f : destination.listFiles()) {
                        if (f.getName().endsWith(".gif")) {
                            AppLogger.info(url + " Previous GIF Deleted: " + f.getAbsolutePath());
                            f.delete();
                        }
                    }
                }
            }
            try {
                // DownloadManager works asynchronously, so the log below records enqueuing, not
                // completion. Failures while building or enqueuing the request are only printed.
                DownloadManager.Request request = new DownloadManager.Request(uri);

                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                request.setVisibleInDownloadsUi(false);
                request.setDestinationUri(uri_final);

                DownloadManager dManager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
                dManager.enqueue(request);
                AppLogger.info(url + " GIF Written: " + imageFile.getName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Null until setIcon stores a loaded icon or getIcon falls back to the bundled one.
     */
    private Drawable cachedDrawable = null;
    /**
     * With shouldUpdate true the icon comes from the server URL; with false the bundled
     * R.drawable.icon is loaded. Either way the result reaches setIcon, not a view.
     */
    public void loadIcon(Context context, boolean shouldUpdate) {
        String iconName = context.getString(R.string.icon_file_name);
        String op_code = preferences.getString("op_code", "");


        String url = null;
        if (SIPProvider.getStunInfo().imageDownloadURL != null) {
            url = (SIPProvider.getStunInfo().imageDownloadURL + "S" + op_code);
            if (!url.startsWith("http")) {
                url = "https://" + url;
            }
            url += AppContextHolder.getString(R.string.under_score)+iconName;
        }

        if (shouldUpdate) {
            AppLogger.debug("Loading icon for everyone from url: " + url + " Checksum: " + SIPProvider.getStunInfo().imageChecksum);
            DrawableTypeRequest<String> value = Glide.with(context).load(url);
            value.listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    AppLogger.debug("Failed  %s", e.getMessage());
                    // On failure the bundled icon is loaded through the shouldUpdate-false path so
                    // setIcon still receives an icon. Returning false lets Glide also apply the
                    // error drawable.
                    loadIcon(context, false);
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    AppLogger.debug("Success  %s", model);
                    return false;

                }
            });
            value.diskCacheStrategy(DiskCacheStrategy.RESULT);
            // The "ICON" suffix gives the remote icon its own cache key for a given checksum, and
            // a new checksum makes Glide fetch again instead of reusing the cached result.
            value.signature(new StringSignature(String.valueOf(SIPProvider.getStunInfo().imageChecksum)+"ICON"));
            value.error(R.drawable.icon);
            // The target stores the result through setIcon, so getIcon returns it only after this
            // load completes.
            SimpleTarget<GlideDrawable> simpleTarget = new SimpleTarget<GlideDrawable>() {
                @Override
                public void onResourceReady(GlideDrawable model, GlideAnimation<? super GlideDrawable> transition) {
                    setIcon(model);
                }
            };
            value.into(simpleTarget);
        } else {
            AppLogger.debug("Loading default icon for everyone. Checksum:  %s", SIPProvider.getStunInfo().imageChecksum);

            DrawableTypeRequest<Integer> value = Glide.with(context).load(R.drawable.icon);
            value.diskCacheStrategy(DiskCacheStrategy.RESULT);
            // The bundled icon is keyed by the checksum without the "ICON" suffix.
            value.signature(new StringSignature(String.valueOf(SIPProvider.getStunInfo().imageChecksum)));

            SimpleTarget<GlideDrawable> simpleTarget = new SimpleTarget<GlideDrawable>() {
                @Override
                public void onResourceReady(GlideDrawable model, GlideAnimation<? super GlideDrawable> transition) {
                    setIcon(model);
                }
            };
            value.into(simpleTarget);

        }
    }

    /**
     * The custom file is used only when shouldUpdate and the stored enable_customization flag are
     * both true. Nothing is loaded when imageView is null.
     */
    public void loadBackground(Context context, ImageView imageView, boolean shouldUpdate) {
        long imageChecksum = preferences.getLong("image_checksum", 0);
        boolean enableCustomization = shouldUpdate & preferences.getBoolean("enable_customization", false);

        if (imageView != null) {
            AppLogger.info("enableCustomization: " + enableCustomization + " ImageChecksum: " + imageChecksum);
            DrawableTypeRequest value;
            if (enableCustomization) {
                File destination = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Silver");
                // Silver_BACKGROUND.png in Pictures/Silver is keyed by its modification time, so a
                // replaced file reloads. A missing file has lastModified 0, and the default
                // background shows as the placeholder while loading.
                File imageFile = new File(destination, "Silver_BACKGROUND.png");
                Uri uri_final = Uri.fromFile(imageFile);
                AppLogger.debug("Loading Background from File: " + uri_final + " Checksum: " + imageChecksum);
                value = Glide.with(context).load(uri_final);
                value.placeholder(R.drawable.background_def);
                value.signature(new StringSignature(String.valueOf(imageFile.lastModified())));
                value.diskCacheStrategy(DiskCacheStrategy.RESULT);
                // thumbnail(0.8f) first shows a version at 80% of the target size while the full
                // image loads.
                value.thumbnail(0.8f);
                value.dontAnimate();
            } else {
                AppLogger.debug("Loading default background Checksum: " + imageChecksum);
                value = Glide.with(context).load(R.drawable.background_def);
                value.thumbnail(0.8f);
                value.crossFade();
                value.diskCacheStrategy(DiskCacheStrategy.RESULT);
                // The bundled background is keyed by the stored checksum, so a new checksum saved
                // by saveCustomizationInfo bypasses the cached copy.
                value.signature(new StringSignature(String.valueOf(imageChecksum)));
                value.error(R.drawable.background_def);
            }
            value.into(imageView);
        }
    }

    /**
     * Each value is applied in its own edit. apply updates the in-memory preferences at once, so
     * the load and download methods see the new values immediately.
     */
    public void saveCustomizationInfo(StunInfo stunInfo) {
        AppLogger.info("Download Reset");
        preferences.edit().putBoolean("enable_customization", stunInfo.enableCustomization).apply();
        preferences.edit().putLong("image_checksum", stunInfo.imageChecksum).apply();
        preferences.edit().putString("image_url", stunInfo.imageDownloadURL).apply();
        preferences.edit().putLong("festival_splash_duration", stunInfo.splashDuration).apply();

    }

    /**
     * Cases are checked in order: enableCustomization loads Silver_SPLASH.png; otherwise a nonzero
     * stored festival_splash_duration loads the festival GIF and returns early; otherwise the
     * bundled splash_bg is loaded. The imageChecksum parameter is only logged, and cache
     * signatures use SIPProvider's current checksum.
     */
    public void loadSplash(Context context, ImageView imageView, long imageChecksum, boolean enableCustomization) {
        long festivalSplashDuration = preferences.getLong("festival_splash_duration", 0);
        AppLogger.info("enableCustomization: " + enableCustomization + " ImageChecksum: " + imageChecksum+" festivalSplashDuration: "+festivalSplashDuration);
        DrawableTypeRequest value;
        if (enableCustomization) {
            File destination = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Silver");
            File imageFile = new File(destination, "Silver_SPLASH.png");
            Uri uri_final = Uri.fromFile(imageFile);
            AppLogger.debug("Loading splash from File: " + uri_final + " Checksum: " + SIPProvider.getStunInfo().imageChecksum);
            value = Glide.with(context).load(uri_final);
            value.placeholder(R.drawable.splash_bg);
            value.signature(new StringSignature(String.valueOf(imageFile.lastModified())));
            value.diskCacheStrategy(DiskCacheStrategy.RESULT);
            value.thumbnail(0.8f);
            value.dontAnimate();
        } else {
            if (festivalSplashDuration != 0) {
                String fileName = AppContextHolder.getString(R.string.festival_splash_file_name);
                File destination = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Silver");
                File imageFile = new File(destination, fileName);
                Uri uri_final = Uri.fromFile(imageFile);
                AppLogger.debug("Loading special splash from File: " + uri_final + " Checksum: " + SIPProvider.getStunInfo().imageChecksum);
                // The file name is the same resource downloadFestivalGif appends to its URL.
                // DiskCacheStrategy.SOURCE caches the original GIF data, keyed by the file's
                // modification time.
                Glide.with(context).load(uri_final).asGif().placeholder(R.drawable.background_def).signature(new StringSignature(String.valueOf(imageFile.lastModified()))).diskCacheStrategy(DiskCacheStrategy.SOURCE).thumbnail(0.8f).into(imageView);
                return;
            }

            AppLogger.debug("Loading default splash Checksum: " + SIPProvider.getStunInfo().imageChecksum);
            value = Glide.with(context).load(R.drawable.splash_bg);
            value.thumbnail(0.8f);
            value.crossFade();
            value.diskCacheStrategy(DiskCacheStrategy.RESULT);
            value.signature(new StringSignature(String.valueOf(SIPProvider.getStunInfo().imageChecksum)));
            value.error(R.drawable.splash_bg);
        }
        value.into(imageView);
    }

    private static SplashImageManager instance = null;

    private SplashImageManager(Context context) {
        this.appContext = context.getApplicationContext();
        preferences = appContext.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        AppContextHolder.setContext(appContext);
    }

    /**
     * Double-checked lazy creation; the first caller's context is kept, and the constructor also
     * sets the AppContextHolder context that the string lookups above read.
     */
    public static SplashImageManager getInstance(Context context) {
        if (instance == null) {
            synchronized (SplashImageManager.class) {
                if (instance == null) {
                    instance = new SplashImageManager(context);
                }
            }
        }
        return instance;
    }
    /**
     * Returns the last drawable passed to setIcon; otherwise it loads the bundled icon once and
     * keeps it.
     */
    public Drawable getIcon() {
        if(cachedDrawable == null){
            cachedDrawable = ContextCompat.getDrawable(appContext, R.drawable.icon);
        }
        return cachedDrawable;
    }
    public void setIcon(Drawable drawable){
        cachedDrawable = drawable;
    }


}
