package com.ralrorel.dexprofile.startmenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class StringUtils {

    /**
     * Returns the edit distance, or -1 when it exceeds threshold. For example, "kitten" vs
     * "sitting" gives 3 with threshold 3 and -1 with threshold 2. Null input or a negative
     * threshold throws.
     */
    public static int getLevenshteinDistance(CharSequence s, CharSequence t, int threshold) {
        if (s == null || t == null) {
            throw new IllegalArgumentException("Strings must not be null");
        }

        if (threshold < 0) {
            throw new IllegalArgumentException("Threshold must not be negative");
        }

        // Extract the lengths of the strings
        int slen = s.length();
        int tlen = t.length();

        // If either string is empty, the distance is the length of the other string (or -1 above the threshold)
        if (slen == 0) {
            return tlen > threshold ? -1 : tlen;
        } else if (tlen == 0) {
            return slen > threshold ? -1 : slen;
        }

        //Swap so that slen is never larger than tlen
        //This allows it so that we use a minimal number of additional memory in the arrays
        CharSequence tempSeq;
        if (slen > tlen) {
            tempSeq = s;
            // Lengths are read from s, which is still the longer string before the reassignment.
            tlen = s.length();
            slen = t.length();
            s = t;
            t = tempSeq;
        }

        //Declarations outside of the loop
        int j;
        int i;
        char s_i;
        char t_j;
        int upRight;
        int cost;

        /* A matrix is clunky so we use two arrays: one for the old row and the other for the new row
         * First row initially contains the index
         */
        int[] prevRow = new int[slen + 1];
        int[] currentRow = new int[slen + 1];
        int[] tempRow;

        //From the beginning to either the full string slen or threshold, depending on which is smaller
        int end = Math.min(slen, threshold) + 1;

        //Initialize the first row with the indices
        for (i = 0; i < end; ++i) {
            prevRow[i] = i;
        }

        //Initialize the rest of the first row with MAX_VALUE because the value must be larger than what anyone
        //would regard as a reasonable difference
        Arrays.fill(prevRow, end, slen + 1, Integer.MAX_VALUE);
        Arrays.fill(currentRow, Integer.MAX_VALUE);

        //Start at 1 to skip first row (we did this above with the "Initialize the first row with the indices")
        for (j = 1; j <= tlen; j++) {
            //Get the character at index j - 1 of the string t
            t_j = t.charAt(j - 1);
            //Sets the first value of the new row to be the same as the initial index j
            currentRow[0] = j;

            //Set the range that we need to check (only cells within the threshold band)
            int min = Math.max(1, j - threshold);
            // Only cells within threshold of the diagonal are computed; cells outside the band
            // keep MAX_VALUE.
            int max = Math.min(slen, j + threshold);

            //If some of the characters are outside of the threshold
            if (min > max) {
                // The band is empty once j exceeds slen + threshold, so the distance must already
                // be over threshold.
                return -1;
            }

            if (min > 1) {
                // This array held an older row, so the cell left of the band is reset to keep
                // stale values out of the minimum.
                currentRow[min - 1] = Integer.MAX_VALUE;
            }

            //Starts on the left edge of the graph
            for (i = min; i <= max; i++) {
                //Returns the character at index i - 1 in the sequence (this is done as
                //we need to check at the "offset" so to speak to ensure we are comparing the
                //correct characters

                //s is the shorter string, used in the inner loop
                //t is the longer string
                s_i = s.charAt(i - 1);
                //Chars match at this position in both strings
                if (s_i == t_j) {
                    //No cost: take the diagonal value prevRow[i - 1]
                    currentRow[i] = prevRow[i - 1];
                }
                //When the characters are missing in one of the strings but they do exist in the other string
                else {
                    upRight = prevRow[i];

                    cost = Math.min(Math.min(currentRow[i - 1], upRight), prevRow[i - 1]) + 1;

                    currentRow[i] = cost;
                }
            }

            //Swap the prevRow and the currentRow right before the loop starts so that
            //the current becomes the prev and vice versa.
            //Does..tempRow = prev; prev = current; current = temprow
            tempRow = prevRow;
            prevRow = currentRow;
            currentRow = tempRow;
        }

        //Return the distance only if it is within the threshold
        if (prevRow[slen] <= threshold) {
            return prevRow[slen];
        } else {
            return -1;
        }
    }


    /**
     * Returns the increasing positions where each query char appears in order. For example,
     * "Google Maps" with "gm" gives [0, 7].
     */
    public static ArrayList<Integer> getMatchedIndices(String longerString,
                                                       String filterQuery) {

        ArrayList<Integer> matchedIndices = new ArrayList<Integer>();
        int fromIndex = 0;

        for (int i = 0; i < filterQuery.length(); i++) {
            char filterQueryChar = filterQuery.charAt(i);
            if (fromIndex < longerString.length()) {
                // Only longerString is lowercased, so the query must already be lowercase to match
                // letters.
                int foundIndex = longerString.toLowerCase(Locale.ENGLISH).indexOf(filterQueryChar, fromIndex);
                // An unmatched query char is skipped rather than ending the search.
                if (foundIndex == -1){
                    continue;
                }
                matchedIndices.add(foundIndex);
                fromIndex = foundIndex + 1;
            }
        }

        return matchedIndices;
    }

}
