// Stand-in for the host platform's short unique ids: eight characters from a random UUID.
package kd.bos.dataentity.utils;

import java.util.UUID;

public final class Uuid8 {
    private static final char[] CHARS = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private Uuid8() {
    }

    public static String generateShortUuid() {
        String hex = UUID.randomUUID().toString().replace("-", "");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(CHARS[Integer.parseInt(hex.substring(i * 4, i * 4 + 4), 16) % 0x3E]);
        }
        return sb.toString();
    }
}
