/*
 * Turns logical-order Arabic-script text into presentation forms for display. shape looks up each
 * letter in shapeTable and picks its isolated, initial, medial or final form from whether its
 * neighbours join, then collapses two lam-alef pairs into single ligature chars. It then hands the
 * result to reorderRuns, which reverses the order of Latin/digit and Arabic runs. The static
 * enabled switch is shared by all callers; when it is false, shape returns its argument untouched.
 */
package com.lanreza.kaman_reincarnated.core.network;

public final class ArabicShaper {
    /**
     * Any class can flip this, and the change affects every later shape call in the process.
     */
    public static boolean enabled = true;

    /**
     * Two-char sequences that shape can emit for lam followed by alef: the 0x0644 row's initial
     * entry (A) or medial entry (B), followed by the 0x0627 row's final entry; shape replaces each
     * with the single ligature char below.
     */
    private static final String lamAlefMedialA = new StringBuilder().append(Character.toString((char) 0xfedf)).append(Character.toString((char) 0xfe8e)).toString();
    private static final String lamAlefMedialB = new StringBuilder().append(Character.toString((char) 0xfee0)).append(Character.toString((char) 0xfe8e)).toString();
    /**
     * Replacements for lamAlefMedialA and lamAlefMedialB respectively; each replacement shortens
     * the string by one char.
     */
    private static final String lamAlefIsolated = Character.toString((char) 0xfefb);
    private static final String lamAlefFinal = Character.toString((char) 0xfefc);

    private static final String alefMaddaA = new StringBuilder().append(Character.toString((char) 0x00e1)).append(Character.toString((char) 0x00bb)).toString();
    private static final String alefMaddaB = new StringBuilder().append(Character.toString((char) 0x0090)).append(Character.toString((char) 0x00bb)).toString();

    private static final String yehHamza = Character.toString((char) 0x00d9);
    private static final String yehHamzaAlt = Character.toString((char) 0x00d9);

    /**
     * One row of a shaping table: a base letter and the char to show at the end of a joined group,
     * at its start, in its middle, and standing alone; shape writes exactly one of the four for
     * each letter.
     */
    private static final class ShapeForms {

        public char base;
        public char finalForm, initialForm, medialForm, isolatedForm;

        /**
         * Arguments come in the order final, initial, medial, isolated, and every table row relies
         * on it; swapping two makes shape emit the wrong form.
         */
        public ShapeForms(char theBase, char theFinal, char theInitial, char theMedial, char theIsolated) {

            base = theBase;
            finalForm = theFinal;
            initialForm = theInitial;
            medialForm = theMedial;
            isolatedForm = theIsolated;

        }
    }

    /**
     * Searched linearly by base in shape; each of the 43 bases appears once, and a letter missing
     * here is copied through unshaped. Rows for letters that never join forward repeat the
     * isolated value as initial and the final value as medial (the 0x0627 row, for example), so
     * such a letter shows no forward join even when nextJoins is true.
     */
    static ShapeForms[] shapeTable = {

            new ShapeForms((char) 0x0630, (char) 0xfeac, (char) 0xfeab, (char) 0xfeac, (char) 0xfeab),
            new ShapeForms((char) 0x062f, (char) 0xfeaa, (char) 0xfea9, (char) 0xfeaa, (char) 0xfea9),
            new ShapeForms((char) 0x062c, (char) 0xfe9e, (char) 0xfe9f, (char) 0xfea0, (char) 0xfe9d), // Jeem ج
            new ShapeForms((char) 0x062d, (char) 0xfea2, (char) 0xfea3, (char) 0xfea4, (char) 0xfea1), // Hah ح
            new ShapeForms((char) 0x062e, (char) 0xfea6, (char) 0xfea7, (char) 0xfea8, (char) 0xfea5), // Khah خ
            new ShapeForms((char) 0x0647, (char) 0xfeea, (char) 0xfeeb, (char) 0xfeec, (char) 0xfee9), // Heh ه
            new ShapeForms((char) 0x0639, (char) 0xfeca, (char) 0xfecb, (char) 0xfecc, (char) 0xfec9), // Ain ع
            new ShapeForms((char) 0x063a, (char) 0xfece, (char) 0xfecf, (char) 0xfed0, (char) 0xfecd), // Ghain غ
            new ShapeForms((char) 0x0641, (char) 0xfed2, (char) 0xfed3, (char) 0xfed4, (char) 0xfed1), // Feh ف
            new ShapeForms((char) 0x0642, (char) 0xfed6, (char) 0xfed7, (char) 0xfed8, (char) 0xfed5), // Qaf ق
            new ShapeForms((char) 0x062b, (char) 0xfe9a, (char) 0xfe9b, (char) 0xfe9c, (char) 0xfe99), // Theh ث
            new ShapeForms((char) 0x0635, (char) 0xfeba, (char) 0xfebb, (char) 0xfebc, (char) 0xfeb9), // Sad ص
            new ShapeForms((char) 0x0636, (char) 0xfebe, (char) 0xfebf, (char) 0xfec0, (char) 0xfebd), // Dad ض
            new ShapeForms((char) 0x0637, (char) 0xfec2, (char) 0xfec3, (char) 0xfec4, (char) 0xfec1), // Tah ط
            new ShapeForms((char) 0x0643, (char) 0xfeda, (char) 0xfedb, (char) 0xfedc, (char) 0xfed9), // Kaf ك
            new ShapeForms((char) 0x0645, (char) 0xfee2, (char) 0xfee3, (char) 0xfee4, (char) 0xfee1), // Meem م
            new ShapeForms((char) 0x0646, (char) 0xfee6, (char) 0xfee7, (char) 0xfee8, (char) 0xfee5), // Noon ن
            new ShapeForms((char) 0x062a, (char) 0xfe96, (char) 0xfe97, (char) 0xfe98, (char) 0xfe95), // Teh ت
            new ShapeForms((char) 0x0627, (char) 0xfe8e, (char) 0xfe8d, (char) 0xfe8e, (char) 0xfe8d),
            new ShapeForms((char) 0x0644, (char) 0xfede, (char) 0xfedf, (char) 0xfee0, (char) 0xfedd), // Lam ل
            new ShapeForms((char) 0x0628, (char) 0xfe90, (char) 0xfe91, (char) 0xfe92, (char) 0xfe8f), // Beh ب
            new ShapeForms((char) 0x064a, (char) 0xfef2, (char) 0xfef3, (char) 0xfef4, (char) 0xfef1), // Yah ي
            new ShapeForms((char) 0x0633, (char) 0xfeb2, (char) 0xfeb3, (char) 0xfeb4, (char) 0xfeb1), // Seen س
            new ShapeForms((char) 0x0634, (char) 0xfeb6, (char) 0xfeb7, (char) 0xfeb8, (char) 0xfeb5), // Sheen ش
            new ShapeForms((char) 0x0638, (char) 0xfec6, (char) 0xfec7, (char) 0xfec8, (char) 0xfec5), // Zah ظ
            new ShapeForms((char) 0x0632, (char) 0xfeb0, (char) 0xfeaf, (char) 0xfeb0, (char) 0xfeaf),
            new ShapeForms((char) 0x0648, (char) 0xfeee, (char) 0xfeed, (char) 0xfeee, (char) 0xfeed),
            new ShapeForms((char) 0x0629, (char) 0xfe94, (char) 0xfe93, (char) 0xfe94, (char) 0xfe93),
            new ShapeForms((char) 0x0649, (char) 0xfef0, (char) 0xfeef, (char) 0xfef0, (char) 0xfeef),
            new ShapeForms((char) 0x0631, (char) 0xfeae, (char) 0xfead, (char) 0xfeae, (char) 0xfead),
            new ShapeForms((char) 0x0624, (char) 0xfe86, (char) 0xfe85, (char) 0xfe86, (char) 0xfe85),
            new ShapeForms((char) 0x0621, (char) 0xfe80, (char) 0xfe80, (char) 0xfe80, (char) 0xfe80),
            new ShapeForms((char) 0x0626, (char) 0xfe8a, (char) 0xfe8b, (char) 0xfe8c, (char) 0xfe89),
            new ShapeForms((char) 0x0623, (char) 0xfe84, (char) 0xfe83, (char) 0xfe84, (char) 0xfe83),
            new ShapeForms((char) 0x0622, (char) 0xfe82, (char) 0xfe81, (char) 0xfe82, (char) 0xfe81),
            new ShapeForms((char) 0x0625, (char) 0xfe88, (char) 0xfe87, (char) 0xfe88, (char) 0xfe87),
            new ShapeForms((char) 0x067e, (char) 0xfb57, (char) 0xfb58, (char) 0xfb59, (char) 0xfb56),
            new ShapeForms((char) 0x0686, (char) 0xfb7b, (char) 0xfb7c, (char) 0xfb7d, (char) 0xfb7a),
            new ShapeForms((char) 0x0698, (char) 0xfb8b, (char) 0xfb8a, (char) 0xfb8b, (char) 0xfb8a),
            new ShapeForms((char) 0x06a9, (char) 0xfb8f, (char) 0xfb90, (char) 0xfb91, (char) 0xfb8e),
            new ShapeForms((char) 0x06af, (char) 0xfb93, (char) 0xfb94, (char) 0xfb95, (char) 0xfb92),
            new ShapeForms((char) 0x06cc, (char) 0xfbfd, (char) 0xfef3, (char) 0xfef4, (char) 0xfbfc),
            new ShapeForms((char) 0x06c0, (char) 0xfba5, (char) 0xfba4, (char) 0xfba5, (char) 0xfba4)


    };

    /**
     * Holds the same 43 bases in the same row order as shapeTable, so row j of each describes the
     * same letter; all its form values lie at or below 0x00ff.
     */
    static ShapeForms[] shapeTableAlt = {

            new ShapeForms((char) 0x0630, (char) 0x00b5, (char) 0x0082, (char) 0x00b5, (char) 0x0082),
            new ShapeForms((char) 0x062f, (char) 0x00b4, (char) 0x0081, (char) 0x00b4, (char) 0x0081),
            new ShapeForms((char) 0x062c, (char) 0x009b, (char) 0x00b1, (char) 0x00f9, (char) 0x00bf), // Jeem
            new ShapeForms((char) 0x062d, (char) 0x009c, (char) 0x00b2, (char) 0x00fa, (char) 0x00c0), // Hah
            new ShapeForms((char) 0x062e, (char) 0x009d, (char) 0x00b3, (char) 0x00fe, (char) 0x00c1), // Khah
            new ShapeForms((char) 0x0647, (char) 0x00ac, (char) 0x00e4, (char) 0x0093, (char) 0x00d5), // Heh
            new ShapeForms((char) 0x0639, (char) 0x00c9, (char) 0x00d3, (char) 0x008b, (char) 0x00a4), // Ain
            new ShapeForms((char) 0x063a, (char) 0x00ca, (char) 0x00dd, (char) 0x008c, (char) 0x00a5), // Ghain
            new ShapeForms((char) 0x0641, (char) 0x00a6, (char) 0x00de, (char) 0x008d, (char) 0x00cc), // Feh
            new ShapeForms((char) 0x0642, (char) 0x00a7, (char) 0x00df, (char) 0x008e, (char) 0x00ce), // Qaf
            new ShapeForms((char) 0x062b, (char) 0x00bd, (char) 0x00af, (char) 0x00ea, (char) 0x0099), // Theh
            new ShapeForms((char) 0x0635, (char) 0x00c4, (char) 0x00c8, (char) 0x0087, (char) 0x00a0), // Sad
            new ShapeForms((char) 0x0636, (char) 0x00c5, (char) 0x00cb, (char) 0x0088, (char) 0x00a1), // Dad
            new ShapeForms((char) 0x0637, (char) 0x00c6, (char) 0x00cd, (char) 0x00cd, (char) 0x00a2), // Tah
            new ShapeForms((char) 0x0643, (char) 0x00cf, (char) 0x00e0, (char) 0x008f, (char) 0x00a8), // Kaf
            new ShapeForms((char) 0x0645, (char) 0x00d2, (char) 0x00e2, (char) 0x0091, (char) 0x00aa), // Meem
            new ShapeForms((char) 0x0646, (char) 0x00d4, (char) 0x00e3, (char) 0x0092, (char) 0x00ab), // Noon
            new ShapeForms((char) 0x062a, (char) 0x00bd, (char) 0x00af, (char) 0x00ea, (char) 0x0099), // Teh
            new ShapeForms((char) 0x0627, (char) 0x00bb, (char) 0x0080, (char) 0x00bb, (char) 0x0080),
            new ShapeForms((char) 0x0644, (char) 0x00d1, (char) 0x00e1, (char) 0x0090, (char) 0x00a9), // Lam
            new ShapeForms((char) 0x0628, (char) 0x00bc, (char) 0x00ae, (char) 0x00e9, (char) 0x0098), // Beh
            new ShapeForms((char) 0x064a, (char) 0x00dc, (char) 0x00e6, (char) 0x0095, (char) 0x00dc), // Yah
            new ShapeForms((char) 0x0633, (char) 0x00c2, (char) 0x00b8, (char) 0x00b8, (char) 0x009e), // Seen
            new ShapeForms((char) 0x0634, (char) 0x00c3, (char) 0x00b9, (char) 0x00b9, (char) 0x009f), // Sheen
            new ShapeForms((char) 0x0638, (char) 0x00c7, (char) 0x00cd, (char) 0x00cd, (char) 0x00c7), // Zah
            new ShapeForms((char) 0x0632, (char) 0x00b7, (char) 0x00b7, (char) 0x00b7, (char) 0x00b7),
            new ShapeForms((char) 0x0648, (char) 0x0094, (char) 0x0094, (char) 0x0094, (char) 0x0094),
            new ShapeForms((char) 0x0629, (char) 0x00da, (char) 0x00da, (char) 0x00da, (char) 0x00da),
            new ShapeForms((char) 0x0649, (char) 0x00dc, (char) 0x00e6, (char) 0x0095, (char) 0x00dc),
            new ShapeForms((char) 0x0631, (char) 0x00b6, (char) 0x00b6, (char) 0x00b6, (char) 0x00b6),
            new ShapeForms((char) 0x0624, (char) 0x00e7, (char) 0x00e7, (char) 0x00e7, (char) 0x00e7),
            new ShapeForms((char) 0x0621, (char) 0x00ba, (char) 0x00ba, (char) 0x00ba, (char) 0x00ba),
            new ShapeForms((char) 0x0626, (char) 0x00d7, (char) 0x00e8, (char) 0x0097, (char) 0x00d7),
            new ShapeForms((char) 0x0623, (char) 0x0080, (char) 0x0080, (char) 0x0080, (char) 0x0080),
            new ShapeForms((char) 0x0622, (char) 0x0080, (char) 0x0080, (char) 0x0080, (char) 0x0080),
            new ShapeForms((char) 0x0625, (char) 0x0080, (char) 0x0080, (char) 0x0080, (char) 0x0080),
            new ShapeForms((char) 0x067e, (char) 0x00bc, (char) 0x00ae, (char) 0x00e9, (char) 0x0098),
            new ShapeForms((char) 0x0686, (char) 0x009b, (char) 0x00b1, (char) 0x00f9, (char) 0x00bf),
            new ShapeForms((char) 0x0698, (char) 0x00b7, (char) 0x00b7, (char) 0x00b7, (char) 0x00b7),
            new ShapeForms((char) 0x06a9, (char) 0x00cf, (char) 0x00e0, (char) 0x008f, (char) 0x00a8),
            new ShapeForms((char) 0x06af, (char) 0x00cf, (char) 0x00e0, (char) 0x008f, (char) 0x00a8),
            new ShapeForms((char) 0x06cc, (char) 0x00dc, (char) 0x00e6, (char) 0x0095, (char) 0x00dc),
            new ShapeForms((char) 0x06c0, (char) 0x00ac, (char) 0x00e4, (char) 0x0093, (char) 0x00d5)


    };

    /**
     * Determine if the given Unicode character is "dual-joining".
     *
     * @param c A character to test.
     * @return True if this character can be joined to what precedes it and what follows it.
     */
    private static final boolean isDualJoining(char c) {

        // Letters that take all four forms; membership also decides, through prevJoins in shape,
        // whether the letter after one of them joins backward.
        final char[] dualJoiningChars = {(char) 0x062c, (char) 0x062d, (char) 0x062e, (char) 0x0647, (char) 0x0639, (char) 0x063a, (char) 0x0641, (char) 0x0642, (char) 0x062b, (char) 0x0635, (char) 0x0636, (char) 0x0637, (char) 0x0643, (char) 0x0645, (char) 0x0646, (char) 0x062a, (char) 0x0644, (char) 0x0628, (char) 0x064a, (char) 0x0633, (char) 0x0634, (char) 0x0638, (char) 0x067e, (char) 0x0686, (char) 0x06a9, (char) 0x06af, (char) 0x06cc, 0x0626};

        // Linear scan over the 28 entries that stops at the first match.
        boolean result = false;

        for (int i = 0; i < dualJoiningChars.length; i++)
            if (c == dualJoiningChars[i]) {
                result = true;
                break;
            }

        return result;
    }

    // Letters that join only to the character preceding them.
    private static final boolean isRightJoiningOnly(char c) {

        // These 14 letters accept a join from the letter before them but give none to the letter
        // after; shape checks them only for the next char, never for the previous one.
        final char[] rightJoiningOnlyChars = {(char) 0x0627, (char) 0x0623, (char) 0x0625, (char) 0x0622, (char) 0x062f, (char) 0x0630, (char) 0x0631, (char) 0x0632, (char) 0x0648, (char) 0x0624, (char) 0x0629, (char) 0x0649, (char) 0x0698, (char) 0x06c0};

        boolean result = false;

        for (int i = 0; i < rightJoiningOnlyChars.length; i++)
            if (c == rightJoiningOnlyChars[i]) {
                result = true;
                break;
            }

        return result;
    }

    /**
     * Return a shaped version of a given Unicode string of Arabic text.
     *
     * @param theString A Unicode string of Arabic text.
     * @return A shaped copy of the specified string with its runs reordered, or the string unchanged when shaping is disabled.
     */
    public static final String shape(String theString) {

        // Filled by appending each shaped char; read only when enabled is true.
        String result = "";

        // With shaping off, all work is skipped and theString is returned as given, so null stays
        // null.
        if (enabled) {

            // Null becomes the empty string, which yields an empty result after reorderRuns.
            if (theString == null) theString = "";


            // One output slot per input char; shaping stays one-for-one until the lam-alef
            // replacements below.
            char[] outputBuffer = new char[theString.length()];
            char[] theStringArray = theString.toCharArray();
            char[] scratch = new char[theString.length()];
            char[] input = theString.toCharArray();

            // Each char's form depends only on its immediate neighbours in the original input, not
            // on already shaped output, so the result does not depend on processing order.
            for (int i = 0; i < theString.length(); i++) {

                char c = input[i];

                //Check to see if it's an arabic char
                if ((c >= 0x0621 && c <= 0x064a) || c == 0x067e || c == 0x0686 || c == 0x0698 || c == 0x06a9 || c == 0x06af || c == 0x06cc || c == 0x06c0) {

                    // Chars inside the tested range but absent from shapeTable, such as 0x063b to
                    // 0x0640, leave j equal to shapeTable.length and are copied unchanged below.
                    int j = 0;


                    // find what form it has in the default character table
                    for (j = 0; j < shapeTable.length; j++)
                        if (shapeTable[j].base == input[i]) break;

                    // The next char counts as joining if it is in either joining list; spaces,
                    // punctuation, U+200C, Latin text, the last position and letters in neither
                    // list break the join.
                    boolean nextJoins = false;

                    if (i == theString.length() - 1) nextJoins = false;
                    else if (isRightJoiningOnly(input[i + 1])) nextJoins = true;
                    else if (isDualJoining(input[i + 1])) nextJoins = true;

                    // Only a dual-joining predecessor joins forward to this letter; a
                    // right-joining-only one such as 0x0627 closes its joined group.
                    boolean prevJoins = false;

                    if (i == 0) prevJoins = false;
                    else if (isDualJoining(input[i - 1])) prevJoins = true;

                    // For the input 0x0628 0x0627 0x0628, the first char gets its initial form (no
                    // predecessor, and the next char is right-joining). The 0x0627 gets its medial
                    // entry, which equals its final one (its predecessor is dual-joining). The
                    // last char is isolated because 0x0627 does not join forward.
                    if (j < shapeTable.length) {
                        // The four tests are mutually exclusive and together cover every prevJoins
                        // and nextJoins combination, so exactly one form is written.
                        if (prevJoins && nextJoins) outputBuffer[i] = shapeTable[j].medialForm;
                        if (prevJoins && !nextJoins) outputBuffer[i] = shapeTable[j].finalForm;
                        if (!prevJoins && nextJoins) outputBuffer[i] = shapeTable[j].initialForm;
                        if (!prevJoins && !nextJoins) outputBuffer[i] = shapeTable[j].isolatedForm;
                    } else outputBuffer[i] = input[i];
                } else {
                    // Chars outside the tested Arabic range pass through as they are.
                    outputBuffer[i] = input[i];
                }
            }


            // Builds a String from the shaped chars so that the replace calls below can match
            // multi-char sequences.
            for (int l = 0; l < outputBuffer.length; l++) {
                result += outputBuffer[l];

            }


            // Each U+200C becomes a plain space; during shaping it had already broken joins
            // because it is in neither joining list.
            result = result.replace('\u200c', ' ');
            // For lam 0x0644 followed by 0x0627 as a whole word, shaping gives 0xfedf then 0xfe8e,
            // and this replace turns the pair into the single char 0xfefb, shifting later chars
            // left by one.
            result = result.replace(lamAlefMedialA, lamAlefIsolated);
            // When a dual-joining letter precedes the lam, the lam takes its medial form, and this
            // pair becomes the single char 0xfefc.
            result = result.replace(lamAlefMedialB, lamAlefFinal);
            // Run reordering comes last, on the shaped and ligated text, and its result replaces
            // theString so that both paths share one return.
            theString = reorderRuns(result);
        }

        return theString;
    }

    // Splits the text into Latin/digit and Arabic runs and reverses the order of the runs.
    private static final String reorderRuns(String str) {

        // Finished runs are prepended to result, so the last run read ends up first; buffer holds
        // the run still being read.
        String result = "";
        String buffer = "";

        char[] strArray = str.toCharArray();

        // 0 means the open run is Arabic and 1 means Latin or digits; starting at 0 puts leading
        // spaces or punctuation into an initial Arabic run.
        int runType = 0;

        for (int i = 0; i < strArray.length; i++) {

            // isLatin is tested first, so a digit at or above 0x0621 that Character.isDigit
            // accepts starts or continues a Latin run rather than an Arabic one.
            if (isLatin(strArray[i]) && runType != 1) {
                result = buffer + result;
                buffer = "" + strArray[i];

                runType = 1;
            } else if (isArabicChar(strArray[i]) && runType != 0) {
                // Any char at or above 0x0621 closes a Latin run. Further chars of the open run's
                // kind fall to the else branch along with spaces and punctuation, which stay with
                // whichever run is open.
                result = buffer + result;
                buffer = "" + strArray[i];

                runType = 0;
            } else buffer += strArray[i];


        }

        // For 'a' 'b' followed by Arabic chars X and Y, 'a' opens a Latin run, X flushes ab into
        // result, Y joins X's buffer, and this final prepend yields X Y a b, with order kept
        // inside each run.
        result = buffer + result;

        return result;
    }

    private static final boolean isLatin(char c) {
        // The 'A' to 'z' range also takes the six ASCII symbols between 'Z' and 'a', so those join
        // Latin runs too.
        return (c <= 'z' & c >= 'A') | Character.isDigit(c);
    }

    private static final boolean isArabicChar(char c) {
        // Every char from 0x0621 up counts, which covers the shaped presentation forms and
        // ligatures but also any other script in that range.
        return (c >= '\u0621');
    }
}
