package io.presage.provider;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * This app's copy of the SDK's provider. Every app that embeds the SDK declares one under an
 * authority of its own, and the other apps read and write it through their ContentResolver. Its
 * data is kept in SQLite, in this app's own database.
 */
public class PresageProvider extends ContentProvider {

    /** This SDK's build number. */
    public static final int BUILD = 210;
    /** This SDK's version name. */
    public static final String VERSION_NAME = "2.1.0";

    private static final String TABLE_APIKEY = "apikey";
    private static final String TABLE_ENTRY = "entry";

    /**
     * What a uri asks for. Its name is the uri's path; key names the entry it stores, if any.
     */
    public enum KyoKusanagi {
        SDK_BUILD(null),
        SDK_VERSION(null),
        APIKEY(null),
        MY_PROFIG_APIKEY("apikey"),
        DATA_OPTIN_ABOVE_V_2_1("data_optin_v21"),
        ADS_TIMEOUT("ads_timeout"),
        PROFIG_JSON("raw_string"),
        LAUNCH_OPTIN("launch_optin"),
        ADS_OPTIN("ads_optin"),
        AAID("aaid"),
        PROFIG(null);

        final String key;

        KyoKusanagi(String key) {
            this.key = key;
        }
    }

    private SQLiteOpenHelper helper;

    /**
     * Returns the authority that this app's own provider is declared under, or null when it is not
     * declared.
     */
    public static String getAuthority(Context context) {
        try {
            return context.getPackageManager().getProviderInfo(
                    new ComponentName(context, PresageProvider.class), 0).authority;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static Uri buildUri(KyoKusanagi code, String authority) {
        return Uri.parse("content://" + authority + "/" + code.name());
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "presage.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE_APIKEY
                        + " (package TEXT PRIMARY KEY, apikey TEXT, update_time INTEGER)");
                db.execSQL("CREATE TABLE " + TABLE_ENTRY + " (k TEXT PRIMARY KEY, v)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        KyoKusanagi code = KyoKusanagi.valueOf(uri.getLastPathSegment());
        switch (code) {
        case SDK_BUILD:
            MatrixCursor build = new MatrixCursor(new String[] { "sdkbuild" });
            build.addRow(new Object[] { BUILD });
            return build;
        case SDK_VERSION:
            MatrixCursor version = new MatrixCursor(new String[] { "sdkversion" });
            version.addRow(new Object[] { VERSION_NAME });
            return version;
        case APIKEY:
            return helper.getReadableDatabase().query(TABLE_APIKEY, projection, selection, selectionArgs,
                    null, null, sortOrder);
        default:
            return helper.getReadableDatabase().query(TABLE_ENTRY, new String[] { "v" }, "k = ?",
                    new String[] { code.key }, null, null, null);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (KyoKusanagi.valueOf(uri.getLastPathSegment())) {
        case APIKEY:
            return helper.getWritableDatabase().delete(TABLE_APIKEY, selection, selectionArgs);
        case PROFIG:
            // the cached profig is every entry but the aaid
            return helper.getWritableDatabase().delete(TABLE_ENTRY, "k <> ?",
                    new String[] { KyoKusanagi.AAID.key });
        default:
            throw new IllegalArgumentException("unsupported uri " + uri);
        }
    }

    /**
     * Stores the row of the values' package (APIKEY) or the entry {k, v} that the values hold,
     * replacing the one there.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = KyoKusanagi.valueOf(uri.getLastPathSegment()) == KyoKusanagi.APIKEY ? TABLE_APIKEY : TABLE_ENTRY;
        return helper.getWritableDatabase().replace(table, null, values) == -1 ? 0 : 1;
    }
}
