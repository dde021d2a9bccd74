package com.android.xone.statesaver;

import android.os.Parcel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;

/**
 * Stores a PersistableBundleCompat in a file as its parcel bytes, after a header with a magic
 * number and a version. A file written with another version is refused, since parcel bytes are
 * only readable by the same code that wrote them.
 */
public class BundleBinaryFile {
    private static final int MAGIC = 0x58424E44; // "XBND"

    private final File file;
    private final int nVersion;

    public BundleBinaryFile(File file, int nVersion) {
        this.file = file;
        this.nVersion = nVersion;
    }

    public void write(PersistableBundleCompat bundle) throws IOException {
        final Parcel parcel = Parcel.obtain();
        final byte[] data;
        try {
            bundle.writeToParcel(parcel, 0);
            data = parcel.marshall();
        } finally {
            parcel.recycle();
        }
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            out.writeInt(MAGIC);
            out.writeInt(nVersion);
            out.writeInt(data.length);
            out.write(data);
        } finally {
            out.close();
        }
    }

    public PersistableBundleCompat read() throws IOException, ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
        final byte[] data;
        final DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            if (in.readInt() != MAGIC)
                throw new IOException("Not a bundle file: " + file.getAbsolutePath());
            final int nFileVersion = in.readInt();
            if (nFileVersion != nVersion)
                throw new IOException("Bundle file version " + nFileVersion + " found, " + nVersion + " expected: " + file.getAbsolutePath());
            final int nLength = in.readInt();
            if (nLength < 0)
                throw new IOException("Corrupt bundle file: " + file.getAbsolutePath());
            data = new byte[nLength];
            in.readFully(data);
        } finally {
            in.close();
        }
        final Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            final PersistableBundleCompat bundle = PersistableBundleCompat.CREATOR.createFromParcel(parcel);
            if (bundle == null)
                throw new IOException("Empty bundle file: " + file.getAbsolutePath());
            // reads every value now, while the parcel is still open
            bundle.unparcel();
            return bundle;
        } finally {
            parcel.recycle();
        }
    }
}
