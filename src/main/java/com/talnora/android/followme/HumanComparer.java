/*
 * Compares two strings ignoring case, reading runs of digits as whole numbers so "item2" sorts
 * before "item10". Null sorts before any string, and a letter or digit sorts after any other
 * character at the same step. Other characters compare by code, and when one string runs out first
 * it sorts first.
 */
package com.talnora.android.followme;

public class HumanComparer {
    public static int compareStringTo(String a, String b) {
        if (a == null && b == null) {
            return 0;
        } else if (a == null) {
            return -1;
        } else if (b == null) {
            return 1;
        }

        a = a.toLowerCase();
        b = b.toLowerCase();

        int i = 0;
        int j = 0;

        while ((i < a.length()) && (j < b.length())) {
            char c1 = a.charAt(i);
            char c2 = b.charAt(j);

            if ((isAlpha(c1) || isNumeric(c1)) && !isAlpha(c2) && !isNumeric(c2)) {
                return 1;
            } else if (!isAlpha(c1) && !isNumeric(c1) && (isAlpha(c2) || isNumeric(c2))) {
                return -1;
            }

            // "a10" against "a9" reads 10 and 9 and returns 1. Equal numbers move past both runs,
            // so "a01" and "a1" compare as 0.
            if (isNumeric(c1) && isNumeric(c2)) {
                long num1 = 0;
                long num2 = 0;

                while ((i < a.length()) && isNumeric(a.charAt(i))) {
                    num1 *= 10;
                    num1 += a.charAt(i) - '0';

                    i++;
                }

                while ((j < b.length()) && isNumeric(b.charAt(j))) {
                    num2 *= 10;
                    num2 += b.charAt(j) - '0';

                    j++;
                }

                if (num1 < num2) {
                    return -1;
                } else if (num1 == num2) {
                    continue;
                } else {
                    return 1;
                }
            } else if (c1 == c2) {
                i++;
                j++;
            } else if (c1 < c2) {
                return -1;
            } else {
                return 1;
            }
        }

        // True when a string was read to its end; a shorter string that matched so far sorts
        // first.
        boolean aKnown = (i == a.length());
        boolean bKnown = (j == b.length());

        if (aKnown && bKnown) {
            return 0;
        }

        if (aKnown) {
            return -1;
        }

        return 1;
    }

    private static boolean isAlpha(char c) {
        return (c >= 'a') && (c <= 'z') || (c >= 'A') && (c <= 'Z');
    }

    private static boolean isNumeric(char c) {
        return (c >= '0') && (c <= '9');
    }
}
