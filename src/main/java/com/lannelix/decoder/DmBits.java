package com.lannelix.decoder;

import java.nio.charset.Charset;
import java.util.Arrays;

// Data Matrix のデータコードワード列を文字列へ復号する（ASCII / C40 / Text / X12 / EDIFACT / Base256 / ECI）。
final class DmBits {
    private static final String C40_S2 = "!\"#$%&'()*+,-./:;<=>?@[\\]^_";

    private byte[] buf = new byte[256];
    private int len;
    private final StringBuilder sb = new StringBuilder();
    private boolean upper;
    private Charset cs;
    boolean gs1;
    int pads;

    private void put(int b) {
        int v = ((b + (upper ? 128 : 0)) & 255);
        upper = false;
        if (len == buf.length) buf = Arrays.copyOf(buf, len * 2);
        buf[len++] = (byte) v;
    }

    private void flush() {
        if (len == 0) return;
        if (cs != null) {
            sb.append(new String(buf, 0, len, cs));
        } else if (utf8(buf, len)) {
            sb.append(new String(buf, 0, len, Charset.forName("UTF-8")));
        } else {
            for (int i = 0; i < len; i++) sb.append((char) (buf[i] & 0xFF));
        }
        len = 0;
    }

    static boolean utf8(byte[] d, int n) {
        for (int i = 0; i < n;) {
            int c = d[i] & 0xFF, extra;
            if (c < 0x80) extra = 0;
            else if (c >= 0xC2 && c < 0xE0) extra = 1;
            else if (c >= 0xE0 && c < 0xF0) extra = 2;
            else if (c >= 0xF0 && c < 0xF5) extra = 3;
            else return false;
            if (i + extra >= n) return false;
            for (int j = 1; j <= extra; j++)
                if ((d[i + j] & 0xC0) != 0x80) return false;
            if (extra == 2 && c == 0xE0 && (d[i + 1] & 0xFF) < 0xA0) return false;
            if (extra == 2 && c == 0xED && (d[i + 1] & 0xFF) >= 0xA0) return false;
            if (extra == 3 && c == 0xF0 && (d[i + 1] & 0xFF) < 0x90) return false;
            if (extra == 3 && c == 0xF4 && (d[i + 1] & 0xFF) >= 0x90) return false;
            i += extra + 1;
        }
        return true;
    }

    private static Charset eciCharset(int e) {
        String n;
        switch (e) {
            case 0: case 2: n = "IBM437"; break;
            case 1: case 3: n = "ISO-8859-1"; break;
            case 4: case 5: case 6: case 7: case 8: case 9: case 10: case 11:
            case 12: case 13: case 15: case 16: case 17: case 18: n = "ISO-8859-" + (e - 2); break;
            case 21: n = "windows-1250"; break;
            case 22: n = "windows-1251"; break;
            case 23: n = "windows-1252"; break;
            case 24: n = "windows-1256"; break;
            case 20: n = "Shift_JIS"; break;
            case 28: n = "Big5"; break;
            case 29: n = "GB18030"; break;
            case 30: n = "EUC-KR"; break;
            case 25: n = "UTF-16BE"; break;
            case 26: n = "UTF-8"; break;
            case 27: n = "US-ASCII"; break;
            default: return null;
        }
        try { return Charset.forName(n); } catch (Exception e2) { return null; }
    }

    // 戻り値: 復号した文字列。不正なコードワード列なら null
    String parse(int[] c, int n) {
        sb.setLength(0);
        len = 0;
        pads = 0;
        gs1 = false;
        cs = null;
        upper = false;
        int i = 0;
        boolean first = true;
        int headerVal = 0;
        while (i < n) {
            int v = c[i++];
            if (v == 0) return null;
            if (v <= 128) {
                // ASCII
                put(v - 1);
            } else if (v == 129) {
                // パッド: 残りは位置から決まる擬似乱数パッドでなければならない
                pads = 1;
                for (int rem = i; rem < n; rem++) {
                    pads++;
                    int exp = 129 + (((rem + 1) * 149) % 253) + 1;
                    if (exp > 254) exp -= 254;
                    if (c[rem] != exp && !(exp == 254 && c[rem] == 0)) return null;
                }
                break;
            } else if (v <= 229) {
                if (upper) return null; // Upper Shift 直後の数字ペアは不正
                int d = v - 130;
                put('0' + d / 10);
                put('0' + d % 10);
            } else if (v == 230 || v == 239) {
                i = c40(c, n, i, v == 239);
                if (i < 0) return null;
            } else if (v == 231) {
                i = base256(c, n, i);
                if (i < 0) return null;
            } else if (v == 232) {
                if (first) gs1 = true;
                else put(0x1D); // 先頭以外の FNC1 = GS
            } else if (v == 233) {
                // Structured Append（先頭のみ）：続く 3 コードワードを読み飛ばす
                if (!first) return null;
                i += 3;
                if (i > n) return null;
                continue;
            } else if (v == 234) {
                // Reader Programming は無視
            } else if (v == 235) {
                if (upper) return null; // 連続 Upper Shift は不正
                upper = true; // 次文字バイトに +128
            } else if (v == 236 || v == 237) {
                // Macro（先頭のみ）：236=[)>RS05GS, 237=[)>RS06GS
                if (!first) return null;
                headerVal = v == 236 ? 5 : 6;
                sb.append("[)>\u001E0").append(headerVal).append('\u001D');
            } else if (v == 238) {
                i = x12(c, n, i);
                if (i < 0) return null;
            } else if (v == 240) {
                i = edifact(c, n, i);
                if (i < 0) return null;
            } else if (v == 241) {
                // ECI
                if (i >= n) return null;
                int g = c[i++], e;
                if (g == 0) return null;
                else if (g <= 127) e = g - 1;
                else if (g <= 191) {
                    if (i >= n) return null;
                    e = (g - 128) * 254 + (c[i++] - 1) + 127;
                } else if (g <= 207) {
                    if (i + 1 >= n) return null;
                    e = (g - 192) * 64516 + (c[i++] - 1) * 254 + (c[i++] - 1) + 16383;
                } else return null;
                flush();
                cs = eciCharset(e);
            } else {
                return null;
            }
            first = false;
        }
        // 未消費の Upper Shift が残っていれば不正
        if (upper) return null;
        flush();
        if (headerVal != 0) sb.append("\u001E\u0004");
        return sb.toString();
    }

    // C40/Text を処理。戻り値: 次の i、異常時 -1。254 または末尾でラッチ終了
    private int c40(int[] c, int n, int i, boolean text) {
        int shift = 0; // 0=基底 1=Shift1 2=Shift2 3=Shift3
        boolean us = false;
        while (i < n) {
            int rem = n - i;
            if (rem == 1) {
                // 残り 1 コードワード: 254 ならラッチ解除として消費
                if (c[i] == 254) i++;
                break;
            }
            int a = c[i], b;
            if (a == 254) {
                i++;
                break; // ラッチ解除
            }
            b = c[i + 1];
            i += 2;
            int v = (a * 256 + b) - 1;
            if (v < 0 || v >= 64000) return -1;
            int[] vs = {v / 1600, (v / 40) % 40, v % 40};
            for (int w : vs) {
                int out;
                if (shift == 0) {
                    if (w < 3) { shift = w + 1; continue; }
                    else if (w == 3) out = 32;
                    else if (w < 14) out = w + 44;
                    else out = (text ? 'a' : 'A') + (w - 14);
                } else if (shift == 1) {
                    if (w > 31) return -1;
                    out = w; // Shift1: すべて C0 制御
                } else if (shift == 2) {
                    if (w < 27) out = C40_S2.charAt(w);
                    else if (w == 27) out = 0x1D; // FNC1 = GS
                    else if (w == 30) {
                        if (us) return -1; // 連続 Upper Shift は不正
                        us = true;
                        shift = 0;
                        continue;
                    }
                    else return -1; // その他は不正
                } else { // Shift3
                    if (w > 31) return -1;
                    out = text ? (w == 0 ? '`' : (w <= 26 ? w + 64 : w + 96)) : w + 96;
                }
                if (us) { out += 128; us = false; }
                put(out);
                shift = 0;
            }
        }
        return i;
    }

    // X12: 2 コードワードで 3 値（40 進）。254 または末尾で終了
    private int x12(int[] c, int n, int i) {
        while (i < n) {
            int rem = n - i;
            if (rem == 1) {
                if (c[i] == 254) i++;
                break;
            }
            int a = c[i], b;
            if (a == 254) { i++; break; }
            b = c[i + 1];
            i += 2;
            int v = (a * 256 + b) - 1;
            if (v < 0 || v >= 64000) return -1;
            int[] vs = {v / 1600, (v / 40) % 40, v % 40};
            for (int w : vs) {
                int out;
                if (w == 0) out = 13;
                else if (w == 1) out = 42;
                else if (w == 2) out = 62;
                else if (w == 3) out = 32;
                else if (w < 14) out = w + 44;
                else out = w + 51;
                put(out);
            }
        }
        return i;
    }

    // EDIFACT: 3 コードワードを 4×6bit に分け ASCII 化（bit5 が 0 なら |0x40）、残余 2 以下または 31=終端で停止
    private int edifact(int[] c, int n, int i) {
        while (n - i > 2) {
            int v = (c[i] << 16) | (c[i + 1] << 8) | c[i + 2];
            for (int k = 0; k < 4; k++) {
                int w = (v >> (18 - k * 6)) & 63;
                if (w == 31) return i + (k == 0 ? 1 : (k == 1 ? 2 : 3));
                put(w | ((w & 0x20) == 0 ? 0x40 : 0));
            }
            i += 3;
        }
        return i;
    }

    // Base256: 長さフィールド（1〜2 コードワード、0 は末尾まで）に続くバイト列。各値は位置依存の擬似乱数を外して復元
    private int base256(int[] c, int n, int i) {
        if (i >= n) return -1;
        int d1 = unrand(c[i], ++i);
        int cnt;
        if (d1 == 0) cnt = n - i;
        else if (d1 < 250) cnt = d1;
        else {
            if (i >= n) return -1;
            cnt = (d1 - 249) * 250 + unrand(c[i], ++i);
        }
        if (cnt > n - i) return -1;
        for (int k = 0; k < cnt; k++) put(unrand(c[i], ++i));
        return i;
    }

    private static int unrand(int cw, int pos) {
        int r = cw - ((149 * pos) % 255 + 1);
        return r < 0 ? r + 256 : r;
    }
}
