/*
 * Converts between URLs and Eddystone-URL bytes. An index into URL_SCHEMES is the scheme byte, and
 * an index into URL_EXPANSIONS is an expansion code. Any other byte is the character with that
 * code. urlScheme and encodedUrl decode, and urlToBytesForSticker encodes into a length-prefixed
 * sticker form.
 */
package com.estimote.sdk.eddystone.internal;

import java.io.ByteArrayOutputStream;

/**
 * Eddystone-URL encoding: a scheme prefix byte, then the URL with common parts replaced by
 * expansion codes.
 */
public class EddystoneUtils {

  /**
   * The position of each prefix is its code, so the order must not change.
   */
  private static final String[] URL_SCHEMES = {"http://www.", "https://www.", "http://", "https://"};

  /**
   * The position of each expansion is its code; the forms with a slash come first, so the encoder
   * picks ".com/" over ".com".
   */
  private static final String[] URL_EXPANSIONS = {
      ".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/",
      ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

  public static String urlScheme(byte code) {
    // A byte above 127 is negative in Java and is rejected here as well.
    if (code < 0 || code >= URL_SCHEMES.length) {
      throw new IllegalArgumentException("Unknown URL scheme code: " + code);
    }
    return URL_SCHEMES[code];
  }

  public static String encodedUrl(byte[] bytes, int offset) {
    StringBuilder url = new StringBuilder();
    for (int i = offset; i < bytes.length; i++) {
      // Codes 0 to 13 become expansions; each other byte is taken as the character with that code.
      int code = bytes[i] & 0xFF;
      url.append(code < URL_EXPANSIONS.length ? URL_EXPANSIONS[code] : String.valueOf((char) code));
    }
    return url.toString();
  }

  /**
   * Encodes the URL as a sticker stores it: {length of scheme and body}{scheme}{body}.
   */
  public static byte[] urlToBytesForSticker(String url) {
    if (url == null) {
      throw new IllegalArgumentException("URL cannot be null");
    }
    int scheme = -1;
    // The longest matching scheme wins, so "https://www." is chosen over "https://".
    for (int i = 0; i < URL_SCHEMES.length; i++) {
      if (url.startsWith(URL_SCHEMES[i]) && (scheme < 0 || URL_SCHEMES[i].length() > URL_SCHEMES[scheme].length())) {
        scheme = i;
      }
    }
    if (scheme < 0) {
      throw new IllegalArgumentException("URL has no Eddystone scheme: " + url);
    }
    String rest = url.substring(URL_SCHEMES[scheme].length());
    if (rest.isEmpty()) {
      throw new IllegalArgumentException("URL cannot be empty");
    }
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    int position = 0;
    while (position < rest.length()) {
      int expansion = -1;
      // Stops at the first matching expansion, so the earlier slash forms win over the bare ones.
      for (int i = 0; i < URL_EXPANSIONS.length && expansion < 0; i++) {
        if (rest.startsWith(URL_EXPANSIONS[i], position)) {
          expansion = i;
        }
      }
      if (expansion >= 0) {
        body.write(expansion);
        position += URL_EXPANSIONS[expansion].length();
      } else {
        char c = rest.charAt(position++);
        // Rejects spaces, control characters and anything beyond '~', which excludes all non-ASCII
        // characters.
        if (c <= ' ' || c > '~') {
          throw new IllegalArgumentException("URL has a character that cannot be encoded: " + url);
        }
        body.write(c);
      }
    }
    byte[] bodyBytes = body.toByteArray();
    byte[] result = new byte[bodyBytes.length + 2];
    result[0] = (byte) (bodyBytes.length + 1);
    result[1] = (byte) scheme;
    System.arraycopy(bodyBytes, 0, result, 2, bodyBytes.length);
    return result;
  }
}
