package io.presage.long_;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import io.presage.else_.do_.BenimaruNikaido;
import io.presage.provider.PresageProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class LeonaHeidern {

    /**
     * Log tag passed to every SaishuKusanagi call in this class.
     */
    public static final String TAG = LeonaHeidern.class.getSimpleName();

    /**
     * Scans the providers declared by the package and returns the first whose class name equals
     * PresageProvider's canonical name, or null when none match or the array is absent. The array
     * is only filled when the PackageInfo was fetched with GET_PROVIDERS. Every caller except
     * clearCache reads .authority from the result without a null check, so a package lacking the
     * provider throws inside the caller's try block and is logged and skipped.
     */
    public static ProviderInfo findPresageProvider(PackageInfo pkgInfo) {
        ProviderInfo[] providers = pkgInfo.providers;
        ProviderInfo providerInfo = null;
        if (providers != null) {
            for (ProviderInfo p : providers) {
                if (p.name.equals(PresageProvider.class.getCanonicalName())) {
                    providerInfo = p;
                    break;
                }
            }
        }
        return providerInfo;
    }

    /**
     * Chooses one service among the apps resolving the PIVOT action. A candidate needs SDK build
     * 100 or above and a non-zero integer API key read from its own provider. Candidates are
     * grouped by SDK build into two maps, and those whose provider reports data opt-in 1 are also
     * added to the first. The highest build in the opt-in map wins; if that map is empty, the
     * highest build among all keyed apps wins. Ties are broken by package name in
     * pickFirstService. Returns null for a null context or resolver, a failed service query, or no
     * candidates.
     */
    public static ServiceInfo findBestService(final Context context) {
        if (context == null) {
            return null;
        }
        // Every lookup below goes through the content resolver, so without one there is nothing to
        // rank.
        if (context.getContentResolver() == null) {
            return null;
        }
        ServiceInfo bestServiceInfo = null;
        // A null list means queryIntentServices threw; an empty list just yields no candidates and
        // a null result.
        List<ResolveInfo> resolveInfo = queryPresageServices(context, "io.presage.PresageService.PIVOT");
        if (resolveInfo == null) {
            return null;
        }
        // Both maps are keyed by SDK build, each value listing the services of that build. The
        // opt-in map only receives services whose provider reports data opt-in 1, and every one of
        // them is also added to allServicesWithApiKey, so it is a subset of the second map.
        Map<Integer, List<ServiceInfo>> sameDataOptinServices = new HashMap<Integer, List<ServiceInfo>>();
        Map<Integer, List<ServiceInfo>> allServicesWithApiKey = new HashMap<Integer, List<ServiceInfo>>();
        // One wrapper instance serves every query for every package in the loop.
        final io.presage.provider.KyoKusanagi presageResolver = new io.presage.provider.KyoKusanagi(context.getContentResolver());
        for (ResolveInfo ri : resolveInfo) {
            // Declared outside the try so the finally block can close a cursor left open when a
            // query or read throws.
            Cursor cursor = null;
            try {
                // GET_PROVIDERS is required so packageInfo.providers is populated for
                // findPresageProvider.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                        ri.serviceInfo.packageName, PackageManager.GET_PROVIDERS);
                ProviderInfo providerInfo = findPresageProvider(packageInfo);

                // -1 marks that no build was read; it stays -1 when both queries return no cursor
                // or the cursor has no rows.
                int sdkBuild = -1;
                cursor = presageResolver.query(PresageProvider.buildUri(PresageProvider.KyoKusanagi.SDK_BUILD, providerInfo.authority), null, null, null, null);
                // query again if the first attempt returned no cursor
                if (cursor == null) {
                    cursor = presageResolver
                            .query(PresageProvider.buildUri(PresageProvider.KyoKusanagi.SDK_BUILD, providerInfo.authority), null, null, null, null);
                }
                if (cursor != null) {
                    // moveToLast reads the last row, so if the table holds several rows the last
                    // one decides the build.
                    if (cursor.moveToLast()) {
                        sdkBuild = cursor.getInt(cursor.getColumnIndex("sdkbuild"));
                    }
                    cursor.close();
                    // Nulling after close stops the finally block from closing the same cursor a
                    // second time.
                    cursor = null;
                }
                if (sdkBuild == -1) {
                    SaishuKusanagi.warn(TAG, "can not get sdk build version");
                    // continue still runs the finally block, which sees a null cursor and does
                    // nothing.
                    continue;
                }

                // only packages with SDK build 100 or above are candidates
                if (sdkBuild >= 100) {
                    String apiKey = null;
                    cursor = null;
                    // The key table can hold rows for other packages (syncApiKey writes a row for
                    // every known package), so the query is filtered to the provider's own
                    // package; for package com.example.app the clause reads package =
                    // "com.example.app".
                    String where = "package = \"" + providerInfo.packageName + "\"";
                    cursor = presageResolver.query(PresageProvider.buildUri(PresageProvider.KyoKusanagi.APIKEY, providerInfo.authority),
                            new String[] { "apikey" },
                            where, null, null);
                    // query again if the first attempt returned no cursor
                    if (cursor == null) {
                        cursor = presageResolver.query(
                                PresageProvider.buildUri(PresageProvider.KyoKusanagi.APIKEY, providerInfo.authority),
                                new String[] { "apikey" }, where, null, null);
                    }
                    if (cursor != null) {
                        if (cursor.moveToLast()) {
                            apiKey = cursor.getString(cursor.getColumnIndex("apikey"));
                        }
                        cursor.close();
                        cursor = null;
                    }

                    // A null or empty key drops the package without any log line, unlike the zero
                    // and parse-failure cases below.
                    if (apiKey != null && !apiKey.isEmpty()) {
                        try {
                            // The key must parse as an int: "0" is rejected with a warning, and a
                            // non-numeric key such as "abc" or one past the int range such as
                            // "2147483648" throws NumberFormatException, is caught, and the
                            // package is skipped.
                            int isNon0 = Integer.parseInt(apiKey);
                            if (isNon0 == 0) {
                                SaishuKusanagi.warn(TAG, "api key is 0");
                                continue;
                            }
                        } catch (Exception e) {
                            SaishuKusanagi.warn(TAG, "invalid api key");
                            continue;
                        }

                        // Defaults to 0, so a missing cursor or empty table counts as not opted
                        // in.
                        int dataOptin = 0;
                        cursor = null;
                        cursor = presageResolver
                                .query(PresageProvider.buildUri(PresageProvider.KyoKusanagi.DATA_OPTIN_ABOVE_V_2_1, providerInfo.authority), null, null,
                                        null, null);
                        // query again if the first attempt returned no cursor
                        if (cursor == null) {
                            cursor = presageResolver
                                    .query(PresageProvider.buildUri(PresageProvider.KyoKusanagi.DATA_OPTIN_ABOVE_V_2_1, providerInfo.authority),
                                            null, null, null, null);
                        }
                        if (cursor != null) {
                            if (cursor.moveToLast()) {
                                dataOptin = cursor.getInt(cursor.getColumnIndex("v"));
                            }
                            cursor.close();
                            cursor = null;
                        }

                        // Only the exact value 1 counts as opted in; any other value leaves the
                        // service out of the preferred map.
                        if (dataOptin == 1) {
                            // The list for a build is created on the first service seen with that
                            // build, so every list in the map holds at least one entry.
                            if (!sameDataOptinServices.containsKey(sdkBuild)) {
                                List<ServiceInfo> serviceInfoCollection = new ArrayList<ServiceInfo>();
                                sameDataOptinServices.put(sdkBuild, serviceInfoCollection);
                            }
                            sameDataOptinServices.get(sdkBuild).add(ri.serviceInfo);
                        }

                        // Every package with a valid key lands here, whatever its opt-in value.
                        if (!allServicesWithApiKey.containsKey(sdkBuild)) {
                            List<ServiceInfo> serviceInfoCollection = new ArrayList<ServiceInfo>();
                            allServicesWithApiKey.put(sdkBuild, serviceInfoCollection);
                        }
                        allServicesWithApiKey.get(sdkBuild).add(ri.serviceInfo);

                    }
                }
            } catch (Exception e) {
                // Covers a missing package from getPackageInfo and any runtime failure while
                // querying its provider; the package is logged and the loop moves to the next one.
                SaishuKusanagi.error(TAG, "the package name (" + ri.serviceInfo.packageName + ") is not found or is dead", e);
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        SaishuKusanagi.error(TAG, "cursor close error", e);
                    }
                    cursor = null;
                }
            }
        }
        // The opt-in map is preferred even when a non-opted-in app has a higher build. Example:
        // opt-in {100:[a]} and all {100:[a], 150:[d]} picks a. With opt-in {100:[a], 120:[b, c]},
        // Collections.max gives 120 and pickFirstService returns whichever of b and c has the
        // smaller package name.
        if (!sameDataOptinServices.isEmpty()) {
            bestServiceInfo = pickFirstService(sameDataOptinServices.get(Collections.max(sameDataOptinServices.keySet())));
        } else {
            if (!allServicesWithApiKey.isEmpty()) {
                SaishuKusanagi.debug(TAG, "none data optin");
                bestServiceInfo = pickFirstService(allServicesWithApiKey.get(Collections
                        .max(allServicesWithApiKey.keySet())));
            } else {
                SaishuKusanagi.debug(TAG, "no app is with apikey :(");
            }
        }
        return bestServiceInfo;
    }

    /**
     * Sorts the given list in place by packageName with String.compareTo and returns the first
     * element, so the caller's list is reordered. Ordering is by UTF-16 code unit and
     * case-sensitive: "com.Z" sorts before "com.a". A null list gives null.
     */
    public static ServiceInfo pickFirstService(List<ServiceInfo> services) {
        if (services == null) {
            return null;
        } else {
            Collections.sort(services, new Comparator<ServiceInfo>() {
                @Override
                public int compare(ServiceInfo arg0, ServiceInfo arg1) {
                    return arg0.packageName.compareTo(arg1.packageName);
                }
            });
            return services.get(0);
        }
    }

    /**
     * Resolves services for an implicit intent carrying only the action, with no flags. Returns
     * null only when the PackageManager throws a RuntimeException; otherwise the list may still be
     * empty.
     */
    public static List<ResolveInfo> queryPresageServices(Context context, String action) {
        List<ResolveInfo> resolveInfo = null;
        try {
            resolveInfo = context.getPackageManager().queryIntentServices(
                    new Intent(action), 0);
        } catch (RuntimeException e) {
            SaishuKusanagi.error(TAG, "can not query presage service", e);
        }
        return resolveInfo;
    }

    /**
     * For each PIVOT app, reads its SDK build and API key (manifest meta-data below build 100, its
     * own provider row otherwise), then looks for the first entry in apiKeys with an equal key. On
     * a match it writes the key, data opt-in, ads timeout, rawString, and the launch and ads
     * opt-ins into that app's provider, each as a k/v pair sent to its own URI. Apps with no
     * matching entry are left untouched, and the same rawString goes to every matched app.
     */
    public static void updateCacheProfig(Context context, List<io.presage.else_.do_.BenimaruNikaido> apiKeys, String rawString) {
        if (context == null) {
            return;
        }
        final io.presage.provider.KyoKusanagi presageResolver = new io.presage.provider.KyoKusanagi(context.getContentResolver());
        List<ResolveInfo> resolveInfo = queryPresageServices(context, "io.presage.PresageService.PIVOT");
        if (resolveInfo == null) {
            return;
        }
        for (ResolveInfo ri : resolveInfo) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                        ri.serviceInfo.packageName, PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
                ProviderInfo providerInfo = findPresageProvider(packageInfo);

                int sdkBuild = -1;
                // The build query has its own try block, so a failed query is logged and leaves
                // sdkBuild at -1 instead of reaching the outer catch.
                Cursor cursor = null;
                try {
                    cursor = presageResolver.query(PresageProvider.buildUri(PresageProvider.KyoKusanagi.SDK_BUILD, providerInfo.authority), null, null, null, null);
                    // query again if the first attempt returned no cursor
                    if (cursor == null) {
                        cursor = presageResolver
                                .query(PresageProvider.buildUri(PresageProvider.KyoKusanagi.SDK_BUILD, providerInfo.authority), null, null, null, null);
                    }
                    if (cursor != null) {
                        if (cursor.moveToLast()) {
                            sdkBuild = cursor.getInt(cursor.getColumnIndex("sdkbuild"));
                        }
                        cursor.close();
                        cursor = null;
                    }
                } catch (Exception e) {
                    SaishuKusanagi.error(TAG, "can not get sdk build version", e);
                } finally {
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Exception e) {
                            SaishuKusanagi.error(TAG, "cursor close error", e);
                        }
                        cursor = null;
                    }
                }
                if (sdkBuild == -1) {
                    SaishuKusanagi.warn(TAG, "can not get sdk build version");
                    continue;
                }

                String apiKey = null;
                // Builds below 100 have no key table, so the key comes from the manifest
                // meta-data. toString covers a key the manifest stored as a number rather than a
                // string.
                if (sdkBuild < 100) {
                    Bundle metadata = readMetaData(context, ri.serviceInfo.packageName);
                    if (metadata != null) {
                        Object objAPIKey = metadata.get("presage_key");
                        if (objAPIKey != null) {
                            apiKey = objAPIKey.toString();
                        }
                    }
                } else {
                    cursor = null;
                    try {
                        // Filters the key table to the provider's own package, as in
                        // findBestService.
                        String where = "package = \"" + providerInfo.packageName + "\"";
                        cursor = presageResolver.query(PresageProvider.buildUri(PresageProvider.KyoKusanagi.APIKEY, providerInfo.authority),
                                new String[] { "apikey" },
                                where, null, null);
                        // query again if the first attempt returned no cursor
                        if (cursor == null) {
                            cursor = presageResolver.query(
                                    PresageProvider.buildUri(PresageProvider.KyoKusanagi.APIKEY, providerInfo.authority),
                                    new String[] { "apikey" }, where, null, null);
                        }
                        if (cursor != null) {
                            if (cursor.moveToLast()) {
                                apiKey = cursor.getString(cursor.getColumnIndex("apikey"));
                            }
                            cursor.close();
                            cursor = null;
                        }
                    } catch (Exception ex) {
                        SaishuKusanagi.error(TAG, "can not get api key ", ex);
                    } finally {
                        if (cursor != null) {
                            try {
                                cursor.close();
                            } catch (Exception ex) {
                                SaishuKusanagi.error(TAG, "cursor close error", ex);
                            }
                            cursor = null;
                        }
                    }
                }
                // Matching is exact string equality against each entry's getApiKey.
                if (apiKey != null && !apiKey.isEmpty()) {
                    for (BenimaruNikaido apiKeyRepresentation : apiKeys) {
                        if (apiKeyRepresentation.getApiKey().equals(apiKey)) {
                            // Each setting is written as a row whose k names the setting and v
                            // holds the value, sent to the URI for that setting.
                            ContentValues apikeyCV = new ContentValues();
                            apikeyCV.put("k", "apikey");
                            apikeyCV.put("v", apiKeyRepresentation.getApiKey());
                            presageResolver.update(PresageProvider.buildUri(PresageProvider.KyoKusanagi.MY_PROFIG_APIKEY, providerInfo.authority), apikeyCV, null,
                                    null);
                            ContentValues dataOptinCV = new ContentValues();
                            dataOptinCV.put("k", "data_optin_v21");
                            dataOptinCV.put("v", apiKeyRepresentation.isDataOptin());
                            presageResolver.update(PresageProvider.buildUri(PresageProvider.KyoKusanagi.DATA_OPTIN_ABOVE_V_2_1, providerInfo.authority), dataOptinCV, null,
                                    null);
                            // The timeout is written only when an ads config exists and its
                            // timeout is positive; zero or negative leaves the provider's stored
                            // value as it was.
                            if (apiKeyRepresentation.getAdsConfig() != null
                                && apiKeyRepresentation.getAdsConfig().getAdsTimeout() > 0) {
                                ContentValues timeoutCV = new ContentValues();
                                timeoutCV.put("k", "ads_timeout");
                                timeoutCV.put("v", apiKeyRepresentation.getAdsConfig().getAdsTimeout());
                                presageResolver.update(PresageProvider.buildUri(PresageProvider.KyoKusanagi.ADS_TIMEOUT, providerInfo.authority),
                                        timeoutCV, null, null);
                            }
                            ContentValues rawStringCV = new ContentValues();
                            rawStringCV.put("k", "raw_string");
                            rawStringCV.put("v", rawString);
                            presageResolver.update(PresageProvider.buildUri(PresageProvider.KyoKusanagi.PROFIG_JSON, providerInfo.authority),
                                    rawStringCV, null,
                                    null);
                            // The opt-ins collection drives two booleans: containing "launch"
                            // turns on the launch opt-in, and containing "ads" turns on the ads
                            // opt-in below.
                            boolean shouldSendLaunchEvent = apiKeyRepresentation
                                    .getOptins().contains("launch");
                            ContentValues launchOptin = new ContentValues();
                            launchOptin.put("k", "launch_optin");
                            launchOptin.put("v", shouldSendLaunchEvent);
                            presageResolver.update(PresageProvider.buildUri(PresageProvider.KyoKusanagi.LAUNCH_OPTIN, providerInfo.authority),
                                    launchOptin, null, null);
                            boolean shouldSendAdsEvent = apiKeyRepresentation
                                    .getOptins().contains("ads");
                            ContentValues adsOptin = new ContentValues();
                            adsOptin.put("k", "ads_optin");
                            adsOptin.put("v", shouldSendAdsEvent);
                            presageResolver.update(PresageProvider.buildUri(PresageProvider.KyoKusanagi.ADS_OPTIN, providerInfo.authority),
                                    adsOptin, null, null);
                            // Stops at the first matching entry, so later entries with the same
                            // key are ignored for this app.
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // A failure for one package, including one without the provider, is logged and the
                // loop continues with the next.
                SaishuKusanagi.error(TAG, "error in updateCacheProfig", e);
            }
        }
    }

    /**
     * Returns the application meta-data declared in pkgName's manifest. An empty Bundle stands in
     * when the package is missing, the lookup throws, or no meta-data is declared, so the result
     * is never null.
     */
    public static Bundle readMetaData(Context context, String pkgName) {
        Bundle metaData = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(pkgName,
                    PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                metaData = ai.metaData;
            } else {
                metaData = new Bundle();
            }
        } catch (Exception ne) {
            metaData = new Bundle();
        }
        return metaData;
    }

    /**
     * Reads every row of this app's own key table, using the authority from
     * PresageProvider.getAuthority, and returns the keys with this app's own rows first. Example:
     * rows (other, K1), (self, K2), (other2, K3) give [K2, K1, K3]. Rows with a null package are
     * dropped, null key values are kept, a null context gives null, and no cursor gives an empty
     * array.
     */
    public static String[] getApiKeys(Context context) {
        if (context != null) {
            final io.presage.provider.KyoKusanagi presageResolver = new io.presage.provider.KyoKusanagi(context.getContentResolver());
            List<String> apiKeys = new ArrayList<String>();
            Cursor cursor = null;
            cursor = presageResolver.query(
                    PresageProvider.buildUri(PresageProvider.KyoKusanagi.APIKEY, PresageProvider.getAuthority(context)),
                    null, null, null, null);

            // query again if the first attempt returned no cursor
            if (cursor == null) {
                cursor = presageResolver.query(PresageProvider.buildUri(PresageProvider.KyoKusanagi.APIKEY, PresageProvider.getAuthority(context)),
                        null,
                        null, null,
                        null);
            }

            if (cursor != null) {
                // moveToNext starts before the first row, so the loop visits every row once.
                while (cursor.moveToNext()) {
                    String pkg = cursor.getString(cursor.getColumnIndex("package"));
                    String apiKey = cursor.getString(cursor.getColumnIndex("apikey"));
                    // Also guards against a null package name for this app, in which case every
                    // row is skipped.
                    if (pkg != null && context.getPackageName() != null) {
                        if (context.getPackageName().equals(pkg)) {
                            // Inserting at 0 means that if several rows belong to this app, the
                            // one read last ends up first.
                            apiKeys.add(0, apiKey);
                        } else {
                            apiKeys.add(apiKey);
                        }
                    }
                }
                cursor.close();
                cursor = null;
            }
            return apiKeys.toArray(new String[apiKeys.size()]);
        } else {
            return null;
        }

    }

    /**
     * Lists running services whose class name equals serviceName. No match gives null and one
     * match is returned directly. With several, findBestService picks a winner, each running match
     * with a different component is stopped, and the one equal to the winner is returned. Example:
     * A, B and C running with best B stops A and C and returns B's info. If the winner is not
     * among them, all are stopped and null is returned; a null best service stops nothing and
     * returns null.
     */
    public static ActivityManager.RunningServiceInfo findRunningService(Context context, String serviceName) {
        if (serviceName == null) {
            return null;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        RunningServiceInfo selectedServiceInfo = null;
        List<RunningServiceInfo> presageRunningServices = new ArrayList<ActivityManager.RunningServiceInfo>();
        try {
            // Integer.MAX_VALUE asks for every running service rather than a capped number.
            for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                // Matching is by class name only, so the same class running from different
                // packages counts as several instances.
                if (serviceName.equals(service.service.getClassName())) {
                    presageRunningServices.add(service);
                }
            }
        } catch (Exception e) {
            // A failure listing services is logged and yields null, with nothing stopped.
            SaishuKusanagi.error(TAG, e.getMessage(), e);
            return selectedServiceInfo;
        }
        int nbRunningServices = presageRunningServices.size();
        if (nbRunningServices == 0) {
            return selectedServiceInfo;
        }
        if (nbRunningServices == 1) {
            return presageRunningServices.get(0);
        }
        SaishuKusanagi.debug(TAG, "there are more than one running service -> not good");
        ServiceInfo bestService = LeonaHeidern.findBestService(context);
        if (bestService == null) {
            return selectedServiceInfo;
        }
        // ComponentName.equals compares both package and class, so only the winner's exact
        // component survives.
        ComponentName serviceComponent = new ComponentName(bestService.packageName,
                bestService.name);
        // There are more than one running service -> not good
        for (RunningServiceInfo service : presageRunningServices) {
            if (!service.service.equals(serviceComponent)) {
                Intent serviceToStop = new Intent();
                // An explicit component is set so stopService targets that app's service instance.
                serviceToStop.setComponent(service.service);
                context.stopService(serviceToStop);
            } else {
                selectedServiceInfo = service;
            }
        }
        return selectedServiceInfo;
    }

    /**
     * Returns one slot per resolved PIVOT service holding that app's SDK version string, with this
     * app's own version moved to slot 0. Example: resolve order X, Y, self with versions vx, vy,
     * vs fills [vx, vy, vx→vs swap] ending as [vs, vy, vx]. A slot stays null when a package's
     * lookup throws or its table has no row. A null context or failed service query gives null.
     */
    public static String[] getSdkVersions(Context context) {
        if (context != null) {
            final io.presage.provider.KyoKusanagi presageResolver = new io.presage.provider.KyoKusanagi(context.getContentResolver());
            List<ResolveInfo> resolveInfo = queryPresageServices(context, "io.presage.PresageService.PIVOT");
            if (resolveInfo == null) {
                return null;
            }
            // The array is sized to the resolved count, so slot i matches the i-th resolved
            // service except for the swap below.
            String[] versions = new String[resolveInfo.size()];
            int i = 0;
            for (ResolveInfo r : resolveInfo) {
                Cursor cursor = null;
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                            r.serviceInfo.packageName, PackageManager.GET_PROVIDERS);
                    ProviderInfo providerInfo = findPresageProvider(packageInfo);
                    String sdkVersion = null;
                    cursor = presageResolver.query(PresageProvider.buildUri(
                            PresageProvider.KyoKusanagi.SDK_VERSION, providerInfo.authority),
                            null, null,
                            null, null);
                    // query again if the first attempt returned no cursor
                    if (cursor == null) {
                        cursor = presageResolver.query(
                                PresageProvider.buildUri(PresageProvider.KyoKusanagi.SDK_VERSION, providerInfo.authority),
                                null, null,
                                null, null);
                    }
                    if (cursor != null) {
                        if (cursor.moveToLast()) {
                            sdkVersion = cursor.getString(cursor.getColumnIndex("sdkversion"));
                        }
                        cursor.close();
                        cursor = null;
                    }
                    // The swap happens only when this app is not already at slot 0; the previous
                    // occupant of slot 0 takes this app's slot.
                    if (packageInfo.packageName.equals(context.getPackageName()) && i != 0) {
                        String oldFirst = versions[0];
                        versions[0] = sdkVersion;
                        versions[i] = oldFirst;
                    } else {
                        versions[i] = sdkVersion;
                    }
                } catch (Exception e) {
                    SaishuKusanagi.error(TAG, "the package name (" + r.serviceInfo.packageName + ") is not found or is dead", e);
                } finally {
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Exception e) {
                            SaishuKusanagi.error(TAG, "cursor close error", e);
                        }
                        cursor = null;
                    }
                }
                // i is incremented outside the try block, so a failing package still consumes its
                // slot and later packages keep their positions.
                i++;
            }
            return versions;
        } else {
            return null;
        }
    }

    /**
     * Deletes the contents of the PROFIG URI in every PIVOT app's provider, then removes from this
     * app's "presage" shared preferences every key starting with "CS" or "timing". Other
     * preference keys are kept, and a null context does nothing.
     */
    public static void clearCache(Context context) {
        if (context != null) {
            final io.presage.provider.KyoKusanagi presageResolver = new io.presage.provider.KyoKusanagi(context.getContentResolver());
            List<ResolveInfo> resolveInfo = queryPresageServices(context, "io.presage.PresageService.PIVOT");
            if (resolveInfo != null) {
                for (ResolveInfo r : resolveInfo) {
                    try {
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                                r.serviceInfo.packageName, PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
                        ProviderInfo presageProviderInfo = findPresageProvider(packageInfo);
                        // Unlike the other loops, a package without the provider is skipped here
                        // without throwing.
                        if (presageProviderInfo != null) {
                            Uri profigUri = PresageProvider.buildUri(PresageProvider.KyoKusanagi.PROFIG, presageProviderInfo.authority);
                            if (profigUri != null) {
                                presageResolver.delete(profigUri, null, null);
                            }
                        }
                    } catch (Exception e) {
                        SaishuKusanagi.error(TAG, "the package name (" + r.serviceInfo.packageName + ") is not found or is dead", e);
                    }
                }
            }
            SharedPreferences sharedPreference = context.getSharedPreferences("presage", Context.MODE_PRIVATE);
            if (sharedPreference != null) {
                // getAll gives a snapshot map, and removals go through a separate editor applied
                // in one commit after the loop, so the map being iterated is not changed.
                Map<String, ?> allKeys = sharedPreference.getAll();
                if (allKeys != null) {
                    SharedPreferences.Editor editor = sharedPreference.edit();
                    for (Entry<String, ?> entry : allKeys.entrySet()) {
                        String key = entry.getKey();
                        // The prefix test is case-sensitive: "CS_1" and "timing_x" are removed,
                        // "cs_1" is kept.
                        if (key != null && (key.startsWith("CS") || key.startsWith("timing"))) {
                            editor.remove(key);
                        }
                    }
                    // commit writes the removals synchronously before clearCache returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Writes aaid as a k/v row to the AAID URI of every PIVOT app's provider, passing the value
     * unchanged. A failure for one package is logged and the loop continues; a null context does
     * nothing.
     */
    public static void saveAaid(Context context, String aaid) {
        if (context != null) {
            final io.presage.provider.KyoKusanagi presageResolver = new io.presage.provider.KyoKusanagi(context.getContentResolver());
            List<ResolveInfo> resolveInfo = queryPresageServices(context, "io.presage.PresageService.PIVOT");
            if (resolveInfo == null) {
                return;
            }
            for (ResolveInfo ri : resolveInfo) {
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                            ri.serviceInfo.packageName, PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
                    ProviderInfo presageProviderInfo = findPresageProvider(packageInfo);
                    ContentValues cv = new ContentValues();
                    cv.put("k", "aaid");
                    cv.put("v", aaid);
                    presageResolver.update(
                            PresageProvider.buildUri(
                                    PresageProvider.KyoKusanagi.AAID,
                                    presageProviderInfo.authority),
                            cv, null,
                            null);
                } catch (Exception e) {
                    SaishuKusanagi.error(TAG, "the package name (" + ri.serviceInfo.packageName + ") is not found or is dead", e);
                }
            }
        }
    }

    /**
     * Pairs a key with an update time in milliseconds, used to keep the newest key per package
     * while merging tables.
     */
    private static class ApiKeyInfo {
        public String apiKey;
        public long updateTime;
    }

    /**
     * Runs in three phases. First it builds a map from package to key: build-below-100 apps
     * contribute their meta-data key stamped with the current time, and build-100-plus apps
     * contribute every row of their key table, keeping the newest update_time per package. Next it
     * drops packages that no longer resolve the PIVOT action. Last, for each build-100-plus app it
     * deletes rows for packages outside the map, sends an update for each mapped package, and
     * deletes its PROFIG contents when its own key differs from the one in MY_PROFIG_APIKEY.
     */
    public static void syncApiKey(Context context) {
        if (context != null) {
            final io.presage.provider.KyoKusanagi presageResolver = new io.presage.provider.KyoKusanagi(context.getContentResolver());
            PackageManager pm = null;
            try {
                pm = context.getPackageManager();
                if (pm == null) {
                    return;
                }
            } catch (Exception e) {
                SaishuKusanagi.error(TAG, "the PackageManager is not found or is dead", e);
                return;
            }
            SaishuKusanagi.debug(TAG, "sync api key");
            List<ResolveInfo> allResolveInfos = queryPresageServices(context, "io.presage.PresageService.PIVOT");
            if (allResolveInfos == null) {
                return;
            }
            // Only build-100-plus apps have key tables, so only they are rewritten in the last
            // phase.
            List<ResolveInfo> sdK100PlusResolveInfos = new ArrayList<ResolveInfo>();
            Map<String, ApiKeyInfo> validApiKeys = new HashMap<String, ApiKeyInfo>();
            for (ResolveInfo r : allResolveInfos) {
                try {
                    PackageInfo packageInfo = pm.getPackageInfo(
                            r.serviceInfo.packageName, PackageManager.GET_PROVIDERS);
                    ProviderInfo providerInfo = findPresageProvider(packageInfo);
                    Cursor cursor = null;
                    int sdkBuild = -1;
                    try {
                        cursor = presageResolver.query(PresageProvider.buildUri(PresageProvider.KyoKusanagi.SDK_BUILD, providerInfo.authority), null, null,
                                null, null);
                        // query again if the first attempt returned no cursor
                        if (cursor == null) {
                            cursor = presageResolver.query(PresageProvider.buildUri(PresageProvider.KyoKusanagi.SDK_BUILD,
                                    providerInfo.authority), null, null, null,
                                    null);
                        }
                        if (cursor != null) {
                            if (cursor.moveToLast()) {
                                sdkBuild = cursor.getInt(cursor.getColumnIndex("sdkbuild"));
                            }
                            cursor.close();
                            cursor = null;
                        }
                    } catch (Exception e) {
                        SaishuKusanagi.error(TAG, "can not get sdk build version", e);
                    } finally {
                        if (cursor != null) {
                            try {
                                cursor.close();
                            } catch (Exception e) {
                                SaishuKusanagi.error(TAG, "cursor close error", e);
                            }
                            cursor = null;
                        }
                    }

                    if (sdkBuild == -1) {
                        SaishuKusanagi.warn(TAG, "can not get sdk build version");
                        continue;
                    }

                    // A build-below-100 app has no key table, so its key comes from the manifest
                    // meta-data as in updateCacheProfig.
                    if (sdkBuild < 100) {
                        String pkg = r.serviceInfo.packageName;
                        String apiKey = null;
                        Bundle metadata = readMetaData(context, pkg);
                        if (metadata != null) {
                            Object objAPIKey = metadata.get("presage_key");
                            if (objAPIKey != null) {
                                apiKey = objAPIKey.toString();
                            }
                            if (apiKey != null && !apiKey.isEmpty()) {
                                ApiKeyInfo apiKeyInfo = new ApiKeyInfo();
                                apiKeyInfo.apiKey = apiKey;
                                // Meta-data carries no time, so the current time is used; put then
                                // overwrites any entry for the package unconditionally, whereas
                                // table rows below replace an entry only when strictly newer.
                                apiKeyInfo.updateTime = System
                                        .currentTimeMillis();
                                validApiKeys.put(pkg, apiKeyInfo);
                            }
                        }
                    } else {
                        sdK100PlusResolveInfos.add(r);
                        cursor = null;
                        try {
                            cursor = presageResolver.query(
                                    PresageProvider.buildUri(PresageProvider.KyoKusanagi.APIKEY, providerInfo.authority),
                                    null,
                                    null, null,
                                    null);

                            if (cursor == null) {
                                cursor = presageResolver.query(
                                        PresageProvider.buildUri(PresageProvider.KyoKusanagi.APIKEY, providerInfo.authority),
                                        null, null,
                                        null, null);
                            }

                            if (cursor != null) {
                                // Rows are read from every app's table, so one package can appear
                                // several times. Example: table A has (p, K1, 1000) and table B
                                // has (p, K2, 2000), so K2 is kept; with equal times the first
                                // seen stays because the comparison is strict.
                                while (cursor.moveToNext()) {
                                    ApiKeyInfo apiKeyInfo = new ApiKeyInfo();
                                    String pkg = cursor.getString(cursor.getColumnIndex("package"));
                                    // Rows without a package cannot be keyed and are skipped.
                                    if (pkg == null) {
                                        continue;
                                    }
                                    apiKeyInfo.apiKey = cursor.getString(cursor.getColumnIndex("apikey"));
                                    apiKeyInfo.updateTime = cursor.getLong(cursor
                                            .getColumnIndex("update_time"));
                                    if (!validApiKeys.containsKey(pkg)) {
                                        validApiKeys.put(pkg, apiKeyInfo);
                                    } else {
                                        if (apiKeyInfo.updateTime > validApiKeys.get(pkg).updateTime) {
                                            validApiKeys.put(pkg, apiKeyInfo);
                                        }
                                    }
                                }
                                cursor.close();
                                cursor = null;
                            }
                        } catch (Exception e) {
                            SaishuKusanagi.error(TAG, "the package name (" + r.serviceInfo.packageName + ") is not found or is dead", e);
                        } finally {
                            if (cursor != null) {
                                try {
                                    cursor.close();
                                } catch (Exception e) {
                                    SaishuKusanagi.error(TAG, "cursor close error", e);
                                }
                                cursor = null;
                            }
                        }
                    }
                } catch (Exception e) {
                    SaishuKusanagi.error(TAG, "the package name (" + r.serviceInfo.packageName + ") is not found or is dead", e);
                }
            }

            // The map is never null here; an empty map ends the sync before any row is deleted or
            // updated.
            if (validApiKeys == null || validApiKeys.isEmpty()) {
                return;
            }

            // Iterator.remove lets entries be dropped during iteration without a
            // ConcurrentModificationException.
            Iterator<Entry<String, ApiKeyInfo>> iterator = validApiKeys
                    .entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, ApiKeyInfo> entry = iterator.next();
                boolean isInstalled = false;
                for (ResolveInfo info : allResolveInfos) {
                    if (info.serviceInfo == null)
                        continue;
                    // A package counts as installed only if it still resolves the PIVOT action in
                    // the list fetched at the start, so one that dropped the service is treated as
                    // uninstalled too.
                    if (entry.getKey().equals(info.serviceInfo.packageName)) {
                        isInstalled = true;
                        break;
                    }
                }
                if (!isInstalled) {
                    SaishuKusanagi.debug(TAG, entry.getKey() + " already uninstalled");
                    iterator.remove();
                }
            }

            for (ResolveInfo r : sdK100PlusResolveInfos) {
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                            r.serviceInfo.packageName, PackageManager.GET_PROVIDERS);
                    ProviderInfo presageProviderInfo = findPresageProvider(packageInfo);
                    Uri apiKeyProviderUri = PresageProvider.buildUri(PresageProvider.KyoKusanagi.APIKEY, presageProviderInfo.authority);
                    if (apiKeyProviderUri == null) {
                        apiKeyProviderUri = PresageProvider.buildUri(PresageProvider.KyoKusanagi.APIKEY, presageProviderInfo.authority);
                    }
                    if (apiKeyProviderUri == null) {
                        continue;
                    }

                    // Only the package column is needed to decide which rows to delete.
                    Cursor keys = presageResolver.query(apiKeyProviderUri,
                            new String[] { "package" }, null, null, null);
                    if (keys != null) {
                        while (keys.moveToNext()) {
                            String pkg = keys.getString(keys
                                    .getColumnIndex("package"));
                            if (!validApiKeys.containsKey(pkg)) {
                                SaishuKusanagi.error(TAG, pkg +" is already uninstalled");
                                // The package is bound as a selection argument rather than
                                // concatenated into the clause.
                                presageResolver.delete(apiKeyProviderUri, "package = ?",
                                        new String[] { pkg });
                            }
                        }
                        keys.close();
                        keys = null;
                    }

                    // Each merged entry is sent to every build-100-plus app's table, so those
                    // tables all receive the same key set.
                    for (Entry<String, ApiKeyInfo> entry : validApiKeys
                            .entrySet()) {
                        ContentValues cv = new ContentValues();
                        cv.put("package", entry.getKey());
                        cv.put("apikey", entry.getValue().apiKey);
                        cv.put("update_time", entry.getValue().updateTime);
                        presageResolver.update(apiKeyProviderUri, cv, null, null);
                    }

                    // Only this app's own key is compared with its stored profig key; no merged
                    // entry or a null key skips the check.
                    ApiKeyInfo updatedUpdatedApiKey = validApiKeys.get(r.serviceInfo.packageName);
                    if (updatedUpdatedApiKey == null) {
                        continue;
                    }
                    String apiKey = updatedUpdatedApiKey.apiKey;
                    if (apiKey == null) {
                        continue;
                    }

                    Uri myProfigApiKeyUri = PresageProvider
                            .buildUri(PresageProvider.KyoKusanagi.MY_PROFIG_APIKEY, presageProviderInfo.authority);
                    if (myProfigApiKeyUri == null) {
                        myProfigApiKeyUri = PresageProvider
                                .buildUri(PresageProvider.KyoKusanagi.MY_PROFIG_APIKEY, presageProviderInfo.authority);
                    }
                    if (myProfigApiKeyUri == null) {
                        continue;
                    }
                    // Stays null when the query fails or returns no row, and then the PROFIG
                    // contents are left alone.
                    String oldApiKey = null;
                    Cursor cursor = null;
                    try {

                        cursor = presageResolver.query(myProfigApiKeyUri, null, null,
                                null, null);

                        if (cursor != null) {
                            if (cursor.moveToLast()) {
                                oldApiKey = cursor.getString(cursor.getColumnIndex("v"));
                            }
                            cursor.close();
                            cursor = null;
                        }
                    } catch (Exception e) {
                        SaishuKusanagi.error(TAG, "the package name (" + r.serviceInfo.packageName + ") is not found or is dead", e);
                    } finally {
                        if (cursor != null) {
                            try {
                                cursor.close();
                            } catch (Exception e) {
                                SaishuKusanagi.warn(TAG, "cursor close error");
                            }
                            cursor = null;
                        }
                    }
                    // A changed key deletes that app's PROFIG contents, so it holds no profig
                    // stored under the old key.
                    if (oldApiKey != null) {
                        if (!apiKey.equals(oldApiKey)) {
                            SaishuKusanagi.info(TAG, "api key is changed");

                            Uri profigUri = io.presage.provider.PresageProvider.buildUri(
                                    io.presage.provider.PresageProvider.KyoKusanagi.PROFIG,
                                    presageProviderInfo.authority);
                            presageResolver.delete(profigUri, null, null);
                        }
                    }

                } catch (Exception e) {
                    SaishuKusanagi.error(TAG, "the package name (" + r.serviceInfo.packageName + ") is not found or is dead", e);
                }
            }
        }
    }

    /**
     * Returns true when the last row of this app's own PROFIG_JSON URI has a non-null v. No
     * cursor, no rows, a null v, or any exception during the query gives false, as does a null
     * context.
     */
    public static boolean isProfigSaved(Context context) {
        if (context == null) {
            return false;
        }
        String profigJsonString = null;
        Cursor cursor = null;
        try {
            cursor = new io.presage.provider.KyoKusanagi(context.getContentResolver()).query(PresageProvider.buildUri(
                    PresageProvider.KyoKusanagi.PROFIG_JSON, PresageProvider.getAuthority(context)),
                    null, null, null, null);
            if (cursor == null) {
                cursor = new io.presage.provider.KyoKusanagi(context.getContentResolver()).query(
                        PresageProvider.buildUri(PresageProvider.KyoKusanagi.PROFIG_JSON,
                                PresageProvider.getAuthority(context)), null, null, null, null);
            }
            if (cursor != null) {
                if (cursor.moveToLast()) {
                    profigJsonString = cursor.getString(cursor
                            .getColumnIndex("v"));
                }
                cursor.close();
                cursor = null;
            }
        } catch (Exception e) {
            SaishuKusanagi.error(TAG, "isProfigSaved error", e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    SaishuKusanagi.error(TAG, "close cursor error", e);
                };
                cursor = null;
            }
        }
        return profigJsonString != null;
    }
}
