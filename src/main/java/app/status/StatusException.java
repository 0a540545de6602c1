package app.status;

import app.api.ApiStatusException;

import com.google.android.gms.common.api.Status;

/**
 * Exception that carries a {@link Status}.
 */
public final class StatusException extends ApiStatusException {
  /**
   * The status goes straight to the superclass; this class adds no state.
   */
  public StatusException(Status status) {
    super(status);
  }
}
