/*
 * Wraps a key pair for scripts and offers SHA256withECDSA signing and verification over Base64
 * strings or files. The public key is offered as Base64 of its encoding and the private key as an
 * opaque wrapper. Verification does not use the stored public key: it rebuilds an EC key from the
 * Base64 X.509 encoding the caller passes, so signatures from other holders can be checked.
 * Signing always uses the stored private key. Script file paths are resolved against the app name
 * and execution path of the held app object.
 */
package com.pelvera.android.script.runtimeobjects;

import android.text.TextUtils;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.objects.ScriptObjectWrapper;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.utils.StringUtils;

@ScriptAllowed
public class BiometricAuthenticationResult extends BaseFunction
{
	/**
	 * Collected once per class, then attached to each instance in addJavascriptFunctions.
	 */
	private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(BiometricAuthenticationResult.class, ScriptAllowed.class);
	private final IXoneAndroidApp app;

	/**
	 * Read only by the three public-key getters. verify and verifyFile build their own key from
	 * their first argument.
	 */
	private final PublicKey publicKey;
	private final PrivateKey privateKey;

	public BiometricAuthenticationResult(IXoneAndroidApp app, PublicKey publicKey, PrivateKey privateKey) {
		this.app = app;

		this.publicKey = publicKey;
		this.privateKey = privateKey;

		addJavascriptFunctions();
	}

	//region Base methods
	@Override
	public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
		// Calling the object from script returns a new result that shares the same app and keys.
		return new BiometricAuthenticationResult(app, publicKey, privateKey);
	}
	//endregion

	private IXoneAndroidApp getApp() {
		return app;
	}

	private void addJavascriptFunctions() {
		if(lstScriptAllowedMethods.size() > 0) {
			for(Method currentMethod : lstScriptAllowedMethods) {
				ScriptableObject.putProperty(this, currentMethod.getName(), new BaseFunctionJavaMethodWrapper(this, currentMethod));
			}
		}
	}

	@SuppressWarnings("unused")
    @ScriptAllowed
	public String getPublicKeyFormat() {
		return publicKey.getFormat();
	}

	@SuppressWarnings("unused")
	@ScriptAllowed
	public String getPublicKeyAlgorithm() {
		return publicKey.getAlgorithm();
	}

	@SuppressWarnings("unused")
    @ScriptAllowed
	public String getPublicKey() {
		// NO_WRAP produces one line with no breaks, which is the form verify decodes. When
		// getPublicKeyFormat reports X.509, this string can be passed straight back as the first
		// argument of verify.
		return new String(android.util.Base64.encode(publicKey.getEncoded(), android.util.Base64.NO_WRAP));
	}

	@SuppressWarnings("unused")
    @ScriptAllowed
	public ScriptObjectWrapper<PrivateKey> getPrivateKey() {
		// Scripts get the key only inside a wrapper object, never as encoded text.
		return new ScriptObjectWrapper<PrivateKey>(privateKey);
	}

	@SuppressWarnings("unused")
    @ScriptAllowed
	public boolean verify(Object... args) throws Exception {
		Utils.CheckNullParameters("Verify", args);
		Utils.CheckIncorrectParamCount("Verify", args, 3);

		String publicKeyEncoded = StringUtils.SafeToString(args[0]);
		String signedDataEncoded = StringUtils.SafeToString(args[1]);
		String unsignedDataEncoded = StringUtils.SafeToString(args[2]);

		if (TextUtils.isEmpty(publicKeyEncoded)) {
			throw new IllegalArgumentException("Verify" + "(): Empty public key parameter");
		}

		if (TextUtils.isEmpty(signedDataEncoded)) {
			throw new IllegalArgumentException("Verify" + "(): Empty signed data parameter");
		}

		if (TextUtils.isEmpty(unsignedDataEncoded)) {
			throw new IllegalArgumentException("Verify" + "(): Empty unsigned data parameter");
		}

		// android.util.Base64.decode throws IllegalArgumentException on malformed input, so a bad
		// string fails here before any key is built.
		byte[] publicKeyDecodedBytes = android.util.Base64.decode(publicKeyEncoded, android.util.Base64.NO_WRAP);
		byte[] signedDataDecodedBytes = android.util.Base64.decode(signedDataEncoded, android.util.Base64.NO_WRAP);
		byte[] unsignedDataDecodedBytes = android.util.Base64.decode(unsignedDataEncoded, android.util.Base64.NO_WRAP);

		// KeyFactory "EC" accepts only an X.509 SubjectPublicKeyInfo for an EC key, and other
		// encodings end in InvalidKeySpecException.
		X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(publicKeyDecodedBytes);
		KeyFactory keyFactory = KeyFactory.getInstance("EC");
		PublicKey newPublicKey = keyFactory.generatePublic(x509EncodedKeySpec);

		// Verify the signature
		Signature signature = Signature.getInstance("SHA256withECDSA");
		signature.initVerify(newPublicKey);
		// The original data goes through update, and the signature bytes are passed to verify
		// below. Swapping the second and third arguments makes verification fail.
		signature.update(unsignedDataDecodedBytes);

		boolean verified = signature.verify(signedDataDecodedBytes);

		// A mismatch is raised as an exception, so the script sees an error instead of a false
		// result.
		if (!verified) {
			throw new SignatureException("Verify" + "(): Signature verification failed");
		}

		return true;
	}

	@SuppressWarnings("unused")
	@ScriptAllowed
	public boolean verifyFile(Object... args) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, SignatureException, InvalidKeyException
	{
		Utils.CheckNullParameters("VerifyFile", args);
		Utils.CheckIncorrectParamCount("VerifyFile", args, 3);

		String publicKeyEncoded = StringUtils.SafeToString(args[0]);
		String signedFilePath = StringUtils.SafeToString(args[1]);
		String unsignedFilePath = StringUtils.SafeToString(args[2]);

		if (TextUtils.isEmpty(publicKeyEncoded)) {
			throw new IllegalArgumentException("VerifyFile" + "(): Empty public key parameter");
		}

		if (TextUtils.isEmpty(signedFilePath)) {
			throw new IllegalArgumentException("VerifyFile" + "(): Empty signed file path parameter");
		}

		if (TextUtils.isEmpty(unsignedFilePath)) {
			throw new IllegalArgumentException("VerifyFile" + "(): Empty unsigned file path parameter");
		}

		IXoneAndroidApp currentApp = getApp();

		// Existence and file type are checked before reading, so a missing path or a directory
		// gives a clear error rather than a read failure.
		File finalSignedFile = Utils.getFile(currentApp.getAppName(), currentApp.getExecutionPath(), signedFilePath, false, 1);

		if (!finalSignedFile.exists())
			throw new FileNotFoundException("Error, file " + finalSignedFile.getAbsolutePath() + " not found");

		if (!finalSignedFile.isFile())
			throw new IOException("Error, path " + finalSignedFile.getAbsolutePath() + " is not a file");

		File finalUnsignedFile = Utils.getFile(currentApp.getAppName(), currentApp.getExecutionPath(), unsignedFilePath, false, 1);

		if (!finalUnsignedFile.exists())
			throw new FileNotFoundException("Error, file " + finalUnsignedFile.getAbsolutePath() + " not found");

		if (!finalUnsignedFile.isFile())
			throw new IOException("Error, path " + finalUnsignedFile.getAbsolutePath() + " is not a file");


		byte[] publicKeyDecodedBytes = android.util.Base64.decode(publicKeyEncoded, android.util.Base64.NO_WRAP);

		// The signature file must hold raw signature bytes, as written by signFileWithPrivateKey,
		// not Base64 text.
		byte[] signedDataDecodedBytes = Utils.readFileToByteArray(finalSignedFile);
		byte[] unsignedDataDecodedBytes = Utils.readFileToByteArray(finalUnsignedFile);

		X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(publicKeyDecodedBytes);
		KeyFactory keyFactory = KeyFactory.getInstance("EC");
		PublicKey newPublicKey = keyFactory.generatePublic(x509EncodedKeySpec);

		// Verify the signature
		Signature signature = Signature.getInstance("SHA256withECDSA");
		signature.initVerify(newPublicKey);
		signature.update(unsignedDataDecodedBytes);

		boolean verified = signature.verify(signedDataDecodedBytes);

		if (!verified) {
			throw new SignatureException("VerifyFile" + "(): File signature verification failed");
		}

		return true;
	}

	@SuppressWarnings("unused")
	@ScriptAllowed
	public String signWithPrivateKey(Object... args) throws Exception {
		Utils.CheckNullParameters("SignWithPrivateKey", args);
		Utils.CheckIncorrectParamCount("SignWithPrivateKey", args, 1);

		String unsignedDataEncoded = StringUtils.SafeToString(args[0]);

		if (TextUtils.isEmpty(unsignedDataEncoded))
		{
			throw new IllegalArgumentException("SignWithPrivateKey" + "(): Empty data parameter");
		}

		byte[] unsignedDataDecodedBytes = android.util.Base64.decode(unsignedDataEncoded, android.util.Base64.NO_WRAP);

		Signature signature = Signature.getInstance("SHA256withECDSA");
		// ECDSA uses a random nonce, so signing the same data twice gives different strings, and
		// both verify.
		signature.initSign(privateKey);

		signature.update(unsignedDataDecodedBytes);

		byte[] signedData = signature.sign();
		return new String(android.util.Base64.encode(signedData, android.util.Base64.NO_WRAP));
	}

	@SuppressWarnings("unused")
	@ScriptAllowed
	public String signFileWithPrivateKey(Object... args) throws Exception {
		Utils.CheckNullParameters("SignFileWithPrivateKey", args);
		Utils.CheckIncorrectParamCount("SignFileWithPrivateKey", args, 2);

		String unsignedFile = StringUtils.SafeToString(args[0]);
		String signedFile = StringUtils.SafeToString(args[1]);

		if (TextUtils.isEmpty(unsignedFile))
		{
			throw new IllegalArgumentException("SignFileWithPrivateKey" + "(): Empty file path parameter");
		}

		IXoneAndroidApp currentApp = getApp();

		File finalUnsignedFile = Utils.getFile(currentApp.getAppName(), currentApp.getExecutionPath(), unsignedFile, false, 1);

		if (!finalUnsignedFile.exists())
		{
			throw new FileNotFoundException("Error, file " + finalUnsignedFile.getAbsolutePath() + " not found");
		}

		if (!finalUnsignedFile.isFile())
		{
			throw new IOException("Error, path " + finalUnsignedFile.getAbsolutePath() + " is not a file");
		}

		// Resolved the same way as the source path. Unlike the source, it is not checked for
		// existence before use.
		File finalSignedFile = Utils.getFile(currentApp.getAppName(), currentApp.getExecutionPath(), signedFile, false, 1);

		byte[] unsignedDataDecodedBytes = Utils.readFileToByteArray(finalUnsignedFile);

		Signature signature = Signature.getInstance("SHA256withECDSA");
		signature.initSign(privateKey);
		signature.update(unsignedDataDecodedBytes);
		byte[] signedData = signature.sign();

		// false opens without append, so an existing signature file is overwritten, not extended.
		FileOutputStream fileOutputStream = new FileOutputStream(finalSignedFile, false);

		try
		{
			fileOutputStream.write(signedData);
		}
		finally
		{
			// Runs in finally, so the stream is closed even when write throws.
			Utils.closeSafely(fileOutputStream);
		}

		return "";
	}

	@SuppressWarnings("unused")
	@ScriptAllowed
	@Override
	public String toString() {
		return "Biometric authentication result object.";
	}
}
