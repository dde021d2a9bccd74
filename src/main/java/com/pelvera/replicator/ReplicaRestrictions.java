/*
 * Holds replication restrictions read from a license.ini file: whether data and files may be
 * replicated over a mobile network, plus lists of allowed hours and weekdays. The constructor
 * starts with both flags allowed and both lists empty. refreshRestrictions reads JSON values
 * stored under keys made of "Restriction" plus a suffix, and overwrites only the settings whose
 * entry is non-empty. The object also travels as a Parcelable, written and read in one fixed
 * order: path, two flags, two arrays.
 */
package com.pelvera.replicator;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.ExceptionUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import xone.utils.IniFileHandler;
import xone.utils.JsonUtils;

public class ReplicaRestrictions implements Parcelable {

	private static final String RESTRICTION = "Restriction";

	private final File fLicense;

	private boolean bAllowReplicatingDataWithMobileNetwork;
	private boolean bAllowReplicatingFilesWithMobileNetwork;

	private String[] sAllowedHours;
	private String[] sAllowedWeekdays;

	public ReplicaRestrictions(final String licenseEncryptionPath) {
		final String licSuffix = "license.ini";
		// The file is named license.ini inside the given directory.
		fLicense = new File(licenseEncryptionPath, licSuffix);

		bAllowReplicatingDataWithMobileNetwork = true;
		bAllowReplicatingFilesWithMobileNetwork = true;

		sAllowedHours = new String[]{};
		sAllowedWeekdays = new String[]{};
	}

	/**
	 * Synchronized on this object, so two refreshes never interleave their field writes.
	 */
	public synchronized void refreshRestrictions() {
		try {

			final IniFileHandler iniFileHandler = new IniFileHandler(fLicense);
			String jsonRestriction = getJsonRestriction(iniFileHandler, "WithMobileNetwork");

			if (!TextUtils.isEmpty(jsonRestriction)) {
				final JSONObject withMobile = new JSONObject(jsonRestriction);

				// A missing "files" or "data" key falls back to true, that is, allowed.
				bAllowReplicatingFilesWithMobileNetwork =
						JsonUtils.SafeGetBoolean(withMobile, "files", true);

				bAllowReplicatingDataWithMobileNetwork =
						JsonUtils.SafeGetBoolean(withMobile, "data", true);
			}

			jsonRestriction = getJsonRestriction(iniFileHandler, "AllowedHours");

			if (!TextUtils.isEmpty(jsonRestriction)) {
				final JSONObject allowedHours = new JSONObject(jsonRestriction);

				// null is passed as the fallback, so this field can become null instead of empty.
				sAllowedHours = JsonUtils.SafeGetStringArray(allowedHours, "allowedHours", null);
			}

			jsonRestriction = getJsonRestriction(iniFileHandler, "AllowedWeekdays");

			if (!TextUtils.isEmpty(jsonRestriction)) {
				final JSONObject allowedWeekdays = new JSONObject(jsonRestriction);

				sAllowedWeekdays = JsonUtils.SafeGetStringArray(allowedWeekdays, "allowedWeekdays", null);
			}

		} catch (JSONException | IOException e) {
			// JSON and IO errors are rethrown unchecked; fields already set before the failure
			// keep their new values.
			throw ExceptionUtils.throwUnchecked(e);
		}

	}

	private String getJsonRestriction(final IniFileHandler iniFileHandler, final String suffix) {
		// For example, the suffix "AllowedHours" reads the key "RestrictionAllowedHours".
		return iniFileHandler.getValue(RESTRICTION + suffix);
	}

	public boolean isReplicaFilesWithMobileDataAllowed() {
		return bAllowReplicatingFilesWithMobileNetwork;
	}

	public boolean isReplicaDataWithMobileDataAllowed() {
		return bAllowReplicatingDataWithMobileNetwork;
	}

	/* PARCELABLE IMPLEMENTATION */

	public static final Creator<ReplicaRestrictions> CREATOR = new Creator<ReplicaRestrictions>() {
		@Override
		public ReplicaRestrictions createFromParcel(Parcel in) {
			return new ReplicaRestrictions(in);
		}

		@Override
		public ReplicaRestrictions[] newArray(int size) {
			return new ReplicaRestrictions[size];
		}
	};

	protected ReplicaRestrictions(final Parcel in) {
		final String license = in.readString();

		if (license == null) {
			// A path is always written by writeToParcel, so a null here means the parcel does not
			// hold this object.
			throw new IllegalArgumentException("Empty license.ini path while restoring parcelable object");
		}

		fLicense = new File(license);

		// Any non-zero byte means true; these reads must stay in the same order as writeToParcel.
		bAllowReplicatingDataWithMobileNetwork = (in.readByte() != 0);
		bAllowReplicatingFilesWithMobileNetwork = (in.readByte() != 0);

		sAllowedHours = in.createStringArray();
		sAllowedWeekdays = in.createStringArray();
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {

		dest.writeString(fLicense.getAbsolutePath());
		dest.writeByte((byte) (bAllowReplicatingDataWithMobileNetwork ? 1 : 0));
		dest.writeByte((byte) (bAllowReplicatingFilesWithMobileNetwork ? 1 : 0));

		// Android's Parcel also writes null arrays, and createStringArray reads them back as null.
		dest.writeStringArray(sAllowedHours);
		dest.writeStringArray(sAllowedWeekdays);
	}

	@Override
	public int describeContents() {
		return 0;
	}

}
