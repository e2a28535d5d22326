/*
 * Turns the check response JSON into a CheckResult, keeping only app entries whose fields pass
 * validation. parseCheckResult reads the top-level flags and device status, then hands the same
 * string to parseApps, which parses it again and walks the apps array. URLs go through resolveUrl
 * and must then start with https. App ops, denied ops and permissions are cut down to small
 * allowlists, and required packages to valid, distinct names other than the entry's own.
 */
package app.ui;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.SetsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Parses and validates the check response's app list, dropping any invalid entry. */
public abstract class AppListParser {

    /**
     * parseCheckResult replaces any device value outside this set with none.
     */
    public static final Set<String> VALID_STATUSES = SetsKt.setOf(new String[]{"pending", "approved", "revoked", "clash"});

    /** Standard Android package name: dot-separated, each segment letter-led. */
    public static final Regex PACKAGE_NAME_PATTERN =
            new Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");
    /**
     * The digest is lowercased before this check, so 64 uppercase hex characters also pass.
     */
    public static final Regex SHA256_PATTERN = new Regex("[0-9a-f]{64}");
    public static final Set<String> ALLOWED_APP_OPS = Collections.singleton("ACTIVATE_VPN");
    public static final Set<String> ALLOWED_DENY_APP_OPS = Collections.singleton("PICTURE_IN_PICTURE");
    public static final Set<String> ALLOWED_PERMISSIONS = Collections.singleton("RECORD_AUDIO");

    public static CheckResult parseCheckResult(final String json) throws JSONException {
        final var obj = new JSONObject(json);
        final Boolean registered;
        // get throws JSONException when registered is missing, and a present non-boolean value
        // raises IllegalArgumentException.
        final var registeredValue = obj.get("registered");
        registered = registeredValue instanceof Boolean reg ? reg : null;
        if (registered == null) throw new IllegalArgumentException("registered");
        final var carValue = obj.opt("car");
        // A missing or non-boolean car flag copies registered.
        final boolean car = carValue instanceof Boolean c ? c : registered;
        var device = obj.optString("device");
        if (!VALID_STATUSES.contains(device)) device = null;
        // A missing or unrecognized device value ends up as none, so device is never null.
        if (device == null) device = "none";
        return new CheckResult(registered, car, device, parseApps(json));
    }

    public static boolean isHttpsUrl(final String url) {
        return url.startsWith("https://");
    }

    /**
     * Entries that fail a check are skipped rather than failing the parse, and the rest keep their
     * array order. A missing apps array throws JSONException.
     */
    public static ArrayList<PackageOp> parseApps(final String json) throws JSONException {
        final var arr = new JSONObject(json).getJSONArray("apps");
        final var seen = new HashSet<String>();
        final var out = new ArrayList<PackageOp>();
        final var len = arr.length();
        for (int i = 0; i < len; i++) {
            final var app = arr.optJSONObject(i);
            if (app == null) continue;
            final var packageName = app.optString("package");
            if (!PACKAGE_NAME_PATTERN.matches(packageName)) continue;
            // The name is recorded before the other checks, so if the first entry for a package is
            // dropped later, its duplicates are still skipped.
            if (!seen.add(packageName)) continue;               // duplicate package name
            final var versionCodeValue = app.opt("versionCode");
            // Only an Integer value is accepted here. size accepts any Number, and a fraction is
            // cut off, so 12.9 becomes 12.
            final var versionCode = versionCodeValue instanceof Integer i1 ? i1 : null;
            if (versionCode == null) continue;
            final var sizeValue = app.opt("size");
            final var size = sizeValue instanceof Number n ? n.longValue() : null;
            if (size == null) continue;
            // VIP entries may omit the apk URL.
            final String apk;
            // A vip entry with no apk keeps an empty apk string. A vip entry that does give one
            // must pass the same https check as the rest.
            if (app.optBoolean("vip", false) && app.optString("apk").isEmpty()) {
                apk = "";             // no apk URL
            } else {
                final var rawApk = resolveUrl(app.optString("apk"));
                if (rawApk == null) continue;
                apk = isHttpsUrl(rawApk) ? rawApk : null;  // apk must be https
                if (apk == null) continue;
            }
            final var sha256 = app.optString("sha256").toLowerCase(Locale.ROOT);
            // A zero or negative versionCode or size drops the entry, as does a digest that is not
            // 64 lowercase hex characters.
            if (versionCode <= 0 || size <= 0 || !SHA256_PATTERN.matches(sha256)) continue;
            final var name = app.optString("name");
            final var nameFallback = StringsKt.isBlank(name) ? packageName : name;
            final var versionName = app.optString("versionName");
            // When versionName is unusable, the version code is shown instead, e.g. 42 becomes
            // "42".
            final var versionNameFallback = StringsKt.isBlank(versionName)
                    ? String.valueOf(versionCode) : versionName;
            final var description = app.optString("description");
            final var rawIcon = resolveUrl(app.optString("icon"));
            // Unlike apk, a bad or non-https icon does not drop the entry; iconUrl just becomes an
            // empty string.
            var iconUrl = rawIcon == null ? null : (isHttpsUrl(rawIcon) ? rawIcon : null);
            if (iconUrl == null) iconUrl = "";
            final var appOpsArray = app.optJSONArray("appOps");
            List<String> appOpsList = CollectionsKt.emptyList();
            if (appOpsArray != null) {
                final var list = RangesKt.until(0, appOpsArray.length());
                final var array = new ArrayList<String>(CollectionsKt.collectionSizeOrDefault(list, 10));
                final var iterator = (IntIterator) list.iterator();
                while (iterator.hasNext()) array.add(appOpsArray.optString(iterator.nextInt()));
                final var inner = new ArrayList<String>();
                // Op names outside the allowlist are dropped without notice, and denyAppOps and
                // permissions below are filtered the same way.
                for (final var elem : array) if (ALLOWED_APP_OPS.contains(elem)) inner.add(elem);
                appOpsList = inner;
            }
            final var denyAppOps = app.optJSONArray("denyAppOps");
            List<String> denyOps = CollectionsKt.emptyList();
            if (denyAppOps != null) {
                final var list3 = RangesKt.until(0, denyAppOps.length());
                final var array2 = new ArrayList<String>(CollectionsKt.collectionSizeOrDefault(list3, 10));
                final var iterator = (IntIterator) list3.iterator();
                while (iterator.hasNext()) array2.add(denyAppOps.optString(iterator.nextInt()));
                final var out3 = new ArrayList<String>();
                for (final var denyOp : array2) if (ALLOWED_DENY_APP_OPS.contains(denyOp)) out3.add(denyOp);
                denyOps = out3;
            }
            final var permissionsArray = app.optJSONArray("permissions");
            List<String> permissions = CollectionsKt.emptyList();
            if (permissionsArray != null) {
                final var indices = RangesKt.until(0, permissionsArray.length());
                final var permissionsRaw = new ArrayList<String>(CollectionsKt.collectionSizeOrDefault(indices, 10));
                final var iterator = (IntIterator) indices.iterator();
                while (iterator.hasNext()) permissionsRaw.add(permissionsArray.optString(iterator.nextInt()));
                final var out4 = new ArrayList<String>();
                for (final var e3 : permissionsRaw) if (ALLOWED_PERMISSIONS.contains(e3)) out4.add(e3);
                permissions = out4;
            }
            final var batteryWhitelist = app.optBoolean("batteryWhitelist", false);
            final var requiresArray = app.optJSONArray("requires");
            List<String> requires = CollectionsKt.emptyList();
            if (requiresArray != null) {
                final var indices2 = RangesKt.until(0, requiresArray.length());
                final var raw = new ArrayList<String>(CollectionsKt.collectionSizeOrDefault(indices2, 10));
                final var iterator = (IntIterator) indices2.iterator();
                while (iterator.hasNext()) raw.add(requiresArray.optString(iterator.nextInt()));
                final var out5 = new ArrayList<String>();
                for (final var value : raw) {
                    // Invalid names and self-references are removed, and the LinkedHashSet drops
                    // repeats while keeping first-seen order.
                    if (PACKAGE_NAME_PATTERN.matches(value) && !value.equals(packageName)) out5.add(value);
                }
                requires = CollectionsKt.toList(new LinkedHashSet<>(out5));
            }
            // The vip flag is read from the entry again, defaulting to false.
            out.add(new PackageOp(nameFallback, packageName, versionNameFallback, versionCode, size,
                    description, iconUrl, apk, sha256, appOpsList, denyOps, permissions, batteryWhitelist,
                    requires, app.optBoolean("vip", false)));
        }
        return out;
    }

    /** Resolves a possibly-relative URL against the check endpoint URL. */
    public static String resolveUrl(final String url) {
        // Input for which StringsKt.isBlank holds yields null. URI.resolve leaves an absolute URL as given,
        // while a relative one such as icons/a.png resolves against the fixed check endpoint. Any
        // parse failure also yields null.
        if (StringsKt.isBlank(url)) return null;
        try {
            return new URI("https://directory.example/api/v2/check").resolve(StringsKt.trim((CharSequence) url).toString()).toString();
        } catch (final Exception e) {
            return null;
        }
    }
}
