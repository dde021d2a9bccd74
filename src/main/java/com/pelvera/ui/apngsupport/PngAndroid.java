package com.pelvera.ui.apngsupport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Reads PNG files, animated (APNG) or not. An animated file gives an AnimationDrawable with one
 * fully composed frame per APNG frame; a plain PNG gives a BitmapDrawable.
 */
public class PngAndroid {
    private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    private static final int DISPOSE_BACKGROUND = 1;
    private static final int DISPOSE_PREVIOUS = 2;
    private static final int BLEND_SOURCE = 0;

    private PngAndroid() {
    }

    private static class Chunk {
        final String sType;
        final byte[] data;

        Chunk(String sType, byte[] data) {
            this.sType = sType;
            this.data = data;
        }
    }

    private static class Frame {
        int nWidth;
        int nHeight;
        int nX;
        int nY;
        int nDelayMs;
        int nDispose;
        int nBlend;
        final List<byte[]> lstData = new ArrayList<>();
    }

    /**
     * Reads the whole stream (and closes it).
     */
    public static Drawable readDrawable(Context context, InputStream stream) throws IOException, PngException {
        final List<Chunk> lstChunks;
        try {
            lstChunks = readChunks(new DataInputStream(stream));
        } finally {
            stream.close();
        }
        if (lstChunks.isEmpty() || !"IHDR".equals(lstChunks.get(0).sType))
            throw new PngException("PNG file without IHDR chunk");
        final byte[] header = lstChunks.get(0).data;
        if (header.length < 13)
            throw new PngException("Bad IHDR chunk");
        final int nCanvasWidth = readInt(header, 0);
        final int nCanvasHeight = readInt(header, 4);

        // The chunks every frame needs to decode on its own (palette, transparency...).
        final List<Chunk> lstShared = new ArrayList<>();
        final List<Frame> lstFrames = new ArrayList<>();
        boolean bAnimated = false;
        Frame current = null;
        for (Chunk chunk : lstChunks) {
            switch (chunk.sType) {
                case "IHDR":
                case "IEND":
                    break;
                case "acTL":
                    bAnimated = true;
                    break;
                case "fcTL": {
                    if (chunk.data.length < 26)
                        throw new PngException("Bad fcTL chunk");
                    current = new Frame();
                    current.nWidth = readInt(chunk.data, 4);
                    current.nHeight = readInt(chunk.data, 8);
                    current.nX = readInt(chunk.data, 12);
                    current.nY = readInt(chunk.data, 16);
                    final int nDelayNum = ((chunk.data[20] & 0xFF) << 8) | (chunk.data[21] & 0xFF);
                    int nDelayDen = ((chunk.data[22] & 0xFF) << 8) | (chunk.data[23] & 0xFF);
                    if (nDelayDen == 0)
                        nDelayDen = 100;
                    current.nDelayMs = Math.max(10, nDelayNum * 1000 / nDelayDen);
                    current.nDispose = chunk.data[24];
                    current.nBlend = chunk.data[25];
                    lstFrames.add(current);
                    break;
                }
                case "IDAT":
                    if (current != null)
                        current.lstData.add(chunk.data);
                    break;
                case "fdAT":
                    if (current == null || chunk.data.length < 4)
                        throw new PngException("fdAT chunk outside a frame");
                    final byte[] data = new byte[chunk.data.length - 4];
                    System.arraycopy(chunk.data, 4, data, 0, data.length);
                    current.lstData.add(data);
                    break;
                default:
                    if (current == null)
                        lstShared.add(chunk);
                    break;
            }
        }

        if (!bAnimated || lstFrames.isEmpty()) {
            final byte[] png = rebuild(lstChunks);
            final Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
            if (bitmap == null)
                throw new PngException("Cannot decode PNG image");
            return new BitmapDrawable(context.getResources(), bitmap);
        }

        final AnimationDrawable animation = new AnimationDrawable();
        animation.setOneShot(false);
        final Bitmap canvasBitmap = Bitmap.createBitmap(nCanvasWidth, nCanvasHeight, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(canvasBitmap);
        final Paint copyPaint = new Paint();
        copyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        final Paint clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        for (Frame frame : lstFrames) {
            if (frame.lstData.isEmpty())
                continue;
            final byte[] png = buildFramePng(header, frame, lstShared);
            final Bitmap frameBitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
            if (frameBitmap == null)
                throw new PngException("Cannot decode APNG frame");
            final Bitmap previous = frame.nDispose == DISPOSE_PREVIOUS ? canvasBitmap.copy(Bitmap.Config.ARGB_8888, false) : null;
            canvas.drawBitmap(frameBitmap, frame.nX, frame.nY, frame.nBlend == BLEND_SOURCE ? copyPaint : null);
            animation.addFrame(new BitmapDrawable(context.getResources(), canvasBitmap.copy(Bitmap.Config.ARGB_8888, false)), frame.nDelayMs);
            if (frame.nDispose == DISPOSE_BACKGROUND) {
                canvas.drawRect(frame.nX, frame.nY, frame.nX + frame.nWidth, frame.nY + frame.nHeight, clearPaint);
            } else if (previous != null) {
                canvas.drawBitmap(previous, 0, 0, copyPaint);
            }
            frameBitmap.recycle();
        }
        if (animation.getNumberOfFrames() == 0)
            throw new PngException("APNG file without frames");
        return animation;
    }

    private static List<Chunk> readChunks(DataInputStream in) throws IOException, PngException {
        final byte[] signature = new byte[8];
        try {
            in.readFully(signature);
        } catch (EOFException e) {
            throw new PngException("File too short for a PNG image");
        }
        for (int i = 0; i < SIGNATURE.length; i++) {
            if (signature[i] != SIGNATURE[i])
                throw new PngException("Not a PNG file");
        }
        final List<Chunk> lstChunks = new ArrayList<>();
        while (true) {
            final int nLength;
            try {
                nLength = in.readInt();
            } catch (EOFException e) {
                break;
            }
            if (nLength < 0)
                throw new PngException("Bad chunk length");
            final byte[] type = new byte[4];
            in.readFully(type);
            final byte[] data = new byte[nLength];
            in.readFully(data);
            in.readInt(); // CRC
            final String sType = new String(type, java.nio.charset.StandardCharsets.US_ASCII);
            lstChunks.add(new Chunk(sType, data));
            if ("IEND".equals(sType))
                break;
        }
        return lstChunks;
    }

    /**
     * A standalone PNG for one frame: the header with the frame's size, the shared chunks and the
     * frame's image data.
     */
    private static byte[] buildFramePng(byte[] header, Frame frame, List<Chunk> lstShared) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(SIGNATURE);
        final byte[] frameHeader = header.clone();
        writeInt(frameHeader, 0, frame.nWidth);
        writeInt(frameHeader, 4, frame.nHeight);
        writeChunk(out, "IHDR", frameHeader);
        for (Chunk chunk : lstShared)
            writeChunk(out, chunk.sType, chunk.data);
        for (byte[] data : frame.lstData)
            writeChunk(out, "IDAT", data);
        writeChunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /**
     * The chunks written back as a plain PNG, without the animation chunks.
     */
    private static byte[] rebuild(List<Chunk> lstChunks) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(SIGNATURE);
        for (Chunk chunk : lstChunks) {
            if (chunk.sType.equals("acTL") || chunk.sType.equals("fcTL") || chunk.sType.equals("fdAT"))
                continue;
            writeChunk(out, chunk.sType, chunk.data);
        }
        return out.toByteArray();
    }

    private static void writeChunk(ByteArrayOutputStream out, String sType, byte[] data) throws IOException {
        final byte[] length = new byte[4];
        writeInt(length, 0, data.length);
        out.write(length);
        final byte[] type = sType.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        out.write(type);
        out.write(data);
        final CRC32 crc = new CRC32();
        crc.update(type);
        crc.update(data);
        final byte[] crcBytes = new byte[4];
        writeInt(crcBytes, 0, (int) crc.getValue());
        out.write(crcBytes);
    }

    private static int readInt(byte[] data, int nOffset) {
        return ((data[nOffset] & 0xFF) << 24) | ((data[nOffset + 1] & 0xFF) << 16)
                | ((data[nOffset + 2] & 0xFF) << 8) | (data[nOffset + 3] & 0xFF);
    }

    private static void writeInt(byte[] data, int nOffset, int nValue) {
        data[nOffset] = (byte) (nValue >>> 24);
        data[nOffset + 1] = (byte) (nValue >>> 16);
        data[nOffset + 2] = (byte) (nValue >>> 8);
        data[nOffset + 3] = (byte) nValue;
    }
}
