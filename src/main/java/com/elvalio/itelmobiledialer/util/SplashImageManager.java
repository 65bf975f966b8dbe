package com.elvalio.itelmobiledialer.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import java.io.File;

/**
 * Singleton that downloads and loads splash, background and icon images; customised files are read
 * from Pictures/Silver on external storage.
 */
public class SplashImageManager {
    private SharedPreferences preferences;
    Context appContext;

    /**
     * Downloads the festival splash file into Pictures/Silver via DownloadManager, keyed by the
     * last path segment of the URL.
     */
    public void downloadFestivalGif() {
        String url = preferences.getString("image_url", "") + AppContextHolder.getString(R.string.festival_splash_file_name);

        File destination = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Silver");

        boolean success = true;
        if (!destination.exists()) {
            success = destination.mkdirs();
        }
        if (success) {
            Uri uri = Uri.parse(url);
            String filename = uri.getLastPathSegment();
            File imageFile = new File(destination, filename);
            Uri uri_final = Uri.fromFile(imageFile);
            if (imageFile.exists()) {
                // A file written under 60 000 ms ago, one minute, is treated as fresh and no new
                // download starts.
                long lastDownloadedTime = System.currentTimeMillis() - imageFile.lastModified();
                if (lastDownloadedTime < 60000) {
                    return;
                } else {
                    // Every .gif in the folder is deleted, not only the old copy of this file,
                    // before re-downloading.
                    for (File f : destination.listFiles()) {
                        if (f.getName().endsWith(".gif")) {
                            Object[] logArgs = {};
                            v4.a_2.a.f(url + " Previous GIF Deleted: " + f.getAbsolutePath(), logArgs);
                            f.delete();
                        }
                    }
                }
            }
            try {
                DownloadManager.Request request = new DownloadManager.Request(uri);

                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

                // Hidden notification and no Downloads UI entry keep the download invisible to the
                // user.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                request.setVisibleInDownloadsUi(false);
                request.setDestinationUri(uri_final);

                DownloadManager dManager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
                dManager.enqueue(request);
                Object[] logArgs = {};
                v4.a_2.a.f(url + " GIF Written: " + imageFile.getName(), logArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private Drawable cachedDrawable = null;
    /**
     * With shouldUpdate the icon is fetched from the server URL; on failure it retries once with
     * shouldUpdate false, which loads the bundled icon.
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
            Object[] logArgs = {};
            v4.a_2.a.a("Loading icon for everyone from url: " + url + " Checksum: " + SIPProvider.getStunInfo().imageChecksum, logArgs);
            t0.d_2<String> value = t0.i_2.q(context).k(url);
            value.l(new com.bumptech.glide.request.b_2<String, f1.b_2>() {
                @Override
                public boolean a(Exception e, String model, o1.a_2<f1.b_2> target, boolean isFirstResource) {
                    Object[] failureArgs = {e.getMessage()};
                    v4.a_2.a.a("Failed  %s", failureArgs);
                    loadIcon(context, false);
                    return false;
                }

                @Override
                public boolean b(f1.b_2 resource, String model, o1.a_2<f1.b_2> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    Object[] successArgs = {model};
                    v4.a_2.a.a("Success  %s", successArgs);
                    return false;

                }
            });
            value.w(DiskCacheStrategy.RESULT);
            // Cache signature is the checksum plus "ICON", so a new checksum forces a fresh fetch
            // and the key never collides with the default icon entry.
            value.x(new p1.c_2(String.valueOf(SIPProvider.getStunInfo().imageChecksum)+"ICON"));
            value.p(R.drawable.icon);
            o1.f_2<f1.b_2> simpleTarget = new o1.f_2<f1.b_2>() {
                @Override
                public void i(f1.b_2 model, n1.c_2<? super f1.b_2> transition) {
                    // The loaded drawable replaces the cached one returned by getIcon.
                    setIcon(model);
                }
            };
            value.k(simpleTarget);
        } else {
            Object[] logArgs = {SIPProvider.getStunInfo().imageChecksum};
            v4.a_2.a.a("Loading default icon for everyone. Checksum:  %s", logArgs);

            t0.d_2<Integer> value = t0.i_2.q(context).j(R.drawable.icon);
            value.w(DiskCacheStrategy.RESULT);
            value.x(new p1.c_2(String.valueOf(SIPProvider.getStunInfo().imageChecksum)));

            o1.f_2<f1.b_2> simpleTarget = new o1.f_2<f1.b_2>() {
                @Override
                public void i(f1.b_2 model, n1.c_2<? super f1.b_2> transition) {
                    setIcon(model);
                }
            };
            value.k(simpleTarget);

        }
    }

    public void loadBackground(Context context, ImageView imageView, boolean shouldUpdate) {
        long imageChecksum = preferences.getLong("image_checksum", 0);
        // Customisation is used only when the caller asks for it and the stored flag is also true.
        boolean enableCustomization = shouldUpdate & preferences.getBoolean("enable_customization", false);

        if (imageView != null) {
            Object[] logArgs = {};
            v4.a_2.a.f("enableCustomization: " + enableCustomization + " ImageChecksum: " + imageChecksum, logArgs);
            t0.d_2 value;
            if (enableCustomization) {
                File destination = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Silver");
                File imageFile = new File(destination, "Silver_BACKGROUND.png");
                Uri uri_final = Uri.fromFile(imageFile);
                v4.a_2.a.a("Loading Background from File: " + uri_final + " Checksum: " + imageChecksum);
                value = t0.i_2.q(context).i(uri_final);
                value.h(R.drawable.background_def);
                // Signing with the file's modified time makes the cache reload whenever the file
                // is rewritten.
                value.x(new p1.c_2(String.valueOf(imageFile.lastModified())));
                value.w(DiskCacheStrategy.RESULT);
                // Thumbnail at 0.8 of full size is shown while the full image loads.
                value.t(0.8f);
                value.a(n1.e_2.d());
            } else {
                v4.a_2.a.a("Loading default background Checksum: " + imageChecksum);
                value = t0.i_2.q(context).j(R.drawable.background_def);
                value.t(0.8f);
                value.v();
                value.w(DiskCacheStrategy.RESULT);
                value.x(new p1.c_2(String.valueOf(imageChecksum)));
                value.p(R.drawable.background_def);
            }
            value.j(imageView);
        }
    }

    /**
     * Each value is saved with a separate apply; readers may briefly see some saved and some not.
     */
    public void saveCustomizationInfo(StunInfo stunInfo) {
        Object[] logArgs = {};
        v4.a_2.a.f("Download Reset", logArgs);
        preferences.edit().putBoolean("enable_customization", stunInfo.enableCustomization).apply();
        preferences.edit().putLong("image_checksum", stunInfo.imageChecksum).apply();
        preferences.edit().putString("image_url", stunInfo.imageDownloadURL).apply();
        preferences.edit().putLong("festival_splash_duration", stunInfo.splashDuration).apply();

    }

    public void loadSplash(Context context, ImageView imageView, long imageChecksum, boolean enableCustomization) {
        long festivalSplashDuration = preferences.getLong("festival_splash_duration", 0);
        Object[] logArgs = {};
        v4.a_2.a.f("enableCustomization: " + enableCustomization + " ImageChecksum: " + imageChecksum+" festivalSplashDuration: "+festivalSplashDuration, logArgs);
        t0.d_2 value;
        if (enableCustomization) {
            File destination = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Silver");
            File imageFile = new File(destination, "Silver_SPLASH.png");
            Uri uri_final = Uri.fromFile(imageFile);
            v4.a_2.a.a("Loading splash from File: " + uri_final + " Checksum: " + SIPProvider.getStunInfo().imageChecksum);
            value = t0.i_2.q(context).i(uri_final);
            value.h(R.drawable.splash_bg);
            value.x(new p1.c_2(String.valueOf(imageFile.lastModified())));
            value.w(DiskCacheStrategy.RESULT);
            value.t(0.8f);
            value.a(n1.e_2.d());
        } else {
            // A nonzero stored festival duration switches the default path to the downloaded
            // festival file, cached by source.
            if (festivalSplashDuration != 0) {
                String fileName = AppContextHolder.getString(R.string.festival_splash_file_name);
                File destination = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Silver");
                File imageFile = new File(destination, fileName);
                Uri uri_final = Uri.fromFile(imageFile);
                v4.a_2.a.a("Loading special splash from File: " + uri_final + " Checksum: " + SIPProvider.getStunInfo().imageChecksum);
                t0.i_2.q(context).i(uri_final).z().h(R.drawable.background_def).x(new p1.c_2(String.valueOf(imageFile.lastModified()))).w(DiskCacheStrategy.SOURCE).t(0.8f).j(imageView);
                return;
            }

            v4.a_2.a.a("Loading default splash Checksum: " + SIPProvider.getStunInfo().imageChecksum);
            value = t0.i_2.q(context).j(R.drawable.splash_bg);
            value.t(0.8f);
            value.v();
            value.w(DiskCacheStrategy.RESULT);
            value.x(new p1.c_2(String.valueOf(SIPProvider.getStunInfo().imageChecksum)));
            value.p(R.drawable.splash_bg);
        }
        value.j(imageView);
    }

    private static SplashImageManager instance = null;

    private SplashImageManager(Context context) {
        this.appContext = context.getApplicationContext();
        preferences = appContext.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    /**
     * Double-checked creation; keeps the application context, so any context may be passed.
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
     * Falls back to the bundled icon until loadIcon sets a downloaded one.
     */
    public Drawable getIcon() {
        if(cachedDrawable == null){
            cachedDrawable = androidx.core.content.b_2.c(appContext, R.drawable.icon);
        }
        return cachedDrawable;
    }
    public void setIcon(Drawable drawable){
        cachedDrawable = drawable;
    }


}
