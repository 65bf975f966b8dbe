package loader;

import android.content.Context;

import androidx.loader.app.LoaderManager;

/**
 * Starts the loaders a screen shares with the rest of the app. The dial pad needs none of its own:
 * the contact cache is filled by CommonDataLoaderService.
 */
public final class LoaderRegistry {

    private LoaderRegistry() {
    }

    public static void initLoaders(Context context, LoaderManager loaderManager) {
    }
}
