/*
 * Parses dotted version text into integers and compares versions numerically, treating missing
 * trailing numbers as zero.
 */
package com.estimote.sdk.connection.settings;

/**
 * Dotted version number, such as "4.1.0", compared number by number.
 */
public class Version implements Comparable<Version> {

  private final int[] numbers;

  private Version(int[] numbers) {
    this.numbers = numbers;
  }

  public static Version fromString(String text) {
    // Surrounding spaces are trimmed, and each part is trimmed again below, so " 4. 1 " parses as
    // 4.1.
    String[] parts = text.trim().split("\\.");
    int[] numbers = new int[parts.length];
    for (int i = 0; i < parts.length; i++) {
      // A part that is not an integer, including the empty part in "4..1", throws
      // NumberFormatException.
      numbers[i] = Integer.parseInt(parts[i].trim());
    }
    return new Version(numbers);
  }

  @Override public int compareTo(Version other) {
    // Compares up to the longer length, reading missing numbers as 0, so "4.1" equals "4.1.0" and
    // "4.10" is greater than "4.9".
    for (int i = 0; i < Math.max(numbers.length, other.numbers.length); i++) {
      int difference = Integer.compare(number(i), other.number(i));
      if (difference != 0) {
        return difference;
      }
    }
    return 0;
  }

  private int number(int index) {
    return index < numbers.length ? numbers[index] : 0;
  }

  /**
   * Prints only the numbers that were parsed, so "4.1" stays "4.1" even though it equals "4.1.0".
   */
  @Override public String toString() {
    StringBuilder text = new StringBuilder();
    for (int number : numbers) {
      if (text.length() > 0) {
        text.append('.');
      }
      text.append(number);
    }
    return text.toString();
  }
}
