/*
 * Exposes the contents of a card read result (file data groups, two key pairs with their
 * certificates and chains) to Rhino JavaScript as one callable object. The constructor copies
 * every reference out of the `DnieReadResult` into final fields. It then registers each
 * `@ScriptAllowed` method as a script property, so scripts call the Java methods directly. Most
 * text getters return "" when their data group is absent, while object getters return null. Two
 * methods decode stored JPEG 2000 images into files, and `validateCertificates` runs PKIX path
 * validation with OCSP revocation against a fixed root anchor.
 */
package com.pelvera.android.dniemanager;

import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.dniemanager.card.DnieCardConstants;
import com.pelvera.android.dniemanager.data.DG1;
import com.pelvera.android.dniemanager.data.DG11;
import com.pelvera.android.dniemanager.data.DG13;
import com.pelvera.android.dniemanager.data.DG2;
import com.pelvera.android.dniemanager.data.DG7;
import com.pelvera.android.dniemanager.data.Efcom;
import com.pelvera.android.dniemanager.jpeg2000.Tools;
import com.pelvera.android.dniemanager.tools.DnieTools;
import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.javascript.objects.ScriptCertificate;
import com.pelvera.android.javascript.objects.ScriptPrivateKey;
import com.pelvera.android.javascript.objects.ScriptPublicKey;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.typedarrays.NativeInt8Array;

import xone.utils.StringUtils;

/**
 * Extends Rhino's `BaseFunction` so an instance can be handed to scripts as a scriptable object,
 * and its annotated methods become properties of that object.
 */
@ScriptAllowed
public class ScriptDnieReadResult extends BaseFunction
{
	private final static ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(ScriptDnieReadResult.class, ScriptAllowed.class, false);

	/**
	 * Used only to resolve the target paths of the image export methods against the application's
	 * directories.
	 */
	private final IXoneApp appData;
	private final Efcom efcom;
	private final DG1 dataGroup1;
	private final DG2 dataGroup2;
	private final DG7 dataGroup7;
	private final DG11 dataGroup11;
	private final DG13 dataGroup13;
	private final PublicKey authenticationPublicKey;
	private final PrivateKey authenticationPrivateKey;
	private final X509Certificate authenticationCertificate;
	private final X509Certificate [] authenticationCertificateChain;
	private final PublicKey signaturePublicKey;
	private final PrivateKey signaturePrivateKey;
	private final X509Certificate signatureCertificate;
	private final X509Certificate [] signatureCertificateChain;
	/**
	 * Derived once in the constructor from the data groups, so later reads need no fallback logic;
	 * null when neither source group was read.
	 */
	private final String sDocumentNumber;

	/**
	 * Takes a snapshot of the read result's references; `dnieReadResult` must be non-null, while
	 * any group, key or certificate inside it may be null and is handled by each getter.
	 */
	public ScriptDnieReadResult(IXoneApp appData, DnieReadResult dnieReadResult)
	{
		this.appData = appData;
		this.efcom = dnieReadResult.getEfcom();
		this.dataGroup1 = dnieReadResult.getDataGroup1();
		this.dataGroup2 = dnieReadResult.getDataGroup2();
		this.dataGroup7 = dnieReadResult.getDataGroup7();
		this.dataGroup11 = dnieReadResult.getDataGroup11();
		this.dataGroup13 = dnieReadResult.getDataGroup13();
		this.authenticationPublicKey = dnieReadResult.getAuthenticationPublicKey();
		this.authenticationPrivateKey = dnieReadResult.getAuthenticationPrivateKey();
		this.authenticationCertificate = dnieReadResult.getAuthenticationCertificate();
		this.authenticationCertificateChain = dnieReadResult.getAuthenticationCertificateChain();
		this.signaturePublicKey = dnieReadResult.getSignaturePublicKey();
		this.signaturePrivateKey = dnieReadResult.getSignaturePrivateKey();
		this.signatureCertificate = dnieReadResult.getSignatureCertificate();
		this.signatureCertificateChain = dnieReadResult.getSignatureCertificateChain();
		// DG11's personal number takes precedence over DG1's document number. For example, with
		// both groups present the DG11 value is kept and DG1 is ignored; with only DG1 present its
		// document number is used; with neither it stays null.
		this.sDocumentNumber = (dataGroup11 != null) ? this.dataGroup11.getPersonalNumber() : (dataGroup1 != null) ? this.dataGroup1.getDocNumber() : null;
		// Runs at the end of construction, so every instance exposes its script methods as soon as
		// it exists.
		addJavascriptFunctions();
	}

	/**
	 * Binds each annotated method to this instance through a wrapper and stores it under its Java
	 * name, so a script calls, for example, `getDniNumber()` on the object.
	 */
	private void addJavascriptFunctions()
	{
		if (lstScriptAllowedMethods.size() <= 0)
			return;

		for (final Method method : lstScriptAllowedMethods)
			ScriptableObject.putProperty(this, method.getName(), new BaseFunctionJavaMethodWrapper(this, method));
	}

	/**
	 * Maps a missing number to "" so scripts never receive null from this getter.
	 */
	@ScriptAllowed
	public String getDniNumber()
	{
		return this.sDocumentNumber == null ? "" : this.sDocumentNumber;
	}

	@ScriptAllowed
	public String getLdsVersion()
	{
		// Returns "" only when EF.COM was not read; otherwise the group's own value is passed
		// through unchanged.
		return efcom == null ? "" : efcom.getLDSVersion();
	}

	@ScriptAllowed
	public String getUnicodeVersion()
	{
		return efcom == null ? "" : efcom.getUnicodeVersion();
	}

	@ScriptAllowed
	public NativeInt8Array getTagList()
	{
		// An empty typed array stands in for a missing EF.COM, so scripts can always read a
		// length.
		return efcom == null ? new NativeInt8Array() : TypeConverter.toJavascript(efcom.getTagList());
	}


	@ScriptAllowed
	public String getDocumentType()
	{
		return dataGroup1 == null ? "" : dataGroup1.getDocType();
	}

	@ScriptAllowed
	public String getName()
	{
		return dataGroup1 == null ? "" : dataGroup1.getName();
	}

	@ScriptAllowed
	public String getSurname()
	{
		return dataGroup1 == null ? "" : dataGroup1.getSurname();
	}

	@ScriptAllowed
	public String getDateOfBirthAsString()
	{
		return dataGroup1 == null ? "" : dataGroup1.getDateOfBirthAsString();
	}

	@ScriptAllowed
	public Scriptable getDateOfBirth()
	{
		// Unlike the string form, this returns null (not "") when DG1 is missing, because there is
		// no empty date object to hand back.
		return dataGroup1 == null ? null : TypeConverter.toJavascript(dataGroup1.getDateOfBirth());
	}

	@ScriptAllowed
	public String getDateOfExpiryAsString()
	{
		return dataGroup1 == null ? "" : dataGroup1.getDateOfExpiryAsString();
	}

	@ScriptAllowed
	public Scriptable getDateOfExpiry()
	{
		return dataGroup1 == null ? null : TypeConverter.toJavascript(dataGroup1.getDateOfExpiry());
	}

	@ScriptAllowed
	public String getNationality()
	{
		return dataGroup1 == null ? "" : dataGroup1.getNationality();
	}

	@ScriptAllowed
	public String getIssuer()
	{
		return dataGroup1 == null ? "" : dataGroup1.getIssuer();
	}

	@ScriptAllowed
	public String getOptionalData()
	{
		return dataGroup1 == null ? "" : dataGroup1.getOptData();
	}

	@ScriptAllowed
	public String getSex()
	{
		return dataGroup1 == null ? "" : dataGroup1.getSex();
	}

	/**
	 * The getters from here through `getSummary` read DG11 and each returns "" when that group was
	 * not read.
	 */
	@ScriptAllowed
	public String getBirthPlace()
	{
		return dataGroup11 == null ? "" : dataGroup11.getBirthPlace();
	}

	@ScriptAllowed
	public String getAddress()
	{
		return dataGroup11 == null ? "" : dataGroup11.getAddress();
	}

	@ScriptAllowed
	public String getStreet()
	{
		return dataGroup11 == null ? "" : dataGroup11.getStreet();
	}

	@ScriptAllowed
	public String getLocality()
	{
		return dataGroup11 == null ? "" : dataGroup11.getLocality();
	}

	@ScriptAllowed
	public String getProvince()
	{
		return dataGroup11 == null ? "" : dataGroup11.getProvince();
	}

	@ScriptAllowed
	public String getCustodyInfo()
	{
		return dataGroup11 == null ? "" : dataGroup11.getCustodyInfo();
	}

	@ScriptAllowed
	public String getIcaoName()
	{
		return dataGroup11 == null ? "" : dataGroup11.getIcaoName();
	}

	@ScriptAllowed
	public String getOtherInfo()
	{
		return dataGroup11 == null ? "" : dataGroup11.getOtherInfo();
	}

	@ScriptAllowed
	public String getProfession()
	{
		return dataGroup11 == null ? "" : dataGroup11.getProfession();
	}

	@ScriptAllowed
	public String getPhone()
	{
		return dataGroup11 == null ? "" : dataGroup11.getPhone();
	}

	@ScriptAllowed
	public String getTitle()
	{
		return dataGroup11 == null ? "" : dataGroup11.getTitle();
	}

	@ScriptAllowed
	public String getSummary()
	{
		return dataGroup11 == null ? "" : dataGroup11.getSummary();
	}

	/**
	 * Both DG13 getters follow the same rule: "" when the group is absent.
	 */
	@ScriptAllowed
	public String getParentsNames()
	{
		return dataGroup13 == null ? "" : dataGroup13.getParentsNames();
	}

	@ScriptAllowed
	public String getDniSupportNumber()
	{
		return dataGroup13 == null ? "" : dataGroup13.getDniSupportNumber();
	}

	/**
	 * Expects exactly one argument, the target file path. Arguments are checked and the path
	 * resolved before the DG2 check, so a bad call fails even when there is no photo. Returns null
	 * when there is no DG2, otherwise the absolute path of the written file.
	 */
	@ScriptAllowed
	public String getUserImage(Object ... args) throws IOException
	{
		Utils.CheckNullParameters("GetUserImage", args);
		Utils.CheckIncorrectParamCount("GetUserImage", args, 1);

		// Resolves the script-supplied path against the application's directories; a null argument
		// becomes a null string and then fails the empty check below.
		final String sSaveAs = Utils.getPathFromAllDirectories(appData.getApplicationName(), appData.getAppPath(), StringUtils.SafeToString(args[0], null));

		// Returns before touching the file system, so a missing photo leaves no file behind.
		if (this.dataGroup2 == null)
			return null;

		if (TextUtils.isEmpty(sSaveAs))
			throw new IllegalArgumentException("GetUserImage" + "(): Target image path not set");

		final File fileSaveAs = new File(sSaveAs);
		final File parentFolder = fileSaveAs.getParentFile();

		// Parent folders are created only when missing; a failed `mkdirs` becomes an `IOException`
		// for the script.
		if (parentFolder != null && !parentFolder.exists() && !parentFolder.mkdirs())
			throw new IOException("GetUserImage(): Cannot create parent folder " + parentFolder.getAbsolutePath());

		// The output encoding is chosen from the target file, so the file name decides the format
		// of the written image.
		final Bitmap.CompressFormat targetExtension = PicturesUtils.getTargetImageExtension(fileSaveAs);

		final byte [] binaryData = this.dataGroup2.getImageBytes();
		InputStream inputStream = null;
		OutputStream targetStream = null;

		try
		{
			inputStream = new ByteArrayInputStream(binaryData);
			// Opening the stream creates or truncates the target file before the JPEG 2000 data is
			// decoded.
			targetStream = new FileOutputStream(fileSaveAs);
			final Bitmap bitmap = Tools.toBitmapFromJpeg2000(inputStream);
			// Quality 100 asks for the highest setting; lossless formats ignore this value.
			bitmap.compress(targetExtension, 100, targetStream);
		}
		finally
		{
			// Closes both streams whether decoding or compression succeeded or threw; any
			// exception still propagates to the caller.
			Utils.closeSafely(inputStream, targetStream);
		}

		return fileSaveAs.getAbsolutePath();
	}

	/**
	 * Same flow as `getUserImage`, but reads the DG7 signature image and returns null when DG7 is
	 * absent.
	 */
	@ScriptAllowed
	public String getSignatureImage(Object ... args) throws IOException
	{
		Utils.CheckNullParameters("GetSignatureImage", args);
		Utils.CheckIncorrectParamCount("GetSignatureImage", args, 1);

		final String sSaveAs = Utils.getPathFromAllDirectories(appData.getApplicationName(), appData.getAppPath(), StringUtils.SafeToString(args[0], null));

		if (this.dataGroup7 == null)
			return null;

		if (TextUtils.isEmpty(sSaveAs))
			throw new IllegalArgumentException("GetSignatureImage" + "(): Target image path not set");

		final File fileSaveAs = new File(sSaveAs);
		final File parentFolder = fileSaveAs.getParentFile();

		if (parentFolder != null && !parentFolder.exists() && !parentFolder.mkdirs())
			throw new IOException("GetSignatureImage(): Cannot create parent folder " + parentFolder.getAbsolutePath());

		final Bitmap.CompressFormat targetExtension = PicturesUtils.getTargetImageExtension(fileSaveAs);

		final byte [] binaryData = this.dataGroup7.getImageBytes();
		InputStream inputStream = null;
		OutputStream targetStream = null;

		try
		{
			inputStream = new ByteArrayInputStream(binaryData);
			targetStream = new FileOutputStream(fileSaveAs);
			final Bitmap bitmap = Tools.toBitmapFromJpeg2000(inputStream);
			bitmap.compress(targetExtension, 100, targetStream);
		}
		finally
		{
			Utils.closeSafely(inputStream, targetStream);
		}

		return fileSaveAs.getAbsolutePath();
	}

	/**
	 * Each call wraps the key in a new script object; null is returned when the card yielded no
	 * such key. The next three key getters follow the same pattern.
	 */
	@ScriptAllowed
	public ScriptPublicKey getAuthenticationPublicKey()
	{
		return authenticationPublicKey == null ? null : new ScriptPublicKey(authenticationPublicKey);
	}

	@ScriptAllowed
	public ScriptPrivateKey getAuthenticationPrivateKey()
	{
		return authenticationPrivateKey == null ? null : new ScriptPrivateKey(authenticationPrivateKey);
	}

	@ScriptAllowed
	public ScriptPublicKey getSignaturePublicKey()
	{
		return signaturePublicKey == null ? null : new ScriptPublicKey(signaturePublicKey);
	}

	@ScriptAllowed
	public ScriptPrivateKey getSignaturePrivateKey()
	{
		return signaturePrivateKey == null ? null : new ScriptPrivateKey(signaturePrivateKey);
	}

	@ScriptAllowed
	public ScriptCertificate getAuthenticationCertificate()
	{
		return authenticationCertificate == null ? null : new ScriptCertificate(authenticationCertificate);
	}

	@ScriptAllowed
	public ScriptCertificate getSignatureCertificate()
	{
		return signatureCertificate == null ? null : new ScriptCertificate(signatureCertificate);
	}

	/**
	 * Converts the chain element by element and keeps its order; an empty chain yields an empty
	 * array, and a missing chain yields null.
	 */
	@ScriptAllowed
	public ScriptCertificate [] getAuthenticationCertificateChain()
	{
		if (authenticationCertificateChain == null)
			return null;

		final int chainLength = authenticationCertificateChain.length;
		final ScriptCertificate [] resultChain = new ScriptCertificate[chainLength];

		for (int i = 0; i < chainLength; i++)
			resultChain[i] = new ScriptCertificate(authenticationCertificateChain[i]);

		return resultChain;
	}

	@ScriptAllowed
	public ScriptCertificate [] getSignatureCertificateChain()
	{
		if (signatureCertificateChain == null)
			return null;

		final int chainLength = signatureCertificateChain.length;
		final ScriptCertificate [] resultChain = new ScriptCertificate[chainLength];

		for (int i = 0; i < chainLength; i++)
			resultChain[i] = new ScriptCertificate(signatureCertificateChain[i]);

		return resultChain;
	}

	/**
	 * Needs API 24 or later because it relies on `CertPathValidator.getRevocationChecker`.
	 * Validates the authentication certificate first, then the signature certificate; a failure in
	 * the first stops the second from running. Success is signalled only by returning without an
	 * exception, and returning `this` allows call chaining from scripts.
	 */
	@ScriptAllowed
	public ScriptDnieReadResult validateCertificates() throws InvalidAlgorithmParameterException, CertificateException, NoSuchAlgorithmException, CertPathValidatorException
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
			throw new UnsupportedOperationException("ValidateCertificates" + "(): Method not implemented on Android versions below Nougat");

		// A certificate that was not read is skipped silently rather than treated as a failure.
		if (authenticationCertificate != null)
			validateCertificateInternal(authenticationCertificateChain, authenticationCertificate);

		if (signatureCertificate != null)
			validateCertificateInternal(signatureCertificateChain, signatureCertificate);

		return this;
	}

	/**
	 * The chain alone forms the validated path, in the order given; `target` is used only to find
	 * the OCSP responder. The trust anchor is always the fixed root constant, and its name
	 * constraints are null.
	 */
	private static void validateCertificateInternal(X509Certificate [] chain, X509Certificate target) throws CertificateException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, CertPathValidatorException
	{
		final List<X509Certificate> certificateList = Arrays.asList(chain);
		final CertPath certs = CertificateFactory.getInstance("X.509").generateCertPath(certificateList);
		final CertPathValidator validator = CertPathValidator.getInstance("PKIX");
		// The cast holds because a PKIX validator's revocation checker is a
		// `PKIXRevocationChecker`.
		final PKIXRevocationChecker revocationChecker = (PKIXRevocationChecker) validator.getRevocationChecker();
		final URI ocspUri = DnieTools.getOcspResponderUrl(target);

		// A certificate without a usable OCSP address fails with an unchecked `SecurityException`
		// rather than one of the declared checked exceptions.
		if (ocspUri == null)
			throw new SecurityException("Cannot obtain OCSP URI");

		// Overrides the responder for the whole path, so every certificate in the chain is checked
		// against the address taken from the target certificate.
		revocationChecker.setOcspResponder(ocspUri);
		final Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
		anchors.add(new TrustAnchor(DnieCardConstants.DNIE_ROOT_CERTIFICATE, null));

		// Revocation is checked only through the explicit OCSP checker added below
		final PKIXParameters options = new PKIXParameters(anchors);
		options.setRevocationEnabled(false);
		options.addCertPathChecker(revocationChecker);
		// `validate` signals an invalid path or a revoked certificate by throwing
		// `CertPathValidatorException`.
		final CertPathValidatorResult result = validator.validate(certs, options);

		if (result == null)
			throw new SecurityException("Error validating certificates");
	}
}
