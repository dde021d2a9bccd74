/*
 * Names supported hash algorithms and parses a name into one of them. Each constant's toString
 * returns exactly its own name, which getValue compares against.
 */
package com.pelvera.android.utils;

import android.text.TextUtils;

import java.util.Locale;

public enum MessageDigestAlgorithm {

	MD5{
		@Override
		public String toString() {
			return "MD5";
		}
	},
	SHA1{
		@Override
		public String toString() {
			return "SHA1";
		}
	},
	SHA2{
		@Override
		public String toString() {
			return "SHA2";
		}
	},
	SHA3{
		@Override
		public String toString() {
			return "SHA3";
		}
	},
	SHA256{
		@Override
		public String toString() {
			return "SHA256";
		}
	},
	SHA384{
		@Override
		public String toString() {
			return "SHA384";
		}
	},
	SHA512{
		@Override
		public String toString() {
			return "SHA512";
		}
	},
	BCRYPT{
		@Override
		public String toString() {
			return "BCRYPT";
		}
	},
	NONE{
		@Override
		public String toString() {
			return "NONE";
		}
	};
	
	/**
	 * Trims and uppercases with Locale.US, so " sha256 " yields SHA256 regardless of the device
	 * locale. Only null, empty or blank input yields NONE. Text matching none of MD5 through
	 * BCRYPT throws UnsupportedOperationException naming the uppercased text.
	 */
	public static MessageDigestAlgorithm getValue(String algorithmName){
		if(!TextUtils.isEmpty(algorithmName))
			algorithmName=algorithmName.trim();
		
		if(TextUtils.isEmpty(algorithmName))
			return MessageDigestAlgorithm.NONE;
		
		final String sUpperAlgorithm=algorithmName.toUpperCase(Locale.US);

		// compareTo returning zero is an exact, case-sensitive match, so the uppercasing above is
		// what makes input case-insensitive.
		if(sUpperAlgorithm.compareTo(MessageDigestAlgorithm.MD5.toString())==0)
			return MessageDigestAlgorithm.MD5;
		else if(sUpperAlgorithm.compareTo(MessageDigestAlgorithm.SHA1.toString())==0)
			return MessageDigestAlgorithm.SHA1;
		else if(sUpperAlgorithm.compareTo(MessageDigestAlgorithm.SHA2.toString())==0)
			return MessageDigestAlgorithm.SHA2;
		else if(sUpperAlgorithm.compareTo(MessageDigestAlgorithm.SHA3.toString())==0)
			return MessageDigestAlgorithm.SHA3;
		else if(sUpperAlgorithm.compareTo(MessageDigestAlgorithm.SHA256.toString())==0)
			return MessageDigestAlgorithm.SHA256;
		else if(sUpperAlgorithm.compareTo(MessageDigestAlgorithm.SHA384.toString())==0)
			return MessageDigestAlgorithm.SHA384;	
		else if(sUpperAlgorithm.compareTo(MessageDigestAlgorithm.SHA512.toString())==0)
			return MessageDigestAlgorithm.SHA512;
		else if(sUpperAlgorithm.compareTo(MessageDigestAlgorithm.BCRYPT.toString())==0)
			return MessageDigestAlgorithm.BCRYPT;
		else
			throw new UnsupportedOperationException("Unknown hash type "+sUpperAlgorithm);
	}
}
