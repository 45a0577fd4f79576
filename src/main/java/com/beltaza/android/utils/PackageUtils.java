/*
 * Reads facts about the host application: its PackageInfo and package name, an app code from
 * manifest meta-data, and details of its first signing certificate. It also offers a stack-based
 * check on who may call a method. Signing details are built once: tryGetHostAppSignatures picks a
 * Signature array by API level, and describeSignature parses it as X.509 into a HostAppSignatures.
 * That result is cached in a volatile field using double-checked locking. Readers return sentinels
 * ("", "<NULL>", null fields) instead of throwing; only validateCallerPackage throws.
 */
package com.beltaza.android.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.Locale;

import javax.security.cert.X509Certificate;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public final class PackageUtils {

    private PackageUtils() {

    }

    private static final String CLASS_NAME = PackageUtils.class.getName();
    /**
     * Used to find this method's own frame by exact class and method name, so renaming
     * validateCallerPackage without changing this string makes every call throw.
     */
    private static String vcpMethodFullName = CLASS_NAME + ".validateCallerPackage";

    public static final String METADATA_KEY_BELTAZA_APPCODE = "beltaza_appcode";

    /**
     * Validates that the method calling this one is called from a package with the allowed prefix.
     *
     * @throws SecurityException if the caller's package does not match the prefix.
     */
    public static void validateCallerPackage() {

        // The prefix is checked against caller B, two frames above this method; the trailing dot
        // means only classes inside this package tree match.
        String allowedPackagePrefix = "com.beltaza.android.checkout.";

        // The trace also holds frames such as getStackTrace itself at the top, so this method's
        // frame is located by name rather than by a fixed index.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

        // Locate the index of the current method in the stack trace
        int vcpMethodStackIndex = -1;
        for (int i = 0; i < stackTrace.length; i++) {

            StackTraceElement e = stackTrace[i];
            String name = e.getClassName() + "." + e.getMethodName();

            if (vcpMethodFullName.equals(name)) {

                vcpMethodStackIndex = i;
                break;

            }

        }

        // Two frames above this one are needed: with this method at index 1, the trace must hold
        // at least 4 frames, [getStackTrace, validateCallerPackage, A, B].
        if (vcpMethodStackIndex == -1 || stackTrace.length < (vcpMethodStackIndex + 3)) {

            throw new SecurityException(String.format("Method can only be called from %s* packages", allowedPackagePrefix));

        } else {

            // Caller A is the method that called validateCallerPackage, caller B is the one that called caller A.

            StackTraceElement callerB = stackTrace[vcpMethodStackIndex + 2];
            String callerBClassName = callerB.getClassName();

            // Only B is tested; A, the direct caller, may live in any package.
            if (callerBClassName.startsWith(allowedPackagePrefix)) {

                return;

            }

            StackTraceElement callerA = stackTrace[vcpMethodStackIndex + 1];

            throw new SecurityException(String.format("Method can only be called from %s* packages. Actual caller: %s.%s (called from %s.%s)",
                    allowedPackagePrefix, callerBClassName, callerB.getMethodName(), callerA.getClassName(), callerA.getMethodName()));

        }

    }

    //
    // Host app (context) package info part

    @Nullable
    public static PackageInfo getHostAppPackageInfo(Context context) {

        try {

            // Flags 0 request no optional fields; any failure, including a null context, yields
            // null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

        } catch (Throwable ignored) {


        }

        return null;

    }

    @NonNull
    public static String getHostAppPackageNameSafe(Context context) {

        PackageInfo packageInfo = getHostAppPackageInfo(context);

        // A "<NULL>" sentinel instead of null lets the result be concatenated or logged without
        // checks.
        if (packageInfo == null) return "<NULL>"; else return packageInfo.packageName;

    }

    /** Reads the beltaza_appcode value from the <meta-data /> of the <application /> node in AndroidManifest.xml.

     * @param context Activity context
     * @return value of beltaza_appcode, or "" if absent.
     */
    @NonNull
    public static String getHostAppCode(Context context) {

        try {

            // GET_META_DATA is required; without it, metaData is not populated.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);

            if (appInfo.metaData == null) return "";
            // Bundle.getString returns null for a missing key or a non-String value (for example a
            // numeric app code), and both cases give "".
            String appCode = appInfo.metaData.getString(METADATA_KEY_BELTAZA_APPCODE);

            return appCode != null ? appCode : "";

        } catch (Throwable ignored) {

        }

        return "";

    }

    //
    // Signing, attestation part

    @NonNull
    public static String getHostAppSignatureMD5(Context context) {

        // Computed on the first call and cached; later calls reuse the same object, whatever
        // context they pass.
        return getHostAppSignatures(context).signatureMd5;

    }

    /**
     * volatile makes the fully built object visible to threads that skip the lock in the
     * double-checked read.
     */
    private static volatile HostAppSignatures hostAppSignatures;

    @NonNull
    public static HostAppSignatures getHostAppSignatures(Context context) {

        // initialize/instantiate safely
        if (hostAppSignatures == null) {

            synchronized (PackageUtils.class) {

                // Re-checked under the lock so concurrent first callers compute only once; a
                // result with empty fields after a failure is also cached and never retried.
                if (hostAppSignatures == null) {

                    hostAppSignatures = tryGetHostAppSignatures(context);

                }

            }

        }

        return hostAppSignatures;

    }

    private static HostAppSignatures tryGetHostAppSignatures(Context context) {

        HostAppSignatures result = new HostAppSignatures();

        try {

            // Get the package name

            String packageName = context.getPackageName();

            PackageInfo packageInfo;
            Signature[] signatures = null;

            // Request both the signing certificates and the legacy signatures
            int flags = PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES;

            // Both flags are requested so that signingInfo is filled on API 28+ and the legacy
            // signatures array on older versions.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, flags);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && packageInfo.signingInfo != null) {

                // With several signers the current APK signers are used, otherwise the signing
                // certificate history; in both cases only element 0 is described.
                if (packageInfo.signingInfo.hasMultipleSigners()) {

                    signatures = packageInfo.signingInfo.getApkContentsSigners();

                } else {

                    signatures = packageInfo.signingInfo.getSigningCertificateHistory();

                }

            } else { // (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) || packageInfo.signingInfo == null

                // Used below API 28 or when signingInfo is absent.
                signatures = packageInfo.signatures;

            }

            // With no signatures every field of the result stays null.
            if (signatures != null && signatures.length > 0) {

                // Only the first signature is described
                Signature signature = signatures[0];

                describeSignature(signature, result);

            }

        } catch (Exception e) {


        }

        return result;

    }

    private static void describeSignature(Signature signature, HostAppSignatures result) {

        // A parse failure partway through keeps the fields already set and leaves the rest null.
        try {

            byte[] bytes = signature.toByteArray();

            X509Certificate cert = X509Certificate.getInstance(bytes);

            // getVersion is zero-based, so adding 1 gives the X.509 version: 2 becomes "3".
            result.signatureScheme = String.valueOf(cert.getVersion() + 1);

            BigInteger serial = cert.getSerialNumber();

            // Decimal and hex together, for example a serial of 255 gives "255(0xff)".
            result.signatureSerialNumber = serial.toString() + "(0x" + serial.toString(16) + ")";
            result.signatureIssuer = cert.getIssuerDN().toString();
            result.signatureSubject = cert.getSubjectDN().toString();
            // Dates are formatted in the device's default locale, so the text differs between
            // devices with different languages.
            final DateFormat dateTimeInstance = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, Locale.getDefault());
            result.signatureValidityNotBefore = dateTimeInstance.format(cert.getNotBefore());
            result.signatureValidityNotAfter = dateTimeInstance.format(cert.getNotAfter());
            result.signaturePublicKeyFormat = cert.getPublicKey().getFormat();
            result.signaturePublicKeyAlgorithm = cert.getPublicKey().getAlgorithm();
            result.signatureAlgorithmName = cert.getSigAlgName();
            result.signatureAlgorithmOid = cert.getSigAlgOID();

            // The digest covers the raw certificate bytes, and empty glue gives 32 contiguous
            // lowercase hex characters.
            result.signatureMd5 = md5(bytes, "");

            result.signatureCharString = signature.toCharsString();

        } catch (Exception e) {

        }

    }

    /**
     * Plain holder whose fields stay null until describeSignature fills them.
     */
    public static class HostAppSignatures {

        public String signatureScheme;
        public String signatureSerialNumber;
        public String signatureIssuer;
        public String signatureSubject;
        public String signatureValidityNotBefore;
        public String signatureValidityNotAfter;
        public String signaturePublicKeyFormat;
        public String signaturePublicKeyAlgorithm;
        public String signatureAlgorithmName;
        public String signatureAlgorithmOid;
        public String signatureMd5;
        public String signatureSha1;
        public String signatureSha256;
        public String signatureCharString;

    }

    //
    // Hashing helpers
    //

    private static String md5(byte[] plaintext, String glue) {

        return hash("MD5", plaintext, glue);

    }

    private static String sha1(byte[] plaintext, String glue) {

        return hash("SHA-1", plaintext, glue);

    }

    private static String sha256(byte[] plaintext, String glue) {

        return hash("SHA-256", plaintext, glue);

    }

    /**
     * An unsupported algorithm name or any other failure returns "".
     */
    private static String hash(String algorithm, byte[] plaintext, String glue) {

        try {

            MessageDigest md = MessageDigest.getInstance(algorithm);

            byte[] digest = md.digest(plaintext);

            return toHexString(digest, glue);

        } catch (Exception e) {

            return "";

        }

    }

    /**
     * Two lowercase hex digits per byte, with glue only between bytes: {0x0a, 0xff} with ":" gives
     * "0a:ff", and null or empty glue joins them directly.
     */
    private static String toHexString(byte[] bytes, String glue) {

        if (bytes == null || bytes.length == 0) {

            return "";

        }

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < bytes.length; i++) {

            if (i > 0) {

                if (glue != null && !glue.isEmpty()) {

                    sb.append(glue);

                }

            }

            // Masking turns a signed byte such as -1 into 255, so "%02x" prints "ff" rather than a
            // sign-extended "ffffffff".
            sb.append(String.format("%02x", bytes[i] & 0xff));

        }

        return sb.toString();

    }

}
