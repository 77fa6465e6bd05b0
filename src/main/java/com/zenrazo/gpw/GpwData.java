package com.zenrazo.gpw;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Trigram counts of the letters of a word list (the resource words.txt),
 * read as one circular stream of letters so that every pair has a next letter
 */
public class GpwData {
  private final long[][][] tris = new long[26][26][26];
  private long sigma = 0;

  public GpwData() {
    StringBuilder letters = new StringBuilder();
    try (InputStream in = GpwData.class.getResourceAsStream("words.txt");
         BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
      String line;
      while ((line = reader.readLine()) != null) {
        // Only a-z remain after lowercasing, so each char minus 'a' is an index 0..25 into tris.
        letters.append(line.toLowerCase().replaceAll("[^a-z]", ""));
      }
    } catch (IOException e) {
      throw new IllegalStateException("Word list can't be read", e);
    }

    int n = letters.length();
    for (int i = 0; i < n; i++) {
      // Indexes wrap modulo n, so the last two letters pair with the first ones. For the letters
      // "abc" the counted trigrams are abc, bca and cab, and sigma ends equal to n. An empty list
      // runs no iteration and leaves sigma 0.
      tris[letters.charAt(i) - 'a'][letters.charAt((i + 1) % n) - 'a'][letters.charAt((i + 2) % n) - 'a']++;
      sigma++;
    }
  }

  /**
   * Arguments are letter indexes 0..25; any other value throws ArrayIndexOutOfBoundsException.
   */
  public long get(int c1, int c2, int c3) {
    return tris[c1][c2][c3];
  }

  public long getSigma() {
    return sigma;
  }
}
