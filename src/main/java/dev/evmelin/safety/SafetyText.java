/*
 * Screens player text. publicMetadata cleans and truncates public room info, then rejects links,
 * phone numbers, severe words and political or religious recruiting, in that order, giving the
 * reason of the first check that fails. severeChat and looksLikeSpam test chat lines. normalize
 * folds look-alike forms so the word lists also match spaced or digit-substituted spellings.
 */
package dev.evmelin.safety;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class SafetyText {
    private static final Pattern URL = Pattern.compile("(?i)(https?://|www\\.|discord\\.gg|(?:^|\\s)[a-z0-9-]+\\.(?:com|net|org|kr)(?:/|\\s|$))");
    /**
     * Korean mobile numbers: 01 plus one of 0, 1, 6, 7, 8 or 9, then 3 or 4 digits and 4 digits,
     * with optional space or hyphen separators. The lookarounds reject a match inside a longer run
     * of digits.
     */
    private static final Pattern PHONE = Pattern.compile("(?<!\\d)01[016789][ -]?\\d{3,4}[ -]?\\d{4}(?!\\d)");
    private static final List<String> SEVERE = List.of(
            "씨발", "시발", "병신", "개새끼", "느금마", "니애미", "죽여버린다", "자살해", "성매매",
            "아동성착취", "테러모집", "nigger", "rape", "childporn");
    private static final List<String> PUBLIC_CAMPAIGN = List.of(
            "정당가입", "정치후원", "선거운동", "집회참가", "사상검증", "종교가입");

    private SafetyText() {
    }

    public static Check publicMetadata(String value) {
        String source = clean(value, 240);
        if (source.isBlank()) {
            return new Check(true, "");
        }
        if (URL.matcher(source).find()) {
            return new Check(false, "외부 링크는 공개 공방 정보에 넣을 수 없습니다.");
        }
        if (PHONE.matcher(source).find()) {
            return new Check(false, "연락처는 공개 공방 정보에 넣을 수 없습니다.");
        }
        String normalized = normalize(source);
        if (containsAny(normalized, SEVERE)) {
            return new Check(false, "부적절한 표현이 포함되어 있습니다.");
        }
        if (containsAny(normalized, PUBLIC_CAMPAIGN)) {
            return new Check(false, "공개 공방은 정치·종교 모집에 사용할 수 없습니다.");
        }
        return new Check(true, "");
    }

    public static boolean severeChat(String value) {
        return containsAny(normalize(value), SEVERE);
    }

    public static boolean looksLikeSpam(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        String compact = value.replaceAll("\\s+", "");
        // Twelve or more non-space chars drawn from at most 3 distinct ones, such as one character
        // repeated 12 times, count as spam.
        if (compact.length() >= 12 && compact.chars().distinct().count() <= 3L) {
            return true;
        }
        long symbols = value.codePoints().filter(cp -> !Character.isLetterOrDigit(cp) && !Character.isWhitespace(cp)).count();
        long letters = value.codePoints().filter(Character::isLetter).count();
        long upper = value.codePoints().filter(Character::isUpperCase).count();
        // The caps ratio is an integer percent: 10 uppercase of 12 letters gives 83 and is spam,
        // while 9 of 12 gives 75 and is not.
        return symbols >= 12L || (letters >= 12L && upper * 100L / Math.max(1L, letters) >= 80L);
    }

    public static String clean(String value, int maxLength) {
        // Removes control characters and the section sign used for Minecraft formatting codes,
        // strips outer whitespace, then cuts to maxLength chars; null becomes empty.
        String clean = value == null ? "" : value.replaceAll("[\\p{Cntrl}§]", "").strip();
        return clean.substring(0, Math.min(maxLength, clean.length()));
    }

    /**
     * NFKC first turns full-width and other compatibility forms into plain ones. Then digits map
     * to look-alike letters and spaces and punctuation are removed, so '5 t 0 p' becomes 'stop'.
     */
    public static String normalize(String value) {
        String normalized = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT)
                .replace('0', 'o')
                .replace('1', 'i')
                .replace('3', 'e')
                .replace('4', 'a')
                .replace('5', 's')
                .replace('7', 't');
        return normalized.replaceAll("[^\\p{L}\\p{N}]", "");
    }

    private static boolean containsAny(String value, List<String> words) {
        for (String word : words) {
            // List words are normalized the same way, and a match anywhere inside the text counts.
            if (value.contains(normalize(word))) {
                return true;
            }
        }
        return false;
    }

    public record Check(boolean allowed, String reason) {
    }
}
