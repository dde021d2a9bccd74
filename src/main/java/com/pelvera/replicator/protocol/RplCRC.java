/*
 * Computes the standard reflected CRC-32 (polynomial 0x04C11DB7, initial value and final XOR of
 * all ones) over bytes or encoded strings. It uses a 256-entry table built once per instance and
 * can render the result as eight uppercase hex digits. For example, the ASCII bytes of "123456789"
 * give 0xCBF43926, shown as "CBF43926".
 */
package com.pelvera.replicator.protocol;

import java.io.UnsupportedEncodingException;

public class RplCRC {
	
	private int [] crc32_table = new int[256];
	
	public RplCRC() {
    	 init_crc32_table();
     }
	 
	/**
	 * Returns the lowest ch bits of ref in reverse order, e.g. reflect(1, 8) is 0x80; the unsigned
	 * shift keeps the sign bit from refilling ref.
	 */
	private int reflect(int ref, int ch) {
	 	    int value = 0;
	 	 
	 	    // Swap bit 0 for bit 7
	 	    // bit 1 for bit 6, etc.
	 	    for(int i = 1; i < (ch + 1); i++) {
	 	        if((ref & 1) != 0) value |= (1 << (ch - i));
	 	        ref >>>= 1;
	 	    }
	 	    return value;
	}
	 
	private void init_crc32_table() {
	 
	 	    int ulPolynomial = 0x04c11db7;
	 	 
	 	    // One entry for each byte value.
	 	    for(int i = 0; i <= 0xFF; i++) {
	 	        // Each entry puts the bit-reversed byte into the top byte and runs it through
	 	        // eight MSB-first polynomial steps. It then reverses all 32 bits so lookups can
	 	        // proceed LSB-first.
	 	        crc32_table[i] = reflect(i, 8) << 24;
	 	        for (int j = 0; j < 8; j++)
	 	            crc32_table[i] = (crc32_table[i] << 1) ^ ((crc32_table[i] & (1 << 31)) != 0 ? ulPolynomial : 0);
	 	        
	 	        crc32_table[i] = reflect(crc32_table[i], 32);
	 	    }
	}
	
	public int getCrc(String input, String charset) {
		try {
			
			return getCrc(input.getBytes(charset));
			
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name falls back to the platform default encoding.
			return getCrc(input.getBytes());
		}
	}
	
	public int getCrc(byte[] bytes) {
	 		 
	 	    // Table-driven reflected CRC-32; bytes are masked to stay in table range.
	 	   
	 		int crc = 0xFFFFFFFF;
	 		int size = bytes.length;
	 		int next = 0;
	 		
	 	    for (; size-- > 0; next++) {
	 	        try {
	 	        	crc = (crc >>> 8) ^ crc32_table[(crc & 0xFF) ^ (bytes[next] & 0xFF)];
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
	 	    }
	 	   
	 	    return crc ^ (0xFFFFFFFF);
	}
	
	public String getHexCrc(byte[] bytes) {
		StringBuffer buffer = new StringBuffer();
		
		intToHex(getCrc(bytes), buffer);
		
		return buffer.toString().toUpperCase();
	}
	
	public String getHexCrc(String input, String charset) {
		
		StringBuffer buffer = new StringBuffer();
		
		intToHex(getCrc(input, charset), buffer);
		
		return buffer.toString().toUpperCase();
	}
	
	public static void intToHex(int value, StringBuffer buffer) {
		for (int n=0; n < 8; n++) {
			// Emits nibbles from most to least significant with zero padding, e.g. 0x1A2B gives
			// "00001a2b" before uppercasing.
			buffer.append( intToChar( (value >>> ( 28 + -4 * n)) & 0x0F)); // Multiples de 4
		  }
	}
	
	public static char intToChar(int value) {
		if (value <= 9) {
		    return (value < 0) ? '\0' : (char)('0' + value);
	    }     

	    return (value >= 36) ? '\0': (char)('a' + value - 10);
	}
}
