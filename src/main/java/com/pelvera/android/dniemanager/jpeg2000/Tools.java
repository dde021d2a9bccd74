package com.pelvera.android.dniemanager.jpeg2000;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import colorspace.ColorSpace;
import jj2000.j2k.codestream.HeaderInfo;
import jj2000.j2k.codestream.reader.BitstreamReaderAgent;
import jj2000.j2k.codestream.reader.HeaderDecoder;
import jj2000.j2k.decoder.DecoderSpecs;
import jj2000.j2k.entropy.decoder.EntropyDecoder;
import jj2000.j2k.fileformat.reader.FileFormatReader;
import jj2000.j2k.image.BlkImgDataSrc;
import jj2000.j2k.image.Coord;
import jj2000.j2k.image.DataBlkInt;
import jj2000.j2k.image.ImgDataConverter;
import jj2000.j2k.image.invcomptransf.InvCompTransf;
import jj2000.j2k.io.RandomAccessIO;
import jj2000.j2k.quantization.dequantizer.Dequantizer;
import jj2000.j2k.roi.ROIDeScaler;
import jj2000.j2k.util.ISRandomAccessIO;
import jj2000.j2k.util.ParameterList;
import jj2000.j2k.wavelet.synthesis.InverseWT;

/**
 * Turns the card's images into bitmaps.
 */
public final class Tools {

    /** Decoder options that no decoding module declares, with JJ2000's defaults. */
    private static final String[] DECODER_OPTIONS = { "rate", "-1", "nbytes", "-1", "parsing", "on", "ncb_quit", "-1",
            "l_quit", "-1", "m_quit", "-1", "poc_quit", "off", "one_tp", "off", "comp_transf", "on",
            "nocolorspace", "off", "colorspace_debug", "off" };

    private Tools() {
    }

    /**
     * Decodes a JPEG 2000 image (a JP2 file or a bare codestream) with the pure-Java JJ2000
     * decoding modules, chained as JJ2000's decoder chains them, into an ARGB bitmap. Grey images
     * have one component, colour images three; further components are left out.
     */
    public static Bitmap toBitmapFromJpeg2000(InputStream inputStream) throws IOException {
        if (inputStream == null)
            throw new IOException("No image data");

        final RandomAccessIO in = new ISRandomAccessIO(inputStream);
        final FileFormatReader fileFormat = new FileFormatReader(in);
        fileFormat.readFileFormat();
        if (fileFormat.JP2FFUsed)
            in.seek(fileFormat.getFirstCodeStreamPos());

        final ParameterList defaults = new ParameterList();
        for (String[][] info : new String[][][] { BitstreamReaderAgent.getParameterInfo(), EntropyDecoder.getParameterInfo(),
                ROIDeScaler.getParameterInfo(), Dequantizer.getParameterInfo(), InvCompTransf.getParameterInfo(),
                HeaderDecoder.getParameterInfo() }) {
            if (info != null) {
                for (String[] option : info) {
                    if (option[3] != null)
                        defaults.put(option[0], option[3]);
                }
            }
        }
        for (int i = 0; i < DECODER_OPTIONS.length; i += 2)
            defaults.put(DECODER_OPTIONS[i], DECODER_OPTIONS[i + 1]);
        final ParameterList options = new ParameterList(defaults);

        try {
            final HeaderInfo headerInfo = new HeaderInfo();
            final HeaderDecoder header = new HeaderDecoder(in, options, headerInfo);
            final DecoderSpecs specs = header.getDecoderSpecs();
            final int[] depths = new int[header.getNumComps()];
            for (int i = 0; i < depths.length; i++)
                depths[i] = header.getOriginalBitDepth(i);
            final BitstreamReaderAgent reader = BitstreamReaderAgent.createInstance(in, header, options, specs, false, headerInfo);
            final Dequantizer dequantizer = header.createDequantizer(header.createROIDeScaler(
                    header.createEntropyDecoder(reader, options), options, specs), depths, specs);
            final InverseWT wavelet = InverseWT.createInstance(dequantizer, specs);
            wavelet.setImgResLevel(reader.getImgRes());
            BlkImgDataSrc image = new InvCompTransf(new ImgDataConverter(wavelet, 0), specs, depths, options);
            if (fileFormat.JP2FFUsed) {
                final ColorSpace colorSpace = new ColorSpace(in, header, options);
                image = header.createColorSpaceMapper(header.createPalettizedColorSpaceMapper(header.createResampler(
                        header.createChannelDefinitionMapper(image, colorSpace), colorSpace), colorSpace), colorSpace);
            }
            return toBitmap(image);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot decode the JPEG 2000 image: " + e.getMessage(), e);
        }
    }

    /** Reads every tile of the decoded image into 8-bit ARGB pixels. */
    private static Bitmap toBitmap(BlkImgDataSrc image) {
        final int nWidth = image.getImgWidth();
        final int nHeight = image.getImgHeight();
        final boolean bGrey = image.getNumComps() < 3;
        final int[] pixels = new int[nWidth * nHeight];
        Arrays.fill(pixels, 0xFF000000);
        final Coord tiles = image.getNumTiles(null);
        for (int nTileY = 0; nTileY < tiles.y; nTileY++) {
            for (int nTileX = 0; nTileX < tiles.x; nTileX++) {
                image.setTile(nTileX, nTileY);
                for (int c = 0; c < (bGrey ? 1 : 3); c++) {
                    DataBlkInt block = new DataBlkInt(0, 0, image.getTileCompWidth(image.getTileIdx(), c),
                            image.getTileCompHeight(image.getTileIdx(), c));
                    block = (DataBlkInt) image.getInternCompData(block, c);
                    final int nBits = image.getNomRangeBits(c);
                    final int nFixedPoint = image.getFixedPoint(c);
                    final int nX0 = image.getCompULX(c) - image.getImgULX();
                    final int nY0 = image.getCompULY(c) - image.getImgULY();
                    for (int y = 0; y < block.h; y++) {
                        for (int x = 0; x < block.w; x++) {
                            int nValue = (block.data[block.offset + y * block.scanw + x] >> nFixedPoint) + (1 << (nBits - 1));
                            nValue = Math.max(0, Math.min((1 << nBits) - 1, nValue)) >> Math.max(0, nBits - 8);
                            final int nPixel = (nY0 + y) * nWidth + nX0 + x;
                            pixels[nPixel] |= bGrey ? nValue * 0x010101 : nValue << (16 - 8 * c);
                        }
                    }
                }
            }
        }
        return Bitmap.createBitmap(pixels, nWidth, nHeight, Bitmap.Config.ARGB_8888);
    }
}
