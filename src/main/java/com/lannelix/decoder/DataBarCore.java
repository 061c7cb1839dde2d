/*
 * Converts between DataBar bar and space width patterns and character values, and computes their
 * check values. rssValue ranks a width pattern among all patterns with the same module count,
 * element count and widest allowed element. rssWidths reverses that rank. Both take binomial
 * coefficients from a table filled once when the class loads. char14, charLtd and charExp split
 * interleaved widths into odd and even halves, pick a group from one half's sum, and combine the
 * two ranks with that group's tables; widthsLtd and widthsExp rebuild widths from a value, and
 * check14, checksumLtd, checkExpanded and the GTIN methods compute the check values.
 */
package com.lannelix.decoder;

/**
 * Width/value math of the GS1 DataBar (RSS) family: RSS-14, RSS Limited
 * and RSS Expanded character values, their inverses and checksums.
 */
final class DataBarCore {
  /**
   * Holds binomial coefficients for n and k from 0 to 39, filled by the static block; row n is
   * built from row n-1, so rows must be filled in ascending order.
   */
  private static final int[][] combinTable = new int[40][40];

  static {
    // Pascal's triangle, comb(n, k).
    for (int n = 0; n < 40; n++) {
      combinTable[n][0] = 1;
      for (int k = 1; k <= n; k++) {
        // Pascal's rule, with comb(n-1, n) taken as 0; e.g. comb(4,2) = comb(3,1) + comb(3,2) = 3
        // + 3 = 6.
        combinTable[n][k] = combinTable[n - 1][k - 1] + (k <= n - 1 ? combinTable[n - 1][k] : 0);
      }
    }
  }

  private DataBarCore() {}

  /**
   * Negative arguments or k above n yield 0 without touching the table; n must stay below 40 or
   * the lookup throws.
   */
  static int combins(int n, int k) {
    if (n < 0 || k < 0 || k > n) {
      return 0;
    }
    return combinTable[n][k];
  }

  // RSS-14 finder patterns (widths of four elements).
  static final int[][] FINDER14 = {
      {3, 8, 2, 1}, {3, 5, 5, 1}, {3, 3, 7, 1}, {3, 1, 9, 1}, {2, 7, 4, 1},
      {2, 5, 6, 1}, {2, 3, 8, 1}, {1, 5, 7, 1}, {1, 3, 9, 1}
  };
  // RSS-14 character groups: outside characters (group 0-4) and inside
  // characters (group 0-3).
  static final int[] OUT_EVEN_TOTAL = {1, 10, 34, 70, 126};
  static final int[] IN_ODD_TOTAL = {4, 20, 48, 81};
  /**
   * Arrays are indexed by the group char14 computes: OUT_ for the isRsl path and IN_ otherwise.
   * GSUM is each group's first value, the TOTAL arrays give the rank count of the minor half, and
   * WIDEST is the widest odd element, with the even ceiling being 9 minus it.
   */
  static final int[] OUT_GSUM = {0, 161, 961, 2015, 2715};
  static final int[] IN_GSUM = {0, 336, 1036, 1516};
  static final int[] OUT_ODD_WIDEST = {8, 6, 4, 3, 1};
  static final int[] IN_ODD_WIDEST = {2, 4, 6, 8};
  private static final int[] oddB = new int[4];
  private static final int[] evenB = new int[4];

  // Value of a width pattern in the RSS combinatorial numbering.
  static int rssValue(int[] widths, int maxWidth, boolean noNarrowFirst) {
    return rssValue(widths, widths.length, maxWidth, noNarrowFirst);
  }

  /**
   * Works element by element except the last. For each width smaller than the actual one, it adds
   * the number of valid completions of the remaining modules. E.g. widths {2,1} with maxWidth 8
   * add comb(1,0) = 1 for width 1, giving value 1.
   */
  static int rssValue(int[] widths, int elementCount, int maxWidth, boolean noNarrowFirst) {
    int elements = elementCount;
    int numModules = 0;
    for (int i = 0; i < elements; i++) {
      numModules += widths[i];
    }
    int value = 0;
    int narrowMask = 0;
    // The last element is never ranked, because its width is whatever modules remain.
    for (int bar = 0; bar < elements - 1; bar++) {
      int elmWidth = 1;
      // This bit stays set only if the element is 1 module wide, since the loop body clears it
      // after its first step; narrowMask == 0 thus means no earlier element and not the current
      // candidate width is 1.
      narrowMask |= (1 << bar);
      while (elmWidth < widths[bar]) {
        // Counts the ways to split the remaining modules over the remaining elements with each at
        // least 1 wide: comb(modules-1, elements-1).
        int subVal = combins(numModules - elmWidth - 1, elements - bar - 2);
        // With noNarrowFirst, drops the completions in which every remaining element is at least 2
        // wide, which is comb(N-r-1, r-1) for N modules over r elements, possible only when N >=
        // 2r.
        if (noNarrowFirst && narrowMask == 0 && numModules - elmWidth - (elements - bar - 1) >= elements - bar - 1) {
          subVal -= combins(numModules - elmWidth - (elements - bar), elements - bar - 2);
        }
        if (elements - bar - 1 > 1) {
          int lessVal = 0;
          // For each too-wide size of one remaining element, counts how the rest could be split;
          // the total is multiplied by how many elements could hold that size.
          for (int mxwElement = numModules - elmWidth - (elements - bar - 2); mxwElement > maxWidth; mxwElement--) {
            lessVal += combins(numModules - elmWidth - mxwElement - 1, elements - bar - 3);
          }
          subVal -= lessVal * (elements - 1 - bar);
        } else if (numModules - elmWidth > maxWidth) {
          subVal--;
        }
        value += subVal;
        elmWidth++;
        narrowMask &= ~(1 << bar);
      }
      // Removes this element's width so later elements count only the modules left.
      numModules -= elmWidth;
    }
    return value;
  }

  // Inverse of rssValue: the widths of the given value.
  static int[] rssWidths(int val, int numModules, int elements, int maxWidth, boolean noNarrowFirst) {
    int n = numModules;
    int widths[] = new int[elements];
    int narrowMask = 0;
    int bar = 0;
    for (; bar < elements - 1; bar++) {
      int elmWidth = 1;
      narrowMask |= (1 << bar);
      while (true) {
        int subVal = combins(n - elmWidth - 1, elements - bar - 2);
        if (noNarrowFirst && narrowMask == 0 && n - elmWidth - (elements - bar - 1) >= elements - bar - 1) {
          subVal -= combins(n - elmWidth - (elements - bar), elements - bar - 2);
        }
        if (elements - bar - 1 > 1) {
          int lessVal = 0;
          for (int mxwElement = n - elmWidth - (elements - bar - 2); mxwElement > maxWidth; mxwElement--) {
            lessVal += combins(n - elmWidth - mxwElement - 1, elements - bar - 3);
          }
          subVal -= lessVal * (elements - 1 - bar);
        } else if (n - elmWidth > maxWidth) {
          subVal--;
        }
        val -= subVal;
        // Undoes the last subtraction and charges the chosen width against the module budget.
        if (val < 0) {
          val += subVal;
          n -= elmWidth;
          break;
        }
        elmWidth++;
        narrowMask &= ~(1 << bar);
      }
      widths[bar] = elmWidth;
    }
    // The final element takes all remaining modules; val must be a valid rank for the widths to be
    // meaningful.
    widths[bar] = n;
    return widths;
  }

  /**
   * RSS-14 character value from 8 interleaved widths. Returns the character
   * value or -1, and fills `checksumOut[0]` with the checksum portion.
   */
  static int char14(int[] widths, boolean isRsl, int[] checksumOut) {
    // Allocates fresh scratch arrays on every call.
    return char14(widths, isRsl, checksumOut, new int[4], new int[4]);
  }

  // Variant taking the two scratch arrays from the caller.
  static int char14(int[] widths, boolean isRsl, int[] checksumOut, int[] oddBuf, int[] evenBuf) {
    int oddSum = 0;
    int evnSum = 0;
    for (int i = 0; i < 4; i++) {
      oddBuf[i] = widths[2 * i];
      evenBuf[i] = widths[2 * i + 1];
      oddSum += oddBuf[i];
      evnSum += evenBuf[i];
    }
    int oddSum2 = 0;
    int evnSum2 = 0;
    // Reads each half as a base-9 number with the first width least significant; e.g. odd widths
    // {1,2,3,4} give ((4*9+3)*9+2)*9+1 = 3178.
    for (int i = 3; i >= 0; i--) {
      oddSum2 = oddSum2 * 9 + oddBuf[i];
      evnSum2 = evnSum2 * 9 + evenBuf[i];
    }
    checksumOut[0] = oddSum2 + 3 * evnSum2;
    if (isRsl) {
      if (((oddSum & 1) != 0) || oddSum > 12 || oddSum < 4) {
        return -1;
      }
      // Even odd sums 12, 10, 8, 6, 4 map to groups 0 to 4; e.g. oddSum 8 gives group 2, widest
      // odd 4, widest even 5.
      int i1 = (12 - oddSum) / 2;
      int maxOdd = OUT_ODD_WIDEST[i1];
      int maxEven = 9 - maxOdd;
      if (!inRange(oddBuf, 4, maxOdd) || !inRange(evenBuf, 4, maxEven)) {
        return -1;
      }
      int tOdd = rssValue(oddBuf, 4, maxOdd, false);
      int tEven = rssValue(evenBuf, 4, maxEven, true);
      // The odd rank is the major digit, scaled by the number of even ranks in the group.
      return tOdd * OUT_EVEN_TOTAL[i1] + tEven + OUT_GSUM[i1];
    }
    if (((evnSum & 1) != 0) || evnSum > 10 || evnSum < 4) {
      return -1;
    }
    int i1 = (10 - evnSum) / 2;
    int maxOdd = IN_ODD_WIDEST[i1];
    int maxEven = 9 - maxOdd;
    if (!inRange(oddBuf, 4, maxOdd) || !inRange(evenBuf, 4, maxEven)) {
      return -1;
    }
    int tOdd = rssValue(oddBuf, 4, maxOdd, true);
    int tEven = rssValue(evenBuf, 4, maxEven, false);
    // On this path the even rank is major and the odd rank minor, the reverse of the isRsl path.
    return tOdd + tEven * IN_ODD_TOTAL[i1] + IN_GSUM[i1];
  }

  private static boolean inRange(int[] values, int ceiling) {
    return inRange(values, values.length, ceiling);
  }

  // Checks only the first `count` elements.
  private static boolean inRange(int[] values, int count, int ceiling) {
    for (int i = 0; i < count; i++) {
      if (values[i] < 1 || values[i] > ceiling) {
        return false;
      }
    }
    return true;
  }

  /** RSS-14 checksum of the two characters against the two finder values. */
  static boolean check14(int leftChar, int rightChar, int outsideFinder, int insideFinder) {
    int checksumPortion = leftChar + 16 * rightChar;
    int finderValue = 9 * outsideFinder + insideFinder;
    // Each decrement applies only when the value exceeds the threshold; e.g. finders 8 and 8 give
    // 80, then 79, then 78, while the checksum below lies in 0 to 78.
    if (finderValue > 72) {
      finderValue--;
    }
    if (finderValue > 8) {
      finderValue--;
    }
    int checksum = checksumPortion % 79;
    return checksum == finderValue;
  }

  /** Left-pads the key to 13 digits and appends the GTIN check digit. */
  static String gtin14(long key) {
    // Keys of fewer than 13 digits get leading zeros, so the check digit always lands in position
    // 14.
    StringBuilder sb = new StringBuilder(Long.toString(key));
    while (sb.length() < 13) {
      sb.insert(0, '0');
    }
    char check = gtinCheck(sb, 0);
    sb.append(check);
    return sb.toString();
  }

  /** GTIN check digit over the 13 digits starting at `off`. */
  static char gtinCheck(CharSequence digs, int off) {
    int sum = 0;
    for (int i = 0; i < 13; i++) {
      int digit = digs.charAt(off + i) - '0';
      // Positions 0, 2, ..., 12 weigh 3 and odd positions weigh 1; e.g. twelve zeros then 1 sum to
      // 3, giving check digit 7.
      if ((i & 1) == 0) {
        digit *= 3;
      }
      sum += digit;
    }
    // The outer modulo maps a sum divisible by 10 to '0' rather than 10.
    return (char) ('0' + ((10 - sum % 10) % 10));
  }

  // RSS Limited finder patterns, 89 patterns of 14 widths, as digits.
  static final String LTD_FINDER = "1111111111331111111111123211111111111331111111111211321111111112123111111111131131111111121111321111111211123111111112121131111111131111311111121111113211111211111231111112111211311111121211113111111311111131111211111111321112111111123111121111121131111211121111311112121111113111131111111131111111111121231111111111222211111111112321111111111221221111111112222111111111132121111111121121221111111211222111111112122121111111131121211111121111212211111211112221111112111221211111121211212111111311112121111211111121221112111111222111121111122121111211121121211112121111212111131111112121111111111131131111111111321211111111123112111112111131121112111111311211111111211123111111112112221111111121132111111111221122111112112111221111121121122111111211221121111112122111211111131121112111121111211122111211112112211112121121112111111121111123111111211112221111112111132111111121121122111111211212211111112211112211121121111122111211211112211112112112112111121122111121111212211111211113112111112111112111111123111121111112221111211111132111112111121122111121111212211111211113112111112112111122111121121112211111221111112211211111111222112111111113211121111112112211211111121221112111111311211121111211122111211112121121112112111112211121111111221211";
  // Number of RSS Limited character values.
  static final int LTD_TOTAL = 2013571;
  // RSS Limited: the seven character groups.
  static final int[] LTD_T_EVEN = {28, 728, 6454, 203, 2408, 1, 16632};
  static final int[] LTD_MOD_ODD = {17, 13, 9, 15, 11, 19, 7};
  static final int[] LTD_MOD_EVEN = {9, 13, 17, 11, 15, 7, 19};
  static final int[] LTD_WIDEST_ODD = {6, 5, 3, 5, 4, 8, 1};
  static final int[] LTD_WIDEST_EVEN = {3, 4, 6, 4, 5, 1, 8};
  static final int[] LTD_BASE = {0, 183064, 820064, 1000776, 1491021, 1979845, 1996939};
  // Checksum weights for the 28 widths of the two characters.
  static final int[] LTD_WEIGHT = {1, 3, 9, 27, 81, 65, 17, 51, 64, 14, 42, 37, 22, 66,
      20, 60, 2, 6, 18, 54, 73, 41, 34, 13, 39, 28, 84, 74};
  static final int[][] LTD_FINDERS = new int[89][14];

  static {
    // 1246 is 89 rows of 14 digits; any other length leaves every finder row all zeros.
    if (LTD_FINDER.length() == 1246) {
      for (int i = 0; i < 89; i++) {
        for (int j = 0; j < 14; j++) {
          LTD_FINDERS[i][j] = LTD_FINDER.charAt(i * 14 + j) - '0';
        }
      }
    }
  }

  /** RSS Limited character value from 14 interleaved widths. */
  static int charLtd(int[] wideVal, int[] oddBuf, int[] evnBuf) {
    int oddSum = 0;
    for (int i = 0; i < 7; i++) {
      oddBuf[i] = wideVal[2 * i];
      evnBuf[i] = wideVal[2 * i + 1];
      oddSum += oddBuf[i];
    }
    int set = -1;
    // The entries of LTD_MOD_ODD all differ, so at most one group matches the odd sum.
    for (int s = 0; s < 7; s++) {
      if (LTD_MOD_ODD[s] == oddSum) {
        set = s;
      }
    }
    if (set < 0) {
      return -1;
    }
    if (!inRange(oddBuf, 7, LTD_WIDEST_ODD[set]) || !inRange(evnBuf, 7, LTD_WIDEST_EVEN[set])) {
      return -1;
    }
    int tOdd = rssValue(oddBuf, 7, LTD_WIDEST_ODD[set], false);
    int tEven = rssValue(evnBuf, 7, LTD_WIDEST_EVEN[set], true);
    // As in RSS-14 outside characters, the odd rank is major and is scaled by the group's even
    // rank count.
    return tOdd * LTD_T_EVEN[set] + tEven + LTD_BASE[set];
  }

  /**
   * Inverts charLtd: a character value back to its 14 interleaved widths.
   * The group is the last one whose base is not above the value.
   */
  static int[] widthsLtd(int val) {
    int set = 0;
    // Scans from the highest base down; a value below LTD_BASE[1] stays in group 0.
    for (int s = 6; s >= 0; s--) {
      if (val >= LTD_BASE[s]) {
        set = s;
        break;
      }
    }
    int rem = val - LTD_BASE[set];
    // Mirrors charLtd: the quotient is the odd rank and the remainder the even rank, with module
    // totals from LTD_MOD_ODD and LTD_MOD_EVEN.
    int[] odd = rssWidths(rem / LTD_T_EVEN[set], LTD_MOD_ODD[set], 7,
        LTD_WIDEST_ODD[set], false);
    int[] evn = rssWidths(rem % LTD_T_EVEN[set], LTD_MOD_EVEN[set], 7,
        LTD_WIDEST_EVEN[set], true);
    int[] widths = new int[14];
    for (int i = 0; i < 7; i++) {
      widths[2 * i] = odd[i];
      widths[2 * i + 1] = evn[i];
    }
    return widths;
  }

  // RSS Limited checksum, modulo 89.
  static int checksumLtd(int[] oddVal, int[] evnVal) {
    int checksum = 0;
    for (int i = 0; i < 14; i++) {
      // The first array is weighted by LTD_WEIGHT[0..13] and the second by [14..27]; both must
      // hold 14 values, and the result lies in 0 to 88, one per LTD_FINDERS row.
      checksum += (LTD_WEIGHT[i] * oddVal[i]) + (LTD_WEIGHT[i + 14] * evnVal[i]);
    }
    return checksum % 89;
  }

  // RSS Expanded character groups.
  static final int[] EXP_WIDEST = {7, 5, 4, 3, 1};
  static final int[] EXP_EVEN_TOTAL = {4, 20, 52, 104, 204};
  static final int[] EXP_GSUM = {0, 348, 1388, 2948, 3988};
  // RSS Expanded finder patterns.
  static final int[][] EXP_FINDER = {
      {1, 8, 4, 1, 1}, {3, 6, 4, 1, 1}, {3, 4, 6, 1, 1},
      {3, 2, 8, 1, 1}, {2, 6, 5, 1, 1}, {2, 2, 9, 1, 1}
  };
  // Finder pattern sequences.
  static final int[][] EXP_SEQ = {
      {0, 0}, {0, 1, 1}, {0, 2, 1, 3}, {0, 4, 1, 3, 2}, {0, 4, 1, 3, 3, 5},
      {0, 4, 1, 3, 4, 5, 5}, {0, 0, 1, 1, 2, 2, 3, 3}, {0, 0, 1, 1, 2, 2, 3, 4, 4},
      {0, 0, 1, 1, 2, 2, 3, 4, 5, 5}, {0, 0, 1, 1, 2, 3, 3, 4, 4, 5, 5}
  };
  // Checksum weights per character position, for interleaved widths, mod 211.
  static final int[][] EXP_WEIGHTS = {
      {1, 3, 9, 27, 81, 32, 96, 77},
      {20, 60, 180, 118, 143, 7, 21, 63},
      {189, 145, 13, 39, 117, 140, 209, 205},
      {193, 157, 49, 147, 19, 57, 171, 91},
      {62, 186, 136, 197, 169, 85, 44, 132},
      {185, 133, 188, 142, 4, 12, 36, 108},
      {113, 128, 173, 97, 80, 29, 87, 50},
      {150, 28, 84, 41, 123, 158, 52, 156},
      {46, 138, 203, 187, 139, 206, 196, 166},
      {76, 17, 51, 153, 37, 111, 122, 155},
      {43, 129, 176, 106, 107, 110, 119, 146},
      {16, 48, 144, 10, 30, 90, 59, 177},
      {109, 116, 137, 200, 178, 112, 125, 164},
      {70, 210, 208, 202, 184, 130, 179, 115},
      {134, 191, 151, 31, 93, 68, 204, 190},
      {148, 22, 66, 198, 172, 94, 71, 2},
      {6, 18, 54, 162, 64, 192, 154, 40},
      {120, 149, 25, 75, 14, 42, 126, 167},
      {79, 26, 78, 23, 69, 207, 199, 175},
      {103, 98, 83, 38, 114, 131, 182, 124},
      {161, 61, 183, 127, 170, 88, 53, 159},
      {55, 165, 73, 8, 24, 72, 5, 15},
      {45, 135, 194, 160, 58, 174, 100, 89}
  };

  /** Expanded character value; fills `checksumOut[0]` with the weighted checksum part. */
  static int charExp(int[] widths, int weightCol, int[] checksumOut, int[] oddBuf, int[] evnBuf) {
    int oddSum = 0;
    int value = 0;
    for (int i = 0; i < 4; i++) {
      oddBuf[i] = widths[2 * i];
      evnBuf[i] = widths[2 * i + 1];
      oddSum += oddBuf[i];
      // A negative weightCol skips the weighted part and leaves checksumOut[0] at 0.
      if (weightCol >= 0) {
        // weightCol picks a row of EXP_WEIGHTS (0 to 22), whose eight weights follow the
        // interleaved width order.
        value += (oddBuf[i] * EXP_WEIGHTS[weightCol][2 * i])
            + (evnBuf[i] * EXP_WEIGHTS[weightCol][2 * i + 1]);
      }
    }
    checksumOut[0] = value;
    if (((oddSum & 1) != 0) || oddSum > 13 || oddSum < 4) {
      return -1;
    }
    // Odd sums 12, 10, 8, 6, 4 give groups 0 to 4 through integer division; e.g. oddSum 10 gives
    // 3/2 = 1, widest odd 5, widest even 4.
    int i1 = (13 - oddSum) / 2;
    int maxOdd = EXP_WIDEST[i1];
    int maxEven = 9 - maxOdd;
    if (!inRange(oddBuf, 4, maxOdd) || !inRange(evnBuf, 4, maxEven)) {
      return -1;
    }
    int tOdd = rssValue(oddBuf, 4, maxOdd, true);
    int tEven = rssValue(evnBuf, 4, maxEven, false);
    // The odd rank is major here, scaled by the group's even rank count.
    return tOdd * EXP_EVEN_TOTAL[i1] + tEven + EXP_GSUM[i1];
  }

  /** Inverts charExp: a symbol character value back to its 8 widths. */
  static int[] widthsExp(int val) {
    int idx = 0;
    for (int i = 4; i >= 0; i--) {
      if (val >= EXP_GSUM[i]) {
        idx = i;
        break;
      }
    }
    int rem = val - EXP_GSUM[idx];
    // Inverts the group mapping of charExp: group 0 has 12 odd modules and group 4 has 4, and the
    // even half gets 17 minus that, so every character spans 17 modules.
    int oddTotal = 12 - 2 * idx;
    int[] odd = rssWidths(rem / EXP_EVEN_TOTAL[idx], oddTotal, 4, EXP_WIDEST[idx], true);
    int[] evn = rssWidths(rem % EXP_EVEN_TOTAL[idx], 17 - oddTotal, 4,
        9 - EXP_WIDEST[idx], false);
    int[] widths = new int[8];
    for (int i = 0; i < 4; i++) {
      widths[2 * i] = odd[i];
      widths[2 * i + 1] = evn[i];
    }
    return widths;
  }

  /** Expanded checksum: values[0] == (symbolCharCount-4)*211 + sum(symbolVals[1..]) mod 211. */
  static boolean checkExpanded(int[] values, int[] symbolVals, int symbolCharCount) {
    int sum = 0;
    // Skips symbolVals[0]; e.g. 4 characters whose summed values are 500 need values[0] == 0 * 211
    // + 500 % 211 = 78.
    for (int i = 1; i < symbolCharCount; i++) {
      sum += symbolVals[i];
    }
    return values[0] == (symbolCharCount - 4) * 211 + sum % 211;
  }
}
