/*
 * Content provider that exposes only the call() channel, offering device-key operations to one
 * caller package. Each request passes through method and VIN checks, then a uid and signature
 * check, before running under the provider's own identity. It then returns JSON strings or key
 * bytes in a Bundle. Every failure path returns null rather than throwing to the caller, and the
 * standard CRUD methods do nothing.
 */
package com.cyroza.geelystore;

import app.ui.DeviceInfo;
import app.ui.DeviceKey;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.util.Log;

import kotlin.Pair;

import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.SetsKt;

import org.json.JSONObject;

public final class SignerProvider extends ContentProvider {
	@Override
	public final boolean onCreate() {
		return true;
	}

	// Device-key operations for com.geely.supergeely, checked by calling uid and signature.
	//   method "sign"      -> Bundle{device: JSONObject}
	//   method "pack-sign" -> Bundle{device: JSONObject, packKey: JSONObject}
	//   method "unwrap"    -> Bundle{key: byte[]}  (unwrap the "wrappedKey" bytes from extras)
	@Override
	public final Bundle call(final String method, final String hexPayload, final Bundle extras) {
		final DeviceKey ds = DeviceKey.deviceInstance;
		final Context ctx = getContext();
		if (ctx == null) return null;
		// The string argument is normalized as a VIN; only "sign" and "pack-sign" require the
		// result to be non-null.
		final String vin = DeviceInfo.normalizeVin(hexPayload);
		final Set allowed = SetsKt.setOf(new String[] { "sign", "pack-sign", "unwrap" });
		// Unknown methods are rejected, as are sign requests whose VIN did not normalize.
		if (!allowed.contains(method) || !(method.equals("unwrap") || vin != null)) return null;
		final int uid = Binder.getCallingUid();
		final PackageManager pm = ctx.getPackageManager();
		// A uid can be shared by several packages, so the caller passes when any package under it
		// is the expected one.
		final String[] pkgs = pm.getPackagesForUid(uid);
		// Only com.geely.supergeely, signed with the same key as this app, may call in
		if (pkgs == null || !ArraysKt.contains(pkgs, "com.geely.supergeely")) return null;
		final int cmp = pm.checkSignatures(ctx.getPackageName(), "com.geely.supergeely");
		if (cmp != PackageManager.SIGNATURE_MATCH) return null;
		// Key operations run without the caller's identity; the finally block restores it on every
		// return path, including early returns and exceptions.
		final long ident = Binder.clearCallingIdentity();
		try {
			if (method.equals("sign")) {
				final JSONObject dev = ds.buildSignedCheck(ctx, vin, "com.geely.supergeely");
				if (dev == null) return null;
				final String key1 = "device";
				final String value1 = dev.toString();
				final Bundle out = new Bundle();
				out.putString(key1, value1);
				return out;
			}
			if (method.equals("pack-sign")) {
				final Pair built = ds.buildPackKey(ctx, vin);
				if (built == null) return null;
				// buildPackKey returns the device JSON as first and the pack key JSON as second.
				final JSONObject dev = (JSONObject) built.getFirst();
				final JSONObject pack = (JSONObject) built.getSecond();
				final String key2 = "device";
				final String vdev = dev.toString();
				final String key3 = "packKey";
				final String vpack = pack.toString();
				final Bundle out = new Bundle();
				out.putString(key2, vdev);
				out.putString(key3, vpack);
				return out;
			}
			// "unwrap": unwrap the wrapped key the caller passed in extras
			if (extras == null) return null;
			final byte[] wrapped = extras.getByteArray("wrappedKey");
			if (wrapped == null) return null;
			// Only wrapped keys of 256 to 512 bytes inclusive are accepted.
			if (wrapped.length < 256 || wrapped.length >= 513) return null;
			final byte[] kb = DeviceKey.wrapInstance.decryptWrapped(ctx, wrapped);
			final String key4 = "key";
			final Bundle out = new Bundle();
			out.putByteArray(key4, kb);
			return out;
		} catch (final Exception e) {
			// Log only the exception class, not the trace
			Log.w("SignerProvider", "Device key operation failed: " + e.getClass().getSimpleName());
			return null;
		} finally {
			Binder.restoreCallingIdentity(ident);
		}
	}

	/**
	 * Data queries and writes are not supported: they return null or zero rows.
	 */
	@Override public final Cursor query(final Uri u, final String[] p, final String s, final String[] a, final String o) { return null; }
	@Override public final String getType(final Uri u) { return null; }
	@Override public final Uri insert(final Uri u, final ContentValues v) { return null; }
	@Override public final int delete(final Uri u, final String s, final String[] a) { return 0; }
	@Override public final int update(final Uri u, final ContentValues v, final String s, final String[] a) { return 0; }
}
