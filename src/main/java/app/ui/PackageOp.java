/*
 * One catalog entry as AppListParser validated it: what to show on its card, where its apk lives
 * with its size and SHA-256, the app ops, permissions and battery whitelist to grant after install,
 * and the packages it requires.
 */
package app.ui;

import java.util.List;

public final class PackageOp {
    public final String name;
    public final String packageName;
    public final String versionName;
    public final int versionCode;
    public final long size;
    public final String description;
    public final String iconUrl;
    public final String apk;
    public final String sha256;
    public final List<String> allowOps;
    public final List<String> ignoreOps;
    public final List<String> permissions;
    public final boolean whitelistBattery;
    public final List<String> requires;
    public final boolean vip;

    public PackageOp(String name, String packageName, String versionName, int versionCode, long size,
                     String description, String iconUrl, String apk, String sha256, List<String> allowOps,
                     List<String> ignoreOps, List<String> permissions, boolean whitelistBattery,
                     List<String> requires, boolean vip) {
        this.name = name;
        this.packageName = packageName;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.size = size;
        this.description = description;
        this.iconUrl = iconUrl;
        this.apk = apk;
        this.sha256 = sha256;
        this.allowOps = allowOps;
        this.ignoreOps = ignoreOps;
        this.permissions = permissions;
        this.whitelistBattery = whitelistBattery;
        this.requires = requires;
        this.vip = vip;
    }

    public boolean isVip() {
        return vip;
    }
}
