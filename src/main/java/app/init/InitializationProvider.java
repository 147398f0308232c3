/*
 * Starts the app's initializers when the application starts. onCreate reads this provider's own
 * manifest meta-data and passes that Bundle to the AppInitializer singleton's
 * discoverInitializers. The query and change methods serve no data and answer null or 0.
 */
package app.init;

import errors.InitializationException;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

/**
 * Runs at application start and hands its own meta-data to AppInitializer; it serves no data.
 */
public final class InitializationProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        Context context = getContext();
        try {
            // The component name identifies this provider, so its manifest entry, read with
            // GET_META_DATA, yields the meta-data Bundle.
            ComponentName component = new ComponentName(context, InitializationProvider.class);
            AppInitializer.getInstance(context).discoverInitializers(
                    context.getPackageManager().getProviderInfo(component, PackageManager.GET_META_DATA).metaData);
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException is checked, so it is wrapped in the unchecked
            // InitializationException to leave onCreate.
            throw new InitializationException(e);
        }
        // Returning true reports the provider as loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
