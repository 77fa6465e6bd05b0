package com.zenrazo.gpw;

import java.security.SecureRandom;
import java.util.Random;

/**
 * The GPW class has one static function to generate the password
 */
public class Gpw {
  /**
   * first generate a three character sequence
   * than generate the next character based on the previous two
   */
  private static final String alphabet = "abcdefghijklmnopqrstuvwxyz";

  /**
   * the results of training the dictionary are stored here
   */
  private static GpwData data = new GpwData();

  /**
   * Return passwords of up to `passwordLength` length
   * @param passwordLength number of character per password
   * @param count number of password to generate
   */
  public static String[] Generate(int passwordLength, int count) {
    Random ran = new SecureRandom();
    String []passwords = new String[count];

    for (int pwnum = 0; pwnum < count; pwnum++) {
      StringBuffer password = new StringBuffer(passwordLength);
      // first pick first three characters
      // pick a random number from 0 to sigma -1
      // sigma is the sum of all the freq[][][] n-grams
      // then add them up and find out where
      // you were when the total was ranno
      double pik = ran.nextDouble();
      // pik is below 1, so ranno falls in 0..sigma-1. The scan picks the first 3-gram whose
      // running sum exceeds ranno, so each 3-gram is chosen in proportion to its count. With
      // counts 2 and 3 (sigma 5), ranno 0-1 picks the first and 2-4 the second.
      long ranno = (long) (data.getSigma() * pik);
      long sum = 0;
      int c1,c2,c3;

      // this for loop is scanning for and adding up
      for(c1=0; c1 < 26; c1++) {
        for(c2=0; c2 < 26; c2++) {
          for(c3=0; c3 < 26; c3++) {
            sum += data.get(c1, c2, c3);
            if (sum > ranno) {
              // from this 3-gram get three characters
              password.append(alphabet.charAt(c1));
              password.append(alphabet.charAt(c2));
              password.append(alphabet.charAt(c3));
              // and terminate all the loops
              c1=26;
              c2=26;
              c3=26;
            }
          }
        }
      }

      //now that we have the first 3 letters generate
      // up to passwordLength chars or until a 0 sum
      int nchar = 3; // count of characters
      // The first three letters are always added, so a passwordLength below 3 still gives three
      // letters.
      while (nchar < passwordLength) {
        // get the chars in this 3-gram sequence
        c1 = alphabet.indexOf(password.charAt(nchar - 2));
        c2 = alphabet.indexOf(password.charAt(nchar - 1));
        sum = 0;
        for (c3 = 0; c3 < 26; c3++) {
          sum += data.get(c1, c2, c3);
        }

        // No 3-gram continues this letter pair, so the password ends shorter than passwordLength.
        if (sum == 0) {
          // no 3-gram starting with first 2 characters found
          // than just break
          break;
        }
        // pick a random number from 0 to this sum
        pik = ran.nextDouble();
        ranno = (long) (sum * pik);
        sum = 0;
        for (c3 = 0; c3 < 26; c3++) {
          sum += data.get(c1, c2, c3);
          if (sum > ranno) {
            // from this 3-gram get third character
            char letter = alphabet.charAt(c3);
            password.append(letter);
            // and terminate this loop
            c3 = 26;
          }
        }

        // Since ranno is below sum, the loop above always appends exactly one letter per pass.
        nchar++;
      }
      passwords[pwnum] = password.toString();
    }

    return passwords;
  }
}
