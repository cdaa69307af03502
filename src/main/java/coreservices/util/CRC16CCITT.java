package coreservices.util;

/**
 * CRC-16/CCITT (polynomial 0x1021, initial value 0xFFFF, no reflection, no final XOR).
 */
public class CRC16CCITT {
    private CRC16CCITT() {
    }

    public static int checksum(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
