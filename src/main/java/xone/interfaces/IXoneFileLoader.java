package xone.interfaces;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Opens the application's files, decrypting them when they are stored encrypted.
 */
public interface IXoneFileLoader {
	InputStream LoadFile(String sFilePath, boolean bLockFile) throws NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException, IOException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException;

	/**
	 * The full path of an include file named by sPath.
	 */
	String getIncludeFilePath(String sPath, boolean bForceSecurity) throws FileNotFoundException;
}
