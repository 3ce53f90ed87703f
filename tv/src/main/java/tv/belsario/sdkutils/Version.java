package tv.belsario.sdkutils;

/**
 * Dotted version numbers such as "4.1.0", compared part by part as numbers; a missing part counts
 * as 0, so "4.1" equals "4.1.0".
 */
public final class Version {

    private Version() {
    }

    /**
     * @throws IllegalArgumentException when a or b is null or not a dotted number
     */
    public static boolean isAGreaterThanOrEqualToB(String a, String b) {
        long[] partsA = parse(a);
        long[] partsB = parse(b);
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            long partA = i < partsA.length ? partsA[i] : 0;
            long partB = i < partsB.length ? partsB[i] : 0;
            if (partA != partB) {
                return partA > partB;
            }
        }
        return true;
    }

    private static long[] parse(String version) {
        if (version == null || !version.matches("\\d{1,18}(\\.\\d{1,18})*")) {
            throw new IllegalArgumentException("Not a version: " + version);
        }
        String[] parts = version.split("\\.");
        long[] numbers = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = Long.parseLong(parts[i]);
        }
        return numbers;
    }
}
