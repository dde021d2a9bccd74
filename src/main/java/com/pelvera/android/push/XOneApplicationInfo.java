/*
 * Describes one app folder: title, notification flag, path, installed flag and CRC32 checksums of
 * its app.ini and license.ini. The checksums are taken once at construction, so isSameCrcChecksum
 * can later tell whether either file has changed on disk. The object is Parcelable, and the Parcel
 * constructor reads fields in exactly the order writeToParcel writes them.
 */
package com.pelvera.android.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class XOneApplicationInfo implements Parcelable
{
    /**
     * Parcelable factory that rebuilds instances through the Parcel constructor.
     */
    public static final Creator<XOneApplicationInfo> CREATOR = new Creator<XOneApplicationInfo>()
    {
        @Override
        public XOneApplicationInfo createFromParcel(final Parcel in)
        {
            return new XOneApplicationInfo(in);
        }

        @Override
        public XOneApplicationInfo[] newArray(final int size)
        {
            return new XOneApplicationInfo[size];
        }
    };

    private final String sTitle;
    private final boolean bShowNotify;

    private final File fAppPath;

    private final File fAppIniPath;
    private final File fLicenseIniPath;

    private final String sAppIniCrcChecksum;
    private final String sLicenseIniCrcChecksum;

    /**
     * Not final so it can be changed after construction; starts false in the file-based
     * constructor.
     */
    private boolean bIsInstalled;

    /**
     * Read order: title, notify byte, app path, app.ini path, license.ini path, both checksums,
     * installed byte. A null path throws NullPointerException.
     */
    protected XOneApplicationInfo(final Parcel parcel)
    {
        sTitle = parcel.readString();
        bShowNotify = parcel.readByte() != 0;

        final String sAppPath = parcel.readString();
        final String sAppIniPath = parcel.readString();
        final String sLicenseIniPath = parcel.readString();

        if(sAppPath == null) throw new NullPointerException("Empty app path when restoring parcelable");
        else if(sAppIniPath == null) throw new NullPointerException("Empty app.ini path when restoring parcelable");
        else if(sLicenseIniPath == null) throw new NullPointerException("Empty license.ini path when restoring parcelable");

        fAppPath = new File(sAppPath);
        fAppIniPath = new File(sAppIniPath);
        fLicenseIniPath = new File(sLicenseIniPath);

        sAppIniCrcChecksum = parcel.readString();
        sLicenseIniCrcChecksum = parcel.readString();

        bIsInstalled = parcel.readByte() != 0;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int i)
    {
        parcel.writeString(sTitle);
        parcel.writeByte((byte) (bShowNotify ? 1 : 0));

        // Paths are written as absolute strings, so a restored File always holds an absolute path.
        parcel.writeString(fAppPath.getAbsolutePath());

        parcel.writeString(fAppIniPath.getAbsolutePath());
        parcel.writeString(fLicenseIniPath.getAbsolutePath());

        parcel.writeString(sAppIniCrcChecksum);
        parcel.writeString(sLicenseIniCrcChecksum);

        parcel.writeByte((byte)(bIsInstalled ? 1: 0));
    }

    /**
     * Both ini paths are fixed under fAppPath and their checksums are computed right away; a
     * failure in Utils.getFileChecksum propagates to the caller.
     */
    public XOneApplicationInfo(final String sTitle, final boolean bShowNotify, final File fAppPath) throws IOException, NoSuchAlgorithmException
    {
        this.sTitle = sTitle;
        this.bShowNotify = bShowNotify;

        this.fAppPath = fAppPath;

        this.fAppIniPath = new File(fAppPath, "app.ini");
        this.fLicenseIniPath = new File(fAppPath, "license.ini");

        this.sAppIniCrcChecksum = Utils.getFileChecksum(fAppIniPath, "crc32", false);
        this.sLicenseIniCrcChecksum = Utils.getFileChecksum(fLicenseIniPath, "crc32", false);
    }

    public String getTitle()
    {
        return sTitle;
    }

    public boolean getShowNotify(){
        return bShowNotify;
    }

    public File getPath()
    {
        return fAppPath;
    }

    public void setInstalled(final boolean bInstalled)
    {
        bIsInstalled = bInstalled;
    }

    public boolean isInstalled(){
        return bIsInstalled;
    }

    /**
     * Recomputes the checksums from disk; app.ini is checked first, and a mismatch there returns
     * false without reading license.ini.
     */
    public boolean isSameCrcChecksum() throws IOException, NoSuchAlgorithmException
    {
        final String sOtherCrcChecksum = Utils.getFileChecksum(fAppIniPath, "crc32", false);
        if(sAppIniCrcChecksum.compareTo(sOtherCrcChecksum) != 0) return false;

        final String sOtherLicenseIniChecksum = Utils.getFileChecksum(fLicenseIniPath, "crc32", false);
        return sLicenseIniCrcChecksum.equals(sOtherLicenseIniChecksum);
    }
}
