/*
 * Keeps in-memory login state and validates audio uploads for the server. Failed logins are
 * counted per IP in loginAttempts: recordFailedAttempt raises the count and sets a lock time from
 * the fifth failure, isIpBlocked reads that lock and drops the entry once it has passed, and
 * resetFailedAttempts clears it. createSession stores a random hex token in sessions, which
 * getSession reads with a sliding 12-hour expiry and revokeSession removes. hashPassword and
 * verifyPassword derive and compare PBKDF2 hashes from a Base64 salt. validateAudioUpload checks a
 * file name, size and leading bytes against four audio formats.
 */
package app.server;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import checks.ArgChecks;
import text.StringUtils;
import util.HashUtils;

public abstract class AuthHelper {
    /**
     * One shared generator supplies the bytes for every token and hex string made in this class.
     */
    public static final SecureRandom random = new SecureRandom();
    /**
     * Maps a session token to its session; in this class entries leave the map through
     * revokeSession or when getSession finds them expired.
     */
    public static final ConcurrentHashMap<String, SessionInfo> sessions = new ConcurrentHashMap<>();
    /**
     * Keyed by client IP; each entry holds the running failure count and the epoch time in
     * milliseconds until which that IP is locked, 0 while unlocked.
     */
    public static final ConcurrentHashMap<String, LoginAttemptInfo> loginAttempts = new ConcurrentHashMap<>();

    public static boolean isIpBlocked(String ip) {
        ArgChecks.checkNotNull(ip, "ip");
        LoginAttemptInfo info = loginAttempts.get(ip);
        if (info == null) {
            return false;
        }
        if (info.lockedUntilMs > System.currentTimeMillis()) {
            return true;
        }
        // A lock time that has passed means the lock has run its course, so the entry is removed
        // and counting starts again from zero; an entry still at 0 keeps its count of fewer than
        // five failures.
        if (info.lockedUntilMs > 0) {
            loginAttempts.remove(ip);
        }
        return false;
    }

    public static void recordFailedAttempt(String ip) {
        ArgChecks.checkNotNull(ip, "ip");
        LoginAttemptInfo attempts = loginAttempts.get(ip);
        if (attempts == null) {
            LoginAttemptInfo info = new LoginAttemptInfo();
            info.failedCount = 0;
            info.lockedUntilMs = 0L;
            // putIfAbsent lets two threads that create the first entry for one IP settle on a
            // single object, with the loser using the winner's.
            LoginAttemptInfo prev = loginAttempts.putIfAbsent(ip, info);
            if (prev != null) {
                attempts = prev;
            } else {
                attempts = info;
            }
        }
        int failures = attempts.failedCount + 1;
        attempts.failedCount = failures;
        // From the fifth failure on, each failure sets the lock to 120000 ms, two minutes, from
        // now. Example: failures 1 to 4 leave lockedUntilMs at 0 and failure 5 locks. If
        // isIpBlocked never sees that lock expire, the entry stays, and a sixth failure relocks at
        // once.
        if (failures >= 5) {
            attempts.lockedUntilMs = System.currentTimeMillis() + 120000;
        }
    }

    public static void resetFailedAttempts(String ip) {
        ArgChecks.checkNotNull(ip, "ip");
        loginAttempts.remove(ip);
    }

    public static SessionInfo createSession(User user, String ip) throws IOException {
        ArgChecks.checkNotNull(ip, "ip");
        // The session token is 24 random bytes written as 48 hex characters and the CSRF token is
        // 16 bytes written as 32; the session starts with 43200000 ms, which is 12 hours.
        String token = randomHex(24);
        String csrfToken = randomHex(16);
        SessionInfo info = new SessionInfo(token, csrfToken, user, ip, System.currentTimeMillis() + 43200000);
        sessions.put(token, info);
        return info;
    }

    public static SessionInfo getSession(String token) {
        // A null or blank token returns null without touching the map.
        if (token != null && !StringUtils.isBlank(token)) {
            SessionInfo sessionInfo = sessions.get(token);
            if (sessionInfo == null) {
                return null;
            }
            if (System.currentTimeMillis() > sessionInfo.expiresAtMs) {
                sessions.remove(token);
                return null;
            }
            // Each successful lookup pushes the expiry 12 hours past now, so a session ends only
            // after 12 hours without a lookup.
            sessionInfo.expiresAtMs = System.currentTimeMillis() + 43200000;
            return sessionInfo;
        }
        return null;
    }

    public static void revokeSession(String token) {
        if (token != null && !StringUtils.isBlank(token)) {
            sessions.remove(token);
        }
    }

    /**
     * 16 bytes encode to 24 characters, the last two being padding.
     */
    public static String generateToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String encodeToString = Base64.encodeToString(bytes, Base64.NO_WRAP);
        ArgChecks.checkNotNullExpressionValue(encodeToString, "encodeToString(...)");
        return encodeToString;
    }

    /**
     * Each byte is formatted with %02x, and Formatter prints a negative Byte in its unsigned form,
     * so -1 gives ff. Every byte therefore yields exactly two characters, twice the argument in
     * total.
     */
    public static String randomHex(int bytes) throws IOException {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", b[i]));
        }
        String hex = sb.toString();
        ArgChecks.checkNotNullExpressionValue(hex, "toString(...)");
        return hex;
    }

    public static String hashPassword(String password, String saltBase64) {
        try {
            ArgChecks.checkNotNull(password, "password");
            ArgChecks.checkNotNull(saltBase64, "saltBase64");
            byte[] salt = Base64.decode(saltBase64, Base64.DEFAULT);
            char[] charArray = password.toCharArray();
            ArgChecks.checkNotNullExpressionValue(charArray, "toCharArray(...)");

            // PBKDF2 with HMAC-SHA256, 10000 iterations and a 256-bit key gives 32 bytes, which
            // Base64 without line wrapping turns into 44 characters. The same password and salt
            // give the same string, and verifyPassword relies on that.
            byte[] decode = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(charArray, salt, 10000, 256))
                .getEncoded();
            String encodeToString = Base64.encodeToString(decode, Base64.NO_WRAP);
            ArgChecks.checkNotNullExpressionValue(encodeToString, "encodeToString(...)");
            return encodeToString;
        } catch (Throwable th) {
            // Any failure, checked exceptions included, such as an unknown algorithm or a
            // malformed salt, leaves as the original throwable without wrapping.
            throw rethrowUnchecked(th);
        }
    }

    public static boolean verifyPassword(String password, String expectedHash, String saltBase64) {
        ArgChecks.checkNotNull(expectedHash, "expectedHash");
        ArgChecks.checkNotNull(saltBase64, "saltBase64");
        // An empty password, hash or salt is rejected before any hashing.
        if (password.length() != 0 && expectedHash.length() != 0 && saltBase64.length() != 0) {
            try {
                // Both hashes are decoded to bytes and compared with MessageDigest.isEqual, which
                // examines every byte instead of stopping at the first difference. A malformed
                // stored hash or salt makes decoding throw, and that ends in false.
                return MessageDigest.isEqual(
                    Base64.decode(hashPassword(password, saltBase64), Base64.DEFAULT),
                    Base64.decode(expectedHash, Base64.DEFAULT)
                );
            } catch (Exception unused) {
                return false;
            }
        }
        return false;
    }

    public static UploadValidationResult validateAudioUpload(String originalFileName, byte[] header) {
        // Every rejection returns valid false, no name or extension, a Spanish message for the
        // user and the code 6. The checks run in this order: name, then extension, then size, then
        // content.
        if (originalFileName == null || StringUtils.isBlank(originalFileName)) {
            return new UploadValidationResult(false, null, null, "Nombre de archivo vacío.", 6);
        }
        // Names holding '..' or either slash are refused, so getName below never has a directory
        // part to strip.
        if (StringUtils.contains(originalFileName, "..", false)
                || StringUtils.contains(originalFileName, "/", false)
                || StringUtils.contains(originalFileName, "\\", false)) {
            return new UploadValidationResult(false, null, null, "Nombre de archivo no válido (ruta no permitida).", 6);
        }
        String sanitized = StringUtils.trim(
                new File(originalFileName).getName()).toString();
        int lastDot = StringUtils.lastIndexOf(sanitized);
        if (lastDot < 0) {
            return new UploadValidationResult(false, null, null, "El archivo debe tener extensión (.mp3, .wav, .ogg, .m4a).", 6);
        }
        // The suffix from lastDot on is lowercased with Locale.ROOT, so the result does not depend
        // on the device language; a suffix of '.MP3' becomes '.mp3' and passes.
        String substring = sanitized.substring(lastDot);
        ArgChecks.checkNotNullExpressionValue(substring, "substring(...)");
        Locale locale = Locale.ROOT;
        String ext = substring.toLowerCase(locale);
        ArgChecks.checkNotNullExpressionValue(ext, "toLowerCase(...)");
        String[] allowed = {".mp3", ".wav", ".ogg", ".m4a"};
        LinkedHashSet<String> allowedExtensions = new LinkedHashSet<>(ArgChecks.capacityFor(4));
        for (int i = 0; i < 4; i++) {
            allowedExtensions.add(allowed[i]);
        }
        if (!allowedExtensions.contains(ext)) {
            return new UploadValidationResult(false, null, null, HashUtils.concat("Formato '", ext, "' no permitido. Solo .mp3, .wav, .ogg o .m4a."), 6);
        }
        // Twelve bytes are required because the WAV test reads up to index 11; this also keeps the
        // unguarded reads of header[0] and header[1] below in range.
        if (header == null || header.length < 12) {
            return new UploadValidationResult(false, null, null, "Archivo de audio vacío o demasiado pequeño.", 6);
        }
        // 52428800 is 50 × 1024 × 1024, and the limit is measured on the length of header.
        if (header.length > 52428800) {
            return new UploadValidationResult(false, null, null, "El archivo supera el tamaño máximo de 50 MB.", 6);
        }
        // The WAV test compares bytes 0 to 3 and 8 to 11 with fixed values, OGG bytes 0 to 3, ID3
        // bytes 0 to 2 and M4A bytes 4 to 7. Every test is computed for each upload, but the
        // switch uses only the one that matches the extension.
        boolean isWav = header.length >= 12 && header[0] == 82 && header[1] == 73 && header[2] == 70 && header[3] == 70 && header[8] == 87 && header[9] == 65 && header[10] == 86 && header[11] == 69;
        boolean isOgg = header.length >= 4 && header[0] == 79 && header[1] == 103 && header[2] == 103 && header[3] == 83;
        boolean isMp3Id3 = header.length >= 3 && header[0] == 73 && header[1] == 68 && header[2] == 51;

        // MPEG frame sync, for MP3 files without an ID3 header
        boolean isMp3Frame = (header[0] & 0xFF) == 0xFF && (header[1] & 0xE0) == 0xE0;
        boolean isM4a = header.length >= 8 && header[4] == 102 && header[5] == 116 && header[6] == 121 && header[7] == 112;
        // The extension decides which signature must match. Example: a '.ogg' name whose bytes
        // start like ID3 is refused even though they would pass as '.mp3'. The default branch is
        // reached only by an extension outside the four, and the set check has already rejected
        // those.
        switch (ext) {
            case ".mp3":
                if (!isMp3Id3 && !isMp3Frame) {
                    return new UploadValidationResult(false, null, null, HashUtils.concat("El contenido binario no coincide con un archivo de audio válido (", ext, ")."), 6);
                }
                break;
            case ".wav":
                if (!isWav) {
                    return new UploadValidationResult(false, null, null, HashUtils.concat("El contenido binario no coincide con un archivo de audio válido (", ext, ")."), 6);
                }
                break;
            case ".ogg":
                if (!isOgg) {
                    return new UploadValidationResult(false, null, null, HashUtils.concat("El contenido binario no coincide con un archivo de audio válido (", ext, ")."), 6);
                }
                break;
            case ".m4a":
                if (!isM4a) {
                    return new UploadValidationResult(false, null, null, HashUtils.concat("El contenido binario no coincide con un archivo de audio válido (", ext, ")."), 6);
                }
                break;
            default:
                return new UploadValidationResult(false, null, null, HashUtils.concat("El contenido binario no coincide con un archivo de audio válido (", ext, ")."), 6);
        }
        // Success carries the sanitized name, the lowercased extension, no message and the code 8.
        return new UploadValidationResult(true, sanitized, ext, null, 8);
    }

    /**
     * The cast to T is erased, so the throwable is thrown as it is, checked or not; the
     * RuntimeException return type only lets callers write throw at the call site.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
