package com.pelvera.replicator.protocol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RplCRCTest {

    @Test
    public void crcOfCheckStringIsStandardCrc32() {
        RplCRC crc = new RplCRC();
        assertEquals(0xCBF43926, crc.getCrc("123456789".getBytes()));
        assertEquals("CBF43926", crc.getHexCrc("123456789", "UTF-8"));
    }
}
