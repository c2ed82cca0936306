/*
 * Robolectric tests of LeonaHeidern's cross-app work, run against three fake apps that share one
 * package manager and content resolver. setUp installs com.old with OldProvider and com.b with a
 * real PresageProvider, adds a pivot-service entry for each app including this one, and writes an
 * API key row at update time 5 for this app and for com.b into their own tables. Each test then
 * calls one LeonaHeidern method and checks what landed in the providers, the running services or
 * the shared preferences. Providers are reached only through authority uris, never by direct
 * calls.
 */
package io.presage.long_;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import io.presage.else_.do_.BenimaruNikaido;
import io.presage.provider.PresageProvider;
import io.presage.provider.PresageProvider.KyoKusanagi;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Three apps embed the SDK: com.b, this app (io.presage) and com.old, an older build whose key is
 * its manifest meta-data. Each has its own provider and database.
 */
@RunWith(RobolectricTestRunner.class)
public class LeonaHeidernTest {

    /**
     * Package of this app; like the others, its provider authority is this name plus
     * ".PresageProvider".
     */
    private static final String OWN = "io.presage";
    /**
     * Service class named in every pivot entry and in every fake running service.
     */
    private static final String SERVICE = "io.presage.PresageService";

    private Application app;

    /** An SDK older than build 100: whatever is asked, it answers its build, an opted-in key. */
    public static class OldProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "sdkbuild", "apikey", "v" });
            // The same single row answers every uri, so a read of any entry from com.old gets
            // column 0, the build 90.
            cursor.addRow(new Object[] { 90, "104", 1 });
            return cursor;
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
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        /**
         * Writes are ignored, so an update aimed at com.old changes nothing.
         */
        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        // com.old's key exists only in this meta-data; the sync test expects it to show up as the
        // row com.old=104.
        metaData.putInt("presage_key", 104);
        install("com.old", new OldProvider(), metaData);
        // This app gets a pivot entry but no install call; after setUp the pivot entries stand in
        // the order com.old, io.presage, com.b.
        pivot(OWN);
        install("com.b", new PresageProvider(), null);
        // Update time 5 is older than the 9 used in syncApiKeyRules, which lets that test's newer
        // rows win.
        setKey(OWN, OWN, "101", 5);
        setKey("com.b", "com.b", "102", 5);
    }

    private void install(final String pkg, ContentProvider provider, Bundle metaData) {
        ProviderInfo providerInfo = new ProviderInfo();
        // Every app, com.old included, declares its provider under the SDK's provider class name.
        providerInfo.name = PresageProvider.class.getName();
        providerInfo.packageName = pkg;
        providerInfo.authority = pkg + ".PresageProvider";
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = pkg;
        packageInfo.providers = new ProviderInfo[] { providerInfo };
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = pkg;
        packageInfo.applicationInfo.metaData = metaData;
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
        pivot(pkg);
        // Each provider gets a context whose database path lies in a directory named after its
        // package, so every PresageProvider opens its own presage.db rather than all of them
        // sharing one file.
        provider.attachInfo(new ContextWrapper(app) {
            @Override
            public File getDatabasePath(String name) {
                return new File(app.getDir(pkg, Context.MODE_PRIVATE), name);
            }
        }, providerInfo);
        // Registering by authority lets app.getContentResolver() reach this provider through
        // uri().
        ShadowContentResolver.registerProviderInternal(providerInfo.authority, provider);
    }

    private void pivot(String pkg) {
        // Adds one resolve entry per call for the PIVOT action, naming pkg and SERVICE.
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = pkg;
        resolveInfo.serviceInfo.name = SERVICE;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("io.presage.PresageService.PIVOT"), resolveInfo);
    }

    private static Uri uri(KyoKusanagi code, String pkg) {
        return PresageProvider.buildUri(code, pkg + ".PresageProvider");
    }

    private void setKey(String providerPkg, String pkg, String apiKey, long updateTime) {
        ContentValues values = new ContentValues();
        values.put("package", pkg);
        values.put("apikey", apiKey);
        values.put("update_time", updateTime);
        // PresageProvider turns update into a replace keyed on package, so a second call for the
        // same package overwrites its row instead of adding one.
        app.getContentResolver().update(uri(KyoKusanagi.APIKEY, providerPkg), values, null, null);
    }

    /** The entry under code in the provider of the app pkg, or null when none is stored. */
    private String read(KyoKusanagi code, String pkg) {
        try (Cursor cursor = app.getContentResolver().query(uri(code, pkg), null, null, null, null)) {
            // The real provider's entry query has at most one row, keyed on k, so moveToLast reads
            // that row or reports none.
            return cursor.moveToLast() ? cursor.getString(0) : null;
        }
    }

    private List<String> keys(String pkg) {
        // A null projection returns the columns in creation order (package, apikey, update_time),
        // so columns 0 and 1 are package and apikey; SQLite sorts a null package ahead of every
        // name.
        try (Cursor cursor = app.getContentResolver().query(uri(KyoKusanagi.APIKEY, pkg), null, null, null,
                "package")) {
            String[] rows = new String[cursor.getCount()];
            while (cursor.moveToNext()) {
                // A null getString concatenates as "null", giving rows such as null=400.
                rows[cursor.getPosition()] = cursor.getString(0) + "=" + cursor.getString(1);
            }
            return Arrays.asList(rows);
        }
    }

    /**
     * Builds a profig for one API key; the optins list carries names such as "launch" and "ads".
     */
    private static BenimaruNikaido profig(String apiKey, boolean dataOptin, int adsTimeout, String... optins) {
        return new BenimaruNikaido(apiKey, dataOptin, new BenimaruNikaido.KyoKusanagi(adsTimeout),
                Arrays.asList(optins));
    }

    @Test
    public void providerKeepsItsDataAcrossRestart() {
        // Ads optin only, timeout 30: the expected entries are ads_optin 1, launch_optin 0 and
        // ads_timeout 30.
        LeonaHeidern.updateCacheProfig(app, Arrays.asList(profig("101", true, 30, "ads")), "{}");
        // A fresh provider on this app's authority, using the default database path, stands in for
        // a restart, so the asserted entries must come back from the database file.
        PresageProvider restarted = new PresageProvider();
        restarted.attachInfo(app, app.getPackageManager().resolveContentProvider(OWN + ".PresageProvider", 0));
        ShadowContentResolver.registerProviderInternal(OWN + ".PresageProvider", restarted);
        assertTrue(LeonaHeidern.isProfigSaved(app));
        assertEquals("1", read(KyoKusanagi.ADS_OPTIN, OWN));
        assertEquals("0", read(KyoKusanagi.LAUNCH_OPTIN, OWN));
        assertEquals("30", read(KyoKusanagi.ADS_TIMEOUT, OWN));
    }

    @Test
    public void findBestServiceTakesTheFirstPackageOfTheHighestBuild() {
        // No profig is cached; io.presage and com.b both report build 210 against com.old's 90,
        // and com.b is expected.
        assertEquals("com.b", LeonaHeidern.findBestService(app).packageName);
    }

    @Test
    public void findBestServiceRules() {
        // Once a profig for key 101 is cached, this app becomes the choice.
        LeonaHeidern.updateCacheProfig(app, Arrays.asList(profig("101", true, 0)), "{}");
        assertEquals(OWN, LeonaHeidern.findBestService(app).packageName);
        setKey(OWN, OWN, "0", 5);
        setKey("com.b", "com.b", "abc", 5);
        // With this app's key set to "0" and com.b's to the non-numeric "abc", no service
        // qualifies and null is expected.
        assertNull(LeonaHeidern.findBestService(app));
    }

    @Test
    public void findRunningServiceStopsAllButTheBest() {
        RunningServiceInfo own = running(OWN);
        RunningServiceInfo b = running("com.b");
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // This app's service and com.b's both run; com.b is the one expected to stay.
        shadowOf(manager).setServices(Arrays.asList(own, b));
        assertEquals(b, LeonaHeidern.findRunningService(app, SERVICE));
        // Exactly one stop is expected, that of this app's service.
        assertEquals(own.service, shadowOf(app).getNextStoppedService().getComponent());
        assertNull(shadowOf(app).getNextStoppedService());

        // When the only running service is this app's, it is returned and nothing is stopped.
        shadowOf(manager).setServices(Collections.singletonList(own));
        assertEquals(own, LeonaHeidern.findRunningService(app, SERVICE));
        assertNull(shadowOf(app).getNextStoppedService());
    }

    private static RunningServiceInfo running(String pkg) {
        RunningServiceInfo info = new RunningServiceInfo();
        info.service = new ComponentName(pkg, SERVICE);
        return info;
    }

    @Test
    public void syncApiKeyMergesEveryTable() {
        LeonaHeidern.syncApiKey(app);
        // After one sync both real providers hold identical tables: each app's own row plus
        // com.old's key taken from its meta-data.
        assertEquals(keys(OWN), keys("com.b"));
        assertEquals(Arrays.asList("com.b=102", "com.old=104", "io.presage=101"), keys("com.b"));
    }

    @Test
    public void syncApiKeyRules() {
        // Caches profigs for keys 101 and 102 before this app's key is changed below.
        LeonaHeidern.updateCacheProfig(app, Arrays.asList(profig("101", false, 0), profig("102", false, 0)), "{}");
        setKey("com.b", OWN, "201", 9);
        setKey("com.b", "com.gone", "300", 9);
        setKey(OWN, null, "400", 9);
        LeonaHeidern.syncApiKey(app);
        // io.presage=201 at time 9 beats 101 at time 5, and com.gone, which has no installed
        // package, is dropped.
        assertEquals(Arrays.asList("com.b=102", "com.old=104", "io.presage=201"), keys("com.b"));
        // The null-package row stays only in this app's table, sorted first, and is not copied to
        // com.b.
        assertEquals(Arrays.asList("null=400", "com.b=102", "com.old=104", "io.presage=201"), keys(OWN));
        // This app's key moved from 101 to 201 and its cached profig is expected gone, while
        // com.b, whose key 102 is unchanged, keeps its "{}".
        assertFalse(LeonaHeidern.isProfigSaved(app));
        assertEquals("{}", read(KyoKusanagi.PROFIG_JSON, "com.b"));
    }

    @Test
    public void updateCacheProfigReachesOnlyMatchingApps() {
        // Key 103 matches no app, and com.b's 102 is absent from both lists, so com.b never
        // receives a profig.
        LeonaHeidern.updateCacheProfig(app, Arrays.asList(profig("101", false, 30), profig("103", false, 30)), "{a}");
        LeonaHeidern.updateCacheProfig(app, Arrays.asList(profig("101", true, 0, "launch")), "{b}");
        assertEquals("{b}", read(KyoKusanagi.PROFIG_JSON, OWN));
        assertEquals("101", read(KyoKusanagi.MY_PROFIG_APIKEY, OWN));
        assertEquals("1", read(KyoKusanagi.DATA_OPTIN_ABOVE_V_2_1, OWN));
        // The second call's timeout of 0 leaves the 30 from the first call in place, while the
        // json, key and data optin are replaced.
        assertEquals("30", read(KyoKusanagi.ADS_TIMEOUT, OWN));
        assertNull(read(KyoKusanagi.PROFIG_JSON, "com.b"));
    }

    @Test
    public void getApiKeysPutsThisAppFirst() {
        setKey(OWN, "com.b", "102", 5);
        // This app's row is written last, yet its key 101 is expected first; com.old's 104 is
        // absent because this table holds only these two rows.
        setKey(OWN, OWN, "101", 5);
        assertArrayEquals(new String[] { "101", "102" }, LeonaHeidern.getApiKeys(app));
    }

    @Test
    public void getSdkVersionsPutsThisAppFirst() {
        // Order expected: this app, then com.old, whose provider has no sdkversion column and
        // yields null, then com.b.
        assertArrayEquals(new String[] { "2.1.0", null, "2.1.0" }, LeonaHeidern.getSdkVersions(app));
    }

    @Test
    public void clearCacheDeletesProfigsAndTimingPreferences() {
        // Both real providers get a cached profig, so the clear is checked in this app's provider
        // and in com.b's.
        LeonaHeidern.updateCacheProfig(app, Arrays.asList(profig("101", false, 0), profig("102", false, 0)), "{}");
        LeonaHeidern.saveAaid(app, "aaid");
        app.getSharedPreferences("presage", Context.MODE_PRIVATE).edit()
                .putString("CS1", "x").putLong("timing_a", 1).putString("cs1", "y").putString("Timing", "z").commit();
        LeonaHeidern.clearCache(app);
        assertNull(read(KyoKusanagi.PROFIG_JSON, "com.b"));
        assertNull(read(KyoKusanagi.MY_PROFIG_APIKEY, OWN));
        // The aaid survives because the provider's profig delete spares the aaid entry.
        assertEquals("aaid", read(KyoKusanagi.AAID, OWN));
        // Removal is case-sensitive: CS1 and timing_a go, while cs1 and Timing stay.
        assertEquals(new HashSet<>(Arrays.asList("cs1", "Timing")),
                app.getSharedPreferences("presage", Context.MODE_PRIVATE).getAll().keySet());
    }

    @Test
    public void saveAaidReachesEveryApp() {
        // One call is expected to store the aaid in both real providers.
        LeonaHeidern.saveAaid(app, "aaid-1");
        assertEquals("aaid-1", read(KyoKusanagi.AAID, OWN));
        assertEquals("aaid-1", read(KyoKusanagi.AAID, "com.b"));
    }

    @Test
    public void isProfigSavedFollowsTheCache() {
        assertFalse(LeonaHeidern.isProfigSaved(app));
        LeonaHeidern.updateCacheProfig(app, Arrays.asList(profig("101", false, 0)), "{}");
        assertTrue(LeonaHeidern.isProfigSaved(app));
        LeonaHeidern.clearCache(app);
        assertFalse(LeonaHeidern.isProfigSaved(app));
    }

    @Test
    public void nullContextIsHarmless() {
        // Each method is expected to return null or false on a null context instead of throwing.
        assertNull(LeonaHeidern.findBestService(null));
        assertNull(LeonaHeidern.getApiKeys(null));
        assertFalse(LeonaHeidern.isProfigSaved(null));
    }
}
