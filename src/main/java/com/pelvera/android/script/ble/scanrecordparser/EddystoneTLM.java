package com.pelvera.android.script.ble.scanrecordparser;

/**
 * Eddystone TLM (telemetry) frame: service data for UUID 0xFEAA with frame type 0x20. All
 * numbers are big-endian.
 */
public class EddystoneTLM extends AdStructure {

    public static final int FRAME_TYPE_TLM = 0x20;

    private final int nVersion;
    private final int nBatteryVoltage;
    private final float nTemperature;
    private final long nAdvertisementCount;
    private final long nElapsedTime;

    /**
     * @param data service data after the AD type byte: UUID (2 bytes, little-endian), frame type,
     *             version, battery (2), temperature (2, signed 8.8 fixed point), PDU count (4) and
     *             time since power-on in 0.1 s units (4). Missing trailing fields read 0.
     */
    public EddystoneTLM(int nType, byte[] data) {
        super(nType, data);

        nVersion = (int) getUnsigned(data, 3, 1);
        nBatteryVoltage = (int) getUnsigned(data, 4, 2);
        int nRawTemperature = (int) getUnsigned(data, 6, 2);
        // 0x8000 means "not supported"
        nTemperature = nRawTemperature == 0x8000 ? 0f : ((short) nRawTemperature) / 256f;
        nAdvertisementCount = getUnsigned(data, 8, 4);
        nElapsedTime = getUnsigned(data, 12, 4);
    }

    private static long getUnsigned(byte[] data, int nOffset, int nLength) {
        if (data == null || nOffset + nLength > data.length) {
            return 0;
        }

        long nValue = 0;
        for (int i = 0; i < nLength; i++) {
            nValue = (nValue << 8) | (data[nOffset + i] & 0xFF);
        }
        return nValue;
    }

    public int getVersion() {
        return nVersion;
    }

    /**
     * Battery voltage in millivolts; 0 when the beacon does not report it.
     */
    public int getBatteryVoltage() {
        return nBatteryVoltage;
    }

    /**
     * Beacon temperature in degrees Celsius; 0 when not reported.
     */
    public float getTemperature() {
        return nTemperature;
    }

    public long getAdvertisementCount() {
        return nAdvertisementCount;
    }

    /**
     * Time since power-on or reboot, in tenths of a second.
     */
    public long getElapsedTime() {
        return nElapsedTime;
    }

    @Override
    public String toString() {
        return "EddystoneTLM(version=" + nVersion + ", battery=" + nBatteryVoltage + " mV, temperature="
                + nTemperature + ", advCount=" + nAdvertisementCount + ", elapsed=" + nElapsedTime + ")";
    }
}
