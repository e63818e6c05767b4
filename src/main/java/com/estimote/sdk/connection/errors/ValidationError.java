/*
 * Carries a refused value's numeric code and message, both fixed when it is built.
 */
package com.estimote.sdk.connection.errors;

/**
 * Why a value was refused.
 */
public class ValidationError {

  public final int code;
  public final String message;

  public ValidationError(int code, String message) {
    this.code = code;
    this.message = message;
  }
}
