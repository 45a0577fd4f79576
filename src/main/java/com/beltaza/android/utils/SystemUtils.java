/*
 * Gathers details about the device environment for reporting. getVendorOsNameValue builds a vendor
 * OS label from manufacturer-specific system properties, read by reflection on
 * android.os.SystemProperties, and falls back to build strings. getRuntimeProps puts build fields,
 * selected system properties, the tracer PID from /proc, the known su and Magisk paths that exist,
 * and the SELinux mode into one JsonObject. Every probe swallows its exceptions and reports null
 * or an empty result instead, so callers never see a failure from this class.
 */
package com.beltaza.android.utils;

import android.os.Build;

import androidx.annotation.NonNull;

import com.beltaza.android.utils.gson.JsonArray;
import com.beltaza.android.utils.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Locale;

public final class SystemUtils {
    /**
     * Private constructor: the class holds only static helpers.
     */
    private SystemUtils() {
    }

    @NonNull
    public static String getVendorOsNameValue() {
        // Manufacturer is preferred over brand. The checks below match lowercase substrings and
        // run in order, and a device whose expected properties are missing falls through to the
        // build-string fallbacks.
        String brand = firstNonBlank(Build.MANUFACTURER, Build.BRAND, "").toLowerCase(Locale.US);

        if (containsAny(brand, "xiaomi", "redmi", "poco")) {
            // HyperOS is recognised by this property being present; the version prefers the
            // incremental build string and falls back to the name itself.
            String hyperOsName = getSystemProperty("ro.mi.os.version.name");
            if (isNotBlank(hyperOsName)) {
                String hyperOsVersion = firstNonBlank(
                    getSystemProperty("ro.build.version.incremental"),
                    hyperOsName
                );
                return "HyperOS " + hyperOsVersion;
            }

            String miuiVersion = firstNonBlank(
                getSystemProperty("ro.miui.ui.version.name"),
                getSystemProperty("ro.build.version.incremental")
            );
            if (isNotBlank(miuiVersion)) {
                return "MIUI " + miuiVersion;
            }
        }

        if (containsAny(brand, "samsung")) {
            // For example, a raw value of 60101 becomes OneUI 6.1.
            String oneUiVersion = formatOneUiVersion(getSystemProperty("ro.build.version.oneui"));
            if (isNotBlank(oneUiVersion)) {
                return "OneUI " + oneUiVersion;
            }
        }

        if (containsAny(brand, "huawei")) {
            String harmonyVersion = firstNonBlank(
                getSystemProperty("hw_sc.build.platform.version"),
                getSystemProperty("ro.build.version.harmony")
            );
            if (isNotBlank(harmonyVersion)) {
                return "HarmonyOS " + harmonyVersion;
            }

            // The EMUI property value is returned as it is, without a prefix.
            String emuiVersion = getSystemProperty("ro.build.version.emui");
            if (isNotBlank(emuiVersion)) {
                return emuiVersion;
            }
        }

        if (containsAny(brand, "honor")) {
            String magicVersion = getSystemProperty("ro.build.version.magic");
            if (isNotBlank(magicVersion)) {
                return "MagicOS " + magicVersion;
            }
        }

        if (containsAny(brand, "oppo", "oneplus", "realme")) {
            String colorOsVersion = firstNonBlank(
                getSystemProperty("ro.build.version.opporom"),
                getSystemProperty("ro.build.version.oplusrom.display")
            );
            if (isNotBlank(colorOsVersion)) {
                return "ColorOS " + colorOsVersion;
            }

            String realmeUiVersion = getSystemProperty("ro.build.version.realmeui");
            if (isNotBlank(realmeUiVersion)) {
                return "realme UI " + realmeUiVersion;
            }
        }

        if (containsAny(brand, "vivo", "iqoo")) {
            String originOsVersion = getSystemProperty("ro.vivo.os.build.display.id");
            if (isNotBlank(originOsVersion)) {
                return "OriginOS " + originOsVersion;
            }

            String funtouchOsVersion = getSystemProperty("ro.vivo.os.version");
            if (isNotBlank(funtouchOsVersion)) {
                return "FuntouchOS " + funtouchOsVersion;
            }
        }

        // Generic fallbacks, used for any brand, or when the matching vendor branch found no
        // property.
        if (isNotBlank(Build.DISPLAY)) {
            return Build.DISPLAY.trim();
        }

        if (isNotBlank(Build.VERSION.INCREMENTAL)) {
            return Build.VERSION.INCREMENTAL.trim();
        }

        return "unknown";
    }

    /**
     * Reflection reaches the non-public SystemProperties class; any failure, a non-String result,
     * or the empty string that get returns for an unset key all yield null.
     */
    private static String getSystemProperty(String key) {
        if (!isNotBlank(key)) {
            return null;
        }

        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getMethod = clazz.getMethod("get", String.class);
            Object value = getMethod.invoke(null, key);
            if (!(value instanceof String)) {
                return null;
            }
            String result = ((String) value).trim();
            return result.isEmpty() ? null : result;
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * Turns a purely numeric One UI property into major.minor, and returns non-numeric values
     * trimmed. Values of 10000 or more are read as major*10000 + minor*100: 60101 gives 6.1 and
     * 50000 gives 5. Shorter values split after the first digit and drop trailing zeros: 61 gives
     * 6.1, 50 gives 5, and a single digit is returned unchanged.
     */
    private static String formatOneUiVersion(String raw) {
        if (!isNotBlank(raw)) {
            return null;
        }

        String value = raw.trim();
        if (!value.matches("\\d+")) {
            return value;
        }

        try {
            // Digit strings too large for int make parseInt throw, and the catch then returns the
            // raw digits.
            int numeric = Integer.parseInt(value);
            if (numeric >= 10000) {
                int major = numeric / 10000;
                int minor = (numeric % 10000) / 100;
                return minor > 0 ? major + "." + minor : String.valueOf(major);
            }

            if (value.length() < 2) {
                return value;
            }

            String suffix = value.substring(1).replaceFirst("0+$", "");
            return suffix.isEmpty() ? String.valueOf(value.charAt(0)) : value.charAt(0) + "." + suffix;
        } catch (Throwable ignore) {
            return value;
        }
    }

    /**
     * Plain substring test; a blank source, a null array or a blank candidate never matches.
     */
    private static boolean containsAny(String source, String... values) {
        if (!isNotBlank(source) || values == null) {
            return false;
        }
        for (String value : values) {
            if (isNotBlank(value) && source.contains(value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isNotBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * Returns the first non-blank value trimmed, or null when none is set.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return null;
        }

        for (String value : values) {
            if (isNotBlank(value)) {
                return value.trim();
            }
        }
        return null;
    }

    /**
     * Properties that cannot be read contribute null values; the su and Magisk entries are arrays
     * of the listed paths that exist, and are empty when none do.
     */
    public static JsonObject getRuntimeProps() {
        return new JsonObject()
            .fluentPut("build_fingerprint", Build.FINGERPRINT)
            .fluentPut("build_model", Build.MODEL)
            .fluentPut("build_manufacturer", Build.MANUFACTURER)
            .fluentPut("build_brand", Build.BRAND)
            .fluentPut("build_product", Build.PRODUCT)
            .fluentPut("build_hardware", Build.HARDWARE)
            .fluentPut("build_tags", Build.TAGS)
            .fluentPut("ro_kernel_qemu", getSystemProperty("ro.kernel.qemu"))
            .fluentPut("ro_debuggable", getSystemProperty("ro.debuggable"))
            .fluentPut("ro_secure", getSystemProperty("ro.secure"))
            .fluentPut("ro_boot_verifiedbootstate", getSystemProperty("ro.boot.verifiedbootstate"))
            .fluentPut("ro_boot_flash_locked", getSystemProperty("ro.boot.flash.locked"))
            .fluentPut("tracer_pid", readTracerPid())
            .fluentPut("su_paths_hit", findExistingPaths(
                "/system/bin/su",
                "/system/xbin/su",
                "/sbin/su",
                "/su/bin/su",
                "/vendor/bin/su",
                "/system_ext/bin/su",
                "/system/usr/we-need-root/su"
            ))
            .fluentPut("magisk_paths_hit", findExistingPaths(
                "/sbin/.magisk",
                "/dev/.magisk_unblock",
                "/cache/.disable_magisk",
                "/data/adb/magisk",
                "/data/adb/modules",
                "/data/adb/service.d",
                "/data/adb/post-fs-data.d"
            ))
            .fluentPut("selinux_status", readSelinuxStatus());
    }

    /**
     * TracerPid in this process's status file is the PID of the process tracing this one, or 0
     * when there is none. A missing field or unreadable file yields null, and a non-numeric value
     * makes parseInt throw, which also yields null.
     */
    private static Integer readTracerPid() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/self/status"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("TracerPid:")) {
                    continue;
                }
                String value = line.substring("TracerPid:".length()).trim();
                if (value.isEmpty()) {
                    return null;
                }
                return Integer.parseInt(value);
            }
        } catch (Throwable ignore) {
            return null;
        } finally {
            // Close failures are ignored so they cannot replace the result.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Checks each path on its own and keeps the input order; a path whose check throws is left
     * out.
     */
    private static JsonArray findExistingPaths(String... paths) {
        JsonArray hits = new JsonArray();
        if (paths == null) {
            return hits;
        }

        for (String path : paths) {
            try {
                File file = new File(path);
                if (file.exists()) {
                    hits.add(path);
                }
            } catch (Throwable ignore) {
            }
        }
        return hits;
    }

    /**
     * Three sources are tried in order, each only when the one before was inconclusive: the
     * getenforce output, then the enforce file where 1 means Enforcing and 0 Permissive, then the
     * android.os.SELinux class through reflection. Null means no source gave an answer.
     */
    private static String readSelinuxStatus() {
        String getenforce = readCommandFirstLine("getenforce", "/system/bin/getenforce");
        if ("Enforcing".equalsIgnoreCase(getenforce)) {
            return "Enforcing";
        }
        if ("Permissive".equalsIgnoreCase(getenforce)) {
            return "Permissive";
        }
        if ("Disabled".equalsIgnoreCase(getenforce)) {
            return "Disabled";
        }

        String enforce = readSingleLine("/sys/fs/selinux/enforce");
        if ("1".equals(enforce)) {
            return "Enforcing";
        }
        if ("0".equals(enforce)) {
            return "Permissive";
        }

        Boolean enabled = invokeSelinuxBooleanMethod("isSELinuxEnabled");
        Boolean enforced = invokeSelinuxBooleanMethod("isSELinuxEnforced");
        // A known disabled state wins; enabled with an unknown enforcing flag stays undetermined.
        if (enabled != null) {
            if (!enabled) {
                return "Disabled";
            }
            if (enforced != null) {
                return enforced ? "Enforcing" : "Permissive";
            }
            return null;
        }
        // When the enabled check is unavailable, the enforcing flag alone decides.
        if (enforced != null) {
            return enforced ? "Enforcing" : "Permissive";
        }
        return null;
    }

    /**
     * Calls a static no-argument method by name; any reflection failure or non-Boolean result
     * gives null.
     */
    private static Boolean invokeSelinuxBooleanMethod(String methodName) {
        try {
            Class<?> clazz = Class.forName("android.os.SELinux");
            Method method = clazz.getMethod(methodName);
            Object result = method.invoke(null);
            return result instanceof Boolean ? (Boolean) result : null;
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * Runs each command in turn and returns the first non-empty, trimmed first line of output.
     * Standard error is merged into the output, so an error message can be that line;
     * readSelinuxStatus then matches none of its keywords and moves on to the file check.
     */
    private static String readCommandFirstLine(String... commands) {
        if (commands == null) {
            return null;
        }

        for (String command : commands) {
            if (!isNotBlank(command)) {
                continue;
            }

            BufferedReader reader = null;
            Process process = null;
            try {
                process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .start();
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String value = emptyToNull(reader.readLine());
                // Waits for the command to exit before returning; destroy in finally runs in every
                // case, including when starting or reading throws.
                process.waitFor();
                if (value != null) {
                    return value;
                }
            } catch (Throwable ignore) {
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (Throwable ignored) {
                }
                if (process != null) {
                    process.destroy();
                }
            }
        }
        return null;
    }

    /**
     * Returns a file's first line trimmed, or null if the file cannot be read or the line is
     * blank.
     */
    private static String readSingleLine(String path) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            return emptyToNull(reader.readLine());
        } catch (Throwable ignore) {
            return null;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Shared normalisation for command and file output: trims, and maps blank to null.
     */
    private static String emptyToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
