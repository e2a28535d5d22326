/*
 * Holds the parsed check response as an immutable value. equals, hashCode and toString cover the
 * same four fields, so two responses with equal flags, device status and app list compare and hash
 * equal.
 */
package app.ui;

import java.util.ArrayList;

/** The check response: registration flags, the device's status, and the app list. */
public final class CheckResult {
    public final boolean registered;
    public final boolean car;
    public final String device;                   // "pending" | "approved" | "revoked" | "clash" | "none"
    public final ArrayList<PackageOp> apps;

    public CheckResult(final boolean registered, final boolean car, final String device,
                       final ArrayList<PackageOp> apps) {
        this.registered = registered;
        this.car = car;
        this.device = device;
        this.apps = apps;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof CheckResult)) return false;
        final CheckResult other = (CheckResult) o;
        // device is compared with equals, so it must be non-null; parseCheckResult always supplies
        // at least none.
        return registered == other.registered && car == other.car
                && device.equals(other.device) && apps.equals(other.apps);
    }

    @Override
    public int hashCode() {
        // Each step adds the next field's hash to the running total and multiplies by 31, covering
        // the same fields as equals.
        int result = Boolean.hashCode(registered) * 31;
        result = (Boolean.hashCode(car) + result) * 31;
        result = (device.hashCode() + result) * 31;
        return apps.hashCode() + result;
    }

    @Override
    public String toString() {
        return "Check(registered=" + registered + ", car=" + car + ", device=" + device + ", apps=" + apps + ")";
    }
}
