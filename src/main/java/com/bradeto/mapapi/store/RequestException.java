package com.bradeto.mapapi.store;

/**
 * Carries an error code, from BradetoErrors where shown, and optionally the exception that caused
 * it.
 */
class RequestException extends Exception {
  private int error;

  public int getError() {
    return error;
  }

  RequestException(int error) {
    this.error = error;
  }

  RequestException(int error, Exception cause) {
    super(cause);
    this.error = error;
  }
}
