package com.pelvera.replicator.batch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaltemex.common.LittleEndianDataInputStream;
import com.pelvera.replicator.protocol.RplCRC;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * The parts of the batch format that BatchOperations writes and reads around each block of
 * operations: the 20-byte header with the CRC and compression flags, and each operation's mapping
 * list followed by its zero byte.
 */
public class BatchHeaderTest {

    @Test
    public void headerAndMappingListReadBackWhatWasWritten() throws Exception {
        byte[] operations = "INSERT INTO gen_clientes (ROWID) VALUES ('R1')".getBytes(StandardCharsets.US_ASCII);
        int crc = new RplCRC().getCrc(operations);

        BatchHeader header = new BatchHeader(new LangModule());
        header.setNumOpers(2);
        header.setTotalLen(operations.length);
        header.setCrc32(crc);
        header.setFullDuplex(true);
        header.setCompression(BatchHeader.BatchCompressionType.BHO_COMPRESSION_ZIP);
        BatchHeader zipped = readBack(header);
        assertEquals(2, zipped.getNumOpers());
        assertEquals(operations.length, zipped.getTotalLen());
        assertEquals(crc, zipped.getCrc32());
        assertEquals(BatchHeader.BatchCompressionType.BHO_COMPRESSION_ZIP, zipped.getCompression());
        assertTrue(zipped.getFullDuplex());

        Hashtable<String, String> map = new Hashtable<>();
        map.put("IDEMPRESA", "ROWID-0001");
        map.put("NOMBRE", "Peña");
        byte[] list = ListBinParam.Serialize(map);
        byte[] written = Arrays.copyOf(list, list.length + 1);
        Hashtable<String, String> back = new Hashtable<>();
        assertTrue(ListBinParam.Deserialize(written, back));
        assertEquals(map, back);
        assertFalse(ListBinParam.Deserialize(Arrays.copyOf(list, list.length - 2), new Hashtable<>()));
    }

    @Test
    public void charsAreWrittenLowByteFirst() throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        LittleEndianDataOutputStream dos = new LittleEndianDataOutputStream(os);
        dos.writeChar('\u20AC');
        dos.writeChars("Añ");
        assertEquals(6, dos.size());
        assertArrayEquals("\u20ACAñ".getBytes(StandardCharsets.UTF_16LE), os.toByteArray());
    }

    private static BatchHeader readBack(BatchHeader header) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        header.Write(new LittleEndianDataOutputStream(os));
        assertEquals(BatchHeader.Size, os.size());
        BatchHeader read = new BatchHeader(new LangModule());
        assertTrue(read.Read(new LittleEndianDataInputStream(new ByteArrayInputStream(os.toByteArray()))));
        return read;
    }
}
