/*
 * Turns a JSON array of typed blocks into one ESC/POS byte buffer for a 32-column receipt printer.
 * render walks the blocks in order and writes control sequences or text lines for each, keeping
 * only the current alignment as state between blocks. Every text line passes through textLine,
 * which folds accented letters to ASCII and replaces anything else non-printable with '?'. The
 * helpers centerStr, twoCol, substringMax and repeat build lines that fit the width, and qrCode
 * builds the GS ( k command group. Each buffer ends with a feed and a cut.
 */
package com.altemex.kiosk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rendu d'une carte « kiosk-layout » → séquence d'octets ESC/POS.
 *
 * Une carte est un tableau JSON d'objets décrivant des blocs typés :
 *   [ {"kind":"align","value":"center"},
 *     {"kind":"text","value":"TITRE","bold":true},
 *     {"kind":"separator"},
 *     {"kind":"twoCol","left":"1x Article","right":"8,99"},
 *     {"kind":"qr","data":"..."},
 *     {"kind":"feed","lines":3}
 *   ]
 *
 * Encodage : caractères ASCII "imprimable" uniquement (32..126), les autres
 * sont remplacés par '?'.
 *
 * La largeur utile est de 32 caractères.
 */
final class EscPosRenderer {
    /**
     * Column budget used by every layout helper; no line built here is longer than this.
     */
    private static final int WIDTH = 32;
    private static final int ESC = 0x1B;
    private static final int GS  = 0x1D;
    private static final int LF  = 0x0A;

    private EscPosRenderer() {}

    /**
     * Rend le tableau de blocs en buffer ESC/POS. Une séquence
     * supplémentaire est écrite en début si {@code init = true}.
     */
    static byte[] render(JSONArray blocks, boolean init) throws JSONException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Left alignment is written before the optional ESC @, so a printer reset follows it.
        out.write(new byte[] { ESC, 0x61, 0x00 });            // ESC a 0 : alignement à gauche
        if (init) out.write(new byte[] { ESC, 0x40 });        // ESC @ : initialise l'imprimante
        // Only a "center" value changes text layout; any other value is treated as left.
        String align = "left";
        for (int i = 0; i < blocks.length(); i++) {
            JSONObject b = blocks.getJSONObject(i);
            // getString throws JSONException when "kind" is missing, which aborts the whole render
            // rather than skipping the block.
            String kind = b.getString("kind");
            switch (kind) {
                case "align": {
                    align = b.optString("value", "left");
                    // The printer's alignment command is sent along with the local state.
                    out.write("center".equals(align) ? new byte[] { ESC, 0x61, 0x01 } : new byte[] { ESC, 0x61, 0x00 });
                    break;
                }
                case "doubleSize": {
                    // 0x10 = double hauteur + 0x20 = double largeur
                    boolean on = b.optBoolean("value", false);
                    // ESC ! sets the whole print-mode byte, so this block and doubleHeight
                    // overwrite each other's setting instead of combining.
                    byte m = (byte) (on ? 0x30 : 0x00);
                    out.write(new byte[] { ESC, 0x21, m });
                    break;
                }
                case "doubleHeight": {
                    boolean on = b.optBoolean("value", false);
                    byte m = (byte) (on ? 0x10 : 0x00);
                    out.write(new byte[] { ESC, 0x21, m });
                    break;
                }
                case "text": {
                    boolean bold = b.optBoolean("bold", false);
                    String text = b.optString("value", "");
                    // Centering is done with leading spaces; left text is only cut to 32
                    // characters.
                    String l = "center".equals(align) ? centerStr(text) : substringMax(text, WIDTH);
                    // Bold is switched on and off around this line only, so it never carries over
                    // to the next block.
                    if (bold) out.write(new byte[] { ESC, 0x45, 0x01 });
                    textLine(out, l);
                    if (bold) out.write(new byte[] { ESC, 0x45, 0x00 });
                    break;
                }
                case "separator":
                    textLine(out, repeat('-', WIDTH));
                    break;
                case "border":
                    textLine(out, repeat('=', WIDTH));
                    break;
                case "twoCol": {
                    String l = b.optString("left", "");
                    String r = b.optString("right", "");
                    boolean bold = b.optBoolean("bold", false);
                    if (bold) out.write(new byte[] { ESC, 0x45, 0x01 });
                    // The two-column line is always padded to the full width and ignores the
                    // current alignment.
                    textLine(out, twoCol(l, r));
                    if (bold) out.write(new byte[] { ESC, 0x45, 0x00 });
                    break;
                }
                case "qr": {
                    String data = b.optString("data", "");
                    out.write(qrCode(data));
                    break;
                }
                case "feed": {
                    // Values above 255 are capped to fit the one-byte count of ESC d.
                    int n = b.optInt("lines", 0);
                    out.write(new byte[] { ESC, 0x64, (byte) Math.min(n, 255) });   // ESC d n
                    break;
                }
                default:
                    // kind inconnu : ignoré silencieusement.
                    break;
            }
        }
        // The fixed 3-line feed runs before the cut so the last printed line clears the cutter.
        out.write(new byte[] { ESC, 0x64, 0x03 });            // ESC d 3 : avance de 3 lignes
        out.write(new byte[] { GS, 0x56, 0x00 });             // GS V 0 : coupe totale
        return out.toByteArray();
    }

    private static void textLine(ByteArrayOutputStream out, String s) throws IOException {
        // After cleaning, every char is in 32..126, so US-ASCII encoding loses nothing.
        out.write(asciiClean(s).getBytes(StandardCharsets.US_ASCII));
        out.write(LF);
    }

    /** Ramène le texte à de l'ASCII imprimable, les autres caractères devenant '?'. */
    private static String asciiClean(String s) {
        if (s == null) return "";
        // Accented letters are folded first so they survive the filter below instead of becoming
        // '?'.
        s = s.replaceAll("[àâä]", "a").replaceAll("[ÀÂÄ]", "A")
             .replaceAll("[éèêë]", "e").replaceAll("[ÉÈÊË]", "E")
             .replaceAll("[îï]", "i").replaceAll("[ÎÏ]", "I").replaceAll("[ôö]", "o")
             .replaceAll("[ÔÖ]", "O").replaceAll("[ùûü]", "u")
             .replaceAll("[ÙÛÜ]", "U").replaceAll("ç", "c").replaceAll("Ç", "C")
             .replaceAll("œ", "oe").replaceAll("Œ", "OE").replaceAll("æ", "ae")
             .replaceAll("Æ", "AE");
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Tabs, newlines and any char outside 32..126 become '?'; a character stored as a
            // surrogate pair yields two '?'.
            if (c >= 0x20 && c <= 0x7E) sb.append(c);
            else sb.append('?');
        }
        return sb.toString();
    }

    private static String centerStr(String s) {
        String t = substringMax(s, WIDTH);
        // For "TITRE" (5 chars), pad = (32 - 5) / 2 = 13, so an odd leftover space ends up on the
        // right.
        int pad = (WIDTH - t.length()) / 2;
        if (pad < 0) pad = 0;
        return repeat(' ', pad) + t;
    }

    /** Aligne {@code left} sur la gauche et {@code right} sur la droite. */
    private static String twoCol(String left, String right) {
        // The right text is capped at 30 so that at least one column of left text and one space
        // still fit.
        String r = substringMax(right, WIDTH - 2);
        int maxLeft = WIDTH - 1 - r.length();
        String l = substringMax(left, maxLeft);
        // Example: "1x Article" (10) and "8,99" (4) give pad 18, so the right text ends at column
        // 32.
        int pad = WIDTH - l.length() - r.length();
        if (pad < 1) pad = 1;
        return l + repeat(' ', pad) + r;
    }

    private static String substringMax(String s, int max) {
        if (s == null) return "";
        // The lower bound of 0 keeps substring from failing when a caller passes a negative max.
        return s.length() > max ? s.substring(0, Math.max(0, max)) : s;
    }

    private static String repeat(char c, int n) {
        // A zero or negative count yields an empty string.
        StringBuilder sb = new StringBuilder(Math.max(0, n));
        for (int i = 0; i < n; i++) sb.append(c);
        return sb.toString();
    }

    /** Séquence ESC/POS pour un QR Code contenant {@code data} en UTF-8. */
    private static byte[] qrCode(String data) throws IOException {
        byte[] payload = data.getBytes(StandardCharsets.UTF_8);
        // The store command's length bytes count the three bytes 0x31 0x50 0x30 plus the data,
        // e.g. 10 data bytes give len 13, so pL is 13 and pH is 0.
        int len = payload.length + 3;
        ByteArrayOutputStream q = new ByteArrayOutputStream();
        q.write(new byte[] { GS, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00 });   // modèle 2
        q.write(new byte[] { GS, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x06 });         // module 6 points
        q.write(new byte[] { GS, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31 });         // correction M
        // The length is split little-endian into pL and pH; the command stores the data that the
        // print command below then prints.
        q.write(new byte[] { GS, 0x28, 0x6B, (byte) (len & 0xFF), (byte) (len >> 8), 0x31, 0x50, 0x30 });
        q.write(payload);
        q.write(new byte[] { GS, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30 });         // impression
        return q.toByteArray();
    }
}
