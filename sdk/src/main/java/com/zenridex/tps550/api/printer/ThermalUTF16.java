/*
 * Converts Arabic and Persian text into printer bytes, two per character: a prefix byte followed
 * by a glyph code. Two parallel tables share keys 1 to 80: one maps each key to a character, the
 * other maps it to a glyph byte. getUniXCode walks the string from its end and finds the keys of
 * each character and its two neighbours. It passes joining flags, derived through isHeadOrBottom,
 * to getCharCode, which picks a glyph key at or just above the letter's own key, consulting
 * isLastChar for some letters. getNumberUnixCode does a lookup that ignores neighbours and keeps
 * forward order; the constructor fills both tables before either method runs.
 */
package com.zenridex.tps550.api.printer;

import java.util.HashMap;

public class ThermalUTF16 {
    /**
     * Glyph byte per key; for letters with several forms, the keys just above a letter's own key
     * hold its other forms, which getCharCode reaches by adding 1 to 3. Some bytes repeat under
     * different keys, e.g. 0x8e under 15 and 18 and 0x8a under 11 and 39.
     */
    HashMap<Integer, Byte> printerByteCodes = new HashMap<Integer, Byte>();
    /**
     * Character per key, numbered like printerByteCodes; a letter with several glyph forms is
     * repeated under consecutive keys, so a scan that stops at the first match gets the lowest key
     * of that group.
     */
    HashMap<Integer, String> arabicChars = new HashMap<Integer, String>();

    public ThermalUTF16() {
        // Both encoding methods read only these tables, so they must be filled here before any
        // call.
        InitBCode();
    }

    /**
     * The loops in this class scan keys 1 to 79 or 1 to 80, so a new entry is only seen if its key
     * lies inside those bounds.
     */
    private void InitBCode() {
        printerByteCodes.put(1, (byte) 0x60);
        printerByteCodes.put(2, (byte) 0x61);
        printerByteCodes.put(3, (byte) 0x62);
        printerByteCodes.put(4, (byte) 0x63);
        printerByteCodes.put(5, (byte) 0x64);
        printerByteCodes.put(6, (byte) 0x65);
        printerByteCodes.put(7, (byte) 0x66);
        printerByteCodes.put(8, (byte) 0x67);
        printerByteCodes.put(9, (byte) 0x68);
        printerByteCodes.put(10, (byte) 0x69);
        printerByteCodes.put(11, (byte) 0x8a);
        printerByteCodes.put(12, (byte) 0x8b);
        printerByteCodes.put(13, (byte) 0x8c);
        printerByteCodes.put(14, (byte) 0x81);
        printerByteCodes.put(15, (byte) 0x8e);
        printerByteCodes.put(16, (byte) 0x8f);
        printerByteCodes.put(17, (byte) 0x8d);
        printerByteCodes.put(18, (byte) 0x8e);
        printerByteCodes.put(19, (byte) 0x90);
        printerByteCodes.put(20, (byte) 0x91);
        printerByteCodes.put(21, (byte) 0x57);
        printerByteCodes.put(22, (byte) 0x58);
        printerByteCodes.put(23, (byte) 0x96);
        printerByteCodes.put(24, (byte) 0x97);
        printerByteCodes.put(25, (byte) 0x9a);
        printerByteCodes.put(26, (byte) 0x9b);
        printerByteCodes.put(27, (byte) 0x9e);
        printerByteCodes.put(28, (byte) 0x9f);
        printerByteCodes.put(29, (byte) 0x7a);
        printerByteCodes.put(30, (byte) 0x7c);
        printerByteCodes.put(31, (byte) 0xa2);
        printerByteCodes.put(32, (byte) 0xa3);
        printerByteCodes.put(33, (byte) 0xa6);
        printerByteCodes.put(34, (byte) 0xa7);
        printerByteCodes.put(35, (byte) 0xa9);
        printerByteCodes.put(36, (byte) 0xab);
        printerByteCodes.put(37, (byte) 0xad);
        printerByteCodes.put(38, (byte) 0xaf);
        printerByteCodes.put(39, (byte) 0x8a);
        printerByteCodes.put(40, (byte) 0xb2);
        printerByteCodes.put(41, (byte) 0xb3);
        printerByteCodes.put(42, (byte) 0xb6);
        printerByteCodes.put(43, (byte) 0xb7);
        printerByteCodes.put(44, (byte) 0xba);
        printerByteCodes.put(45, (byte) 0xbb);
        printerByteCodes.put(46, (byte) 0xbe);
        printerByteCodes.put(47, (byte) 0xbf);
        printerByteCodes.put(48, (byte) 0xc1);
        printerByteCodes.put(49, (byte) 0xc5);
        printerByteCodes.put(50, (byte) 0xc9);
        printerByteCodes.put(51, (byte) 0xca);
        printerByteCodes.put(52, (byte) 0xcc);
        printerByteCodes.put(53, (byte) 0xcb);
        printerByteCodes.put(54, (byte) 0xcd);
        printerByteCodes.put(55, (byte) 0xce);
        printerByteCodes.put(56, (byte) 0xd0);
        printerByteCodes.put(57, (byte) 0xcf);
        printerByteCodes.put(58, (byte) 0xd2);
        printerByteCodes.put(59, (byte) 0xd3);
        printerByteCodes.put(60, (byte) 0xd6);
        printerByteCodes.put(61, (byte) 0xd7);
        printerByteCodes.put(62, (byte) 0xda);
        printerByteCodes.put(63, (byte) 0xdb);
        printerByteCodes.put(64, (byte) 0x92);
        printerByteCodes.put(65, (byte) 0x94);
        printerByteCodes.put(66, (byte) 0xde);
        printerByteCodes.put(67, (byte) 0xdf);
        printerByteCodes.put(68, (byte) 0xe0);
        printerByteCodes.put(69, (byte) 0xe2);
        printerByteCodes.put(70, (byte) 0xe3);
        printerByteCodes.put(71, (byte) 0xe6);
        printerByteCodes.put(72, (byte) 0xe7);
        printerByteCodes.put(73, (byte) 0xED);
        printerByteCodes.put(74, (byte) 0xE9);
        printerByteCodes.put(75, (byte) 0xEC);
        printerByteCodes.put(76, (byte) 0xEB);
        printerByteCodes.put(77, (byte) 0xEF);
        printerByteCodes.put(78, (byte) 0xF2);
        printerByteCodes.put(79, (byte) 0xF3);
        printerByteCodes.put(80, (byte) 0x73);//space

        // Keys 1 to 10 hold the ASCII digits, so Western digits resolve to printer bytes 0x60 to
        // 0x69.
        arabicChars.put(1, "0");
        arabicChars.put(2, "1");
        arabicChars.put(3, "2");
        arabicChars.put(4, "3");
        arabicChars.put(5, "4");
        arabicChars.put(6, "5");
        arabicChars.put(7, "6");
        arabicChars.put(8, "7");
        arabicChars.put(9, "8");
        arabicChars.put(10, "9");
        arabicChars.put(11, "\u060C");
        arabicChars.put(12, "-");
        arabicChars.put(13, "\u061F");
        arabicChars.put(14, "\u0622");
        arabicChars.put(15, "\u0626");
        arabicChars.put(16, "\u0621");

        // From here on, the lowest key of each repeated group is the base key that getCharCode
        // switches on; the higher keys only supply offsets.
        arabicChars.put(17, "\u0627");
        arabicChars.put(18, "\u0627");

        arabicChars.put(19, "\u0628");
        arabicChars.put(20, "\u0628");

        arabicChars.put(21, "\u067E");
        arabicChars.put(22, "\u067E");

        arabicChars.put(23, "\u062A");
        arabicChars.put(24, "\u062A");

        arabicChars.put(25, "\u062B");
        arabicChars.put(26, "\u062B");

        arabicChars.put(27, "\u062C");
        arabicChars.put(28, "\u062C");

        arabicChars.put(29, "\u0686");
        arabicChars.put(30, "\u0686");

        arabicChars.put(31, "\u062D");
        arabicChars.put(32, "\u062D");

        arabicChars.put(33, "\u062E");
        arabicChars.put(34, "\u062E");

        arabicChars.put(35, "\u062F");
        arabicChars.put(36, "\u0630");
        arabicChars.put(37, "\u0631");
        arabicChars.put(38, "\u0632");
        arabicChars.put(39, "\u0698");

        arabicChars.put(40, "\u0633");
        arabicChars.put(41, "\u0633");

        arabicChars.put(42, "\u0634");
        arabicChars.put(43, "\u0634");

        arabicChars.put(44, "\u0635");
        arabicChars.put(45, "\u0635");

        arabicChars.put(46, "\u0636");
        arabicChars.put(47, "\u0636");

        arabicChars.put(48, "\u0637");
        arabicChars.put(49, "\u0638");

        arabicChars.put(50, "\u0639");
        arabicChars.put(51, "\u0639");
        arabicChars.put(52, "\u0639");
        arabicChars.put(53, "\u0639");

        arabicChars.put(54, "\u063A");
        arabicChars.put(55, "\u063A");
        arabicChars.put(56, "\u063A");
        arabicChars.put(57, "\u063A");

        arabicChars.put(58, "\u0641");
        arabicChars.put(59, "\u0641");

        arabicChars.put(60, "\u0642");
        arabicChars.put(61, "\u0642");

        arabicChars.put(62, "\u0643");
        arabicChars.put(63, "\u0643");

        arabicChars.put(64, "\u06AF");
        arabicChars.put(65, "\u06AF");

        arabicChars.put(66, "\u0644");
        arabicChars.put(67, "\u0644\u0627");
        arabicChars.put(68, "\u0644");

        arabicChars.put(69, "\u0645");
        arabicChars.put(70, "\u0645");

        arabicChars.put(71, "\u0646");
        arabicChars.put(72, "\u0646");

        arabicChars.put(73, "\u0648");

        arabicChars.put(74, "\u0647");
        arabicChars.put(75, "\u0647");
        arabicChars.put(76, "\u0647");

        arabicChars.put(77, "\u06CC");

        arabicChars.put(78, "\u064A");
        arabicChars.put(79, "\u064A");

        arabicChars.put(80, " ");
    }


    /**
     * Encodes each character on its own, in forward order, as 0x06 plus the glyph getCharCode
     * gives with both flags false. The inner loop does not stop at a match, so for a character
     * stored under several keys the last matching key decides the byte. A character with no key
     * among 1 to 79, the space at key 80 included, leaves both its bytes at zero. For example "25"
     * gives {0x06, 0x62, 0x06, 0x65}, from keys 3 and 6.
     */
    public byte[] getNumberUnixCode(String tempstr) {
        // Null or empty input returns an empty array rather than throwing.
        if (tempstr == null || "".equals(tempstr)) {
            return new byte[0];
        }
        byte[] tempByteArry = new byte[tempstr.length() * 2];

        for (int i = 0; i <= tempstr.length() - 1; i++) {
            for (int j = 1; j <= 79; j++) {
                String ifSTR = tempstr.substring(i, i + 1);
                String strB = arabicChars.get(j);
                if (ifSTR.equals(strB)) {
                    // Index 2*i keeps each character at its input position, unlike getUniXCode.
                    tempByteArry[2 * i] = 0x06;
                    tempByteArry[2 * i + 1] = getCharCode(j, false, false,0);
                }
            }
        }
        return tempByteArry;
    }



    // Output is written in reverse character order, two bytes per character
    public byte[] getUniXCode(String tempstr) {
        // Null or empty input returns an empty array rather than throwing.
        if (tempstr == null || "".equals(tempstr)) {
            return new byte[0];
        }

        tempstr = tempstr.replaceAll("\u06A9", "\u0643");//ARABIC LETTER KEHEH (U+06A9)  -> (U+0643	ARABIC LETTER KAF)
        tempstr = tempstr.replaceAll("\u064A", "\u06CC");//ARABIC LETTER YEH (U+064A)  -> (U+06CC	ARABIC LETTER FARSI YEH)

        // The length is taken after the replacements, which swap one char for one char, so the
        // array still holds exactly two bytes per input char.
        byte[] tempByteArry = new byte[tempstr.length() * 2];


        // Keys of the previous (head) and next (bottom) character, found by findeCharNumber; 0
        // stands for no neighbour or a neighbour with no key. Every branch below reassigns both on
        // each pass.
        int headCharCode=0;
        int bottomCharCode=0;


        // Character i goes to output slot len-1-i, bytes 2*len-2i-2 and 2*len-2i-1. With length 3,
        // i=2 fills bytes 0 and 1 and i=0 fills bytes 4 and 5, so the byte stream reverses the
        // character order.
        for (int i = tempstr.length() - 1; i >= 0; i--) {

            if (i > 0) {
                if (i == tempstr.length() - 1) {
                    headCharCode = findeCharNumber(tempstr.substring(i - 1, i));
                    bottomCharCode = 0;
                } else {
                    headCharCode = findeCharNumber(tempstr.substring(i - 1, i));
                    bottomCharCode = findeCharNumber(tempstr.substring(i + 1, i + 2));
                }
            }else {
                if (tempstr.length() > 1) {//the first char of tempstr
                    headCharCode = 0;
                    bottomCharCode = findeCharNumber(tempstr.substring(i + 1, i + 2));
                }else {
                    headCharCode = 0;
                    bottomCharCode = 0;
                }
            }



            boolean found = false;//find the charNo, i.e. 1,2,3 4, ...
            // Setting j to 100 ends the scan at the first matching key, so a letter always
            // resolves to the lowest key of its group, which is the key getCharCode has a case
            // for.
            for (int j = 1; j <= 80; j++) {
                String ifSTR = tempstr.substring(i, i + 1);
                String strB = arabicChars.get(j);

                if (ifSTR.equals(strB)) {
                    found = true;
                    // For the last character only the preceding neighbour is passed; for the
                    // first, only the following one. A one-character string takes this branch with
                    // no joining neighbour.
                    if (i + 1 == tempstr.length()) {
                        tempByteArry[2 * (tempstr.length()) - (2 * (i) + 2)] = (byte) 0xfe;
                        tempByteArry[2 * (tempstr.length()) - (2 * (i) + 1)] = getCharCode(j, i > 0 && isHeadOrBottom(headCharCode), false,headCharCode);
                        j = 100;
                    } else if (i == 0) {
                        tempByteArry[2 * (tempstr.length()) - (2 * (i) + 2)] = (byte) 0xfe;
                        // headCharCode is 0 here, but getCharCode reads previous only when head is
                        // true, and head is false in this branch.
                        tempByteArry[2 * (tempstr.length()) - (2 * (i) + 1)] = getCharCode(j, false, isHeadOrBottom(bottomCharCode),headCharCode);
                        j = 100;
                    } else {//not the last char in a word
                        tempByteArry[2 * (tempstr.length()) - (2 * (i) + 2)] = (byte) 0xfe;
                        // Example: for the middle of three U+0628 letters, both neighbour keys are
                        // 19 and isHeadOrBottom(19) is true, so getCharCode(19, true, true, 19)
                        // takes the bottom branch and returns the key-20 byte 0x91.
                        tempByteArry[2 * (tempstr.length()) - (2 * (i) + 1)] = getCharCode(j, isHeadOrBottom(headCharCode), isHeadOrBottom(bottomCharCode),headCharCode);
                        j = 100;
                    }

                    // these letters use a different code page prefix
                    if (("\u06AF\u0698\u067e\u0686".contains(ifSTR)))
                    {
                        // Only the prefix byte changes to 0xfb; the glyph byte chosen above stays
                        // as it is.
                        tempByteArry[2 * (tempstr.length()) - (2 * (i) + 2)] = (byte) 0xfb;
                    }
                }
            }
            // A character with no key, such as a Latin letter, becomes 0xfe 0x7f; at i == 0
            // nothing is written, so the last two bytes of the output stay zero.
            if (found == false) {
                if (i > 0) {
                    tempByteArry[2 * (tempstr.length()) - (2 * (i) + 2)] = (byte) 0xfe;
                    tempByteArry[2 * (tempstr.length()) - (2 * (i) + 1)] = 0x7f;

                }
            }
        }

        return tempByteArry;
    }


    /**
     * Returns the lowest key whose character equals str, or 0 when none does. Key 0 falls to the
     * default branch of isHeadOrBottom, so an unknown neighbour in mid-string counts as joining.
     */
    private int findeCharNumber(String str) {

        int index=0;
        int j = 1;

        for (j = 1; j <= 80; j++) {
            String strB = arabicChars.get(j);
            if (str.equals(strB)) {
                index=j;
               break;
            }
        }
        return index;
    }

    /**
     * Used with the previous character's key: returns false for digits, the listed punctuation,
     * hamza, alef madda, alef and the letters at keys 35 to 39 and 73, which in Arabic script do
     * not connect to a following letter. It returns true for every other key, including 0.
     */
    private boolean isLastChar(int previous) {
        switch (previous) {
            case 1:  //[0]
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10: //[9]

            case 11: //[\u060c]
            case 12:  //-
            case 13: //[\u061f]
            case 14:  //[\u0622]
            case 16: //[\u0621]
            case 17:  //[\u0627]
            case 35:  //[\u062f]
            case 36: //[\u0630]
            case 37: //[\u0631]
            case 38: //[\u0632]
            case 39: //[\u0698]

            case 73: //[\u0648]
                return false;
            default:
                return true;
        }
    }

    /**
     * Tells whether a neighbour key lets the current letter take a joined form: false for digits,
     * the listed punctuation, alef madda and the space, true for all other keys, including 0.
     * Callers pass false directly at string ends instead of relying on key 0.
     */
    private boolean isHeadOrBottom(int code) {
        switch (code) {
            case 1:  //[0]
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10: //[9]

            case 11: //[\u060c]
            case 12:  //-
            case 13: //[\u061f]
            case 14:  //[\u0622]
            case 80:   // space
                return false;
            default:
                return true ;
        }
    }



    /**
     * Chooses the glyph byte from a letter's base key and two flags: head means the previous
     * character joins and bottom means the next one does. previous is the previous character's key
     * and is consulted through isLastChar only when head is set. Each case returns the byte at the
     * base key plus an offset from 0 to 3.
     */
    private byte getCharCode(int charNO, boolean head, boolean bottom, int previous) {
        byte id;

        switch (charNO) {

            // Alef after a joining predecessor that connects forward takes key 18 (0x8e); in every
            // other case it takes key 17 (0x8d).
            case 17:  //[\u0627]
                if (head) {
                    //check previous char
                    if (isLastChar(previous)) {
                        id = printerByteCodes.get(charNO + 1);
                    } else {
                        id = printerByteCodes.get(charNO);
                    }
                } else {
                    id = printerByteCodes.get(charNO);
                }
                return id;

            // Two-form letters ignore head: a joining next character selects key+1, so U+0628
            // gives 0x91 instead of 0x90.
            case 19:
            case 21:
            case 23:
            case 25:
            case 27:
            case 29:
            case 31:
            case 33:

            case 40:
            case 42:
            case 44:
            case 46:
            case 58:
            case 60:
            case 62:
            case 64:

            case 69:
            case 71:

                if (bottom) {
                    id = printerByteCodes.get(charNO + 1);
                } else {
                    id = printerByteCodes.get(charNO);
                }
                return id;

            // Ain and ghain use four keys. With both neighbours joining, a predecessor that
            // connects forward picks key+2, otherwise key+3; ain after U+0628 gives key 52 (0xcc),
            // after alef key 53 (0xcb). The four branches cover every flag combination.
            case 50:
            case 54:
                if (head && bottom) {
                    if (isLastChar(previous)) {
                        id = printerByteCodes.get(charNO + 2);
                    } else {
                        id = printerByteCodes.get(charNO + 3);
                    }
                } else if (head && (bottom == false)) {
                    if (isLastChar(previous)) {
                        id = printerByteCodes.get(charNO + 1);
                    } else {
                        id = printerByteCodes.get(charNO);
                    }
                } else if ((head == false) && (bottom == true)) {
                    // With only the next character joining, key+3 is used, the same key as the
                    // both-joining case after a predecessor that does not connect forward.
                    id = printerByteCodes.get(charNO + 3);
                } else if ((head == false) && (bottom == false)) {
                    id = printerByteCodes.get(charNO);
                } else {
                    break;
                }
                return id;


            // Lam keeps key 66 (0xde) unless the next character joins; then the +2 offset gives
            // key 68 (0xe0), skipping key 67.
            case 66:
                id = printerByteCodes.get(charNO);
                if (bottom) {
                    id = printerByteCodes.get(charNO + 2);
                }
                return id;

            // Heh gives key 75 (0xEC) when both neighbours join and the predecessor connects
            // forward. It gives key 76 (0xEB) when both join after a non-connecting predecessor,
            // or when only the next character joins. Otherwise it keeps key 74 (0xE9).
            case 74:
                if (head && bottom) {
                    if (isLastChar(previous)) {
                        id = printerByteCodes.get(charNO + 1);
                    } else
                        id = printerByteCodes.get(charNO + 2);
                } else if (head && (bottom == false)) {
                    id = printerByteCodes.get(charNO);
                } else if ((head == false) && (bottom == true)) {
                    id = printerByteCodes.get(charNO + 2);
                } else if ((head == false) && (bottom == false)) {
                    id = printerByteCodes.get(charNO);
                } else {
                    break;
                }
                return id;

            // Farsi yeh depends only on bottom: key 79 (0xF3) when the next character joins,
            // otherwise key 77 (0xEF).
            case 77:
                if (head && bottom) {
                    id = printerByteCodes.get(charNO + 2);
                } else if (head && (bottom == false)) {
                    id = printerByteCodes.get(charNO);
                } else if ((head == false) && (bottom == true)) {
                    id = printerByteCodes.get(charNO + 2);
                } else if ((head == false) && (bottom == false)) {
                    id = printerByteCodes.get(charNO);
                } else {
                    break;
                }
                return id;

            // Single-glyph characters return the byte at their own key whatever the flags say.
            case 1:  //[0]
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10: //[9]
            case 11: //[\u060c]
            case 12:  //-
            case 13: //[\u061f]
            case 14:  //[\u0622]
            case 15:  //[\u0626]
            case 16: //[\u0621]

            case 35:  //[\u062f]
            case 36: //[\u0630]
            case 37: //[\u0631]
            case 38: //[\u0632]
            case 39: //[\u0698]
            case 48: //[\u0637]
            case 49: //[\u0638]

            case 73: //[\u0648]
            case 80:  //[space]
                id = printerByteCodes.get(charNO);
                return id;

            // Any other key, such as a higher key of a repeated group, returns -116, which is the
            // byte 0x8c.
            default:
                return -116;
        }
        id = new Byte("?");
        return id;
    }


}
