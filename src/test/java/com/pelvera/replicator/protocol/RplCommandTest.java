package com.pelvera.replicator.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.jaltemex.common.ReplicationException;

import org.junit.Test;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * The command format every transport sends and reads: header, text and binary parameters and the
 * CRC trailer. Without an application the text is UTF-8.
 */
public class RplCommandTest {

    @Test
    public void commandReadsBackWhatWasWrittenAndRejectsDamagedBytes() throws Exception {
        byte[] sid = new byte[RplCommand.SID_SIZE];
        for (int i = 0; i < sid.length; i++)
            sid[i] = (byte) (i * 17 + 3);
        Hashtable<String, String> map = new Hashtable<>();
        map.put("IDEMPRESA", "ROWID-0001");
        map.put("NOMBRE", "Peña");

        // A server answer: status, result text in "msg", a batch and a mapping list
        RplCommand cmd = new RplCommand();
        cmd.setCommand(30);
        cmd.setResult(205, "");
        cmd.setSID(sid);
        cmd.setParam("msg", "SQL error: año");
        cmd.setParam("loid", "OPER-42");
        cmd.setBinParam("data", new byte[]{0, 1, 2, (byte) 0xFF});
        cmd.SerializeBinParam("map", map);
        byte[] buffer = cmd.prepareBuffer(null);

        RplCommand back = new RplCommand();
        back.readReturnCmd(buffer, true, null);
        assertEquals(30, back.getCommand());
        assertEquals(205, back.getRetStatus());
        assertArrayEquals(sid, back.getSID());
        assertEquals("SQL error: año", back.getStringResult());
        assertEquals("OPER-42", back.getParam("loid"));
        assertArrayEquals(new byte[]{0, 1, 2, (byte) 0xFF}, back.getBinParam("data"));
        assertEquals(map, back.unSerializeBinParam("map"));

        // One changed byte in the data, or a missing trailer, fails the CRC check
        byte[] damaged = buffer.clone();
        damaged[RplCommand.HEADER_SIZE + 6] ^= 0x20;
        assertRejected(damaged, true);
        assertRejected(Arrays.copyOf(buffer, buffer.length - 4), true);
        // A cut answer is rejected by its sizes even without the CRC check
        assertRejected(Arrays.copyOf(buffer, RplCommand.HEADER_SIZE + 8), false);
    }

    private static void assertRejected(byte[] buffer, boolean checkCrc) {
        try {
            new RplCommand().readReturnCmd(buffer, checkCrc, null);
            fail("damaged command accepted");
        } catch (ReplicationException expected) {
            // reported as a transfer error
        }
    }
}
