/*
 * Callbacks reporting an urgent object account authentication: failure with numeric codes, error
 * and reason types and two strings, or success carrying one long value.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine.ErrorType;
import com.melridex.snailphone.SnailPhoneEngine.ReasonType;

public interface ObjectAccountAuthListener extends EngineListener {
  public abstract void onAuthObjectAccountUrgentlyFailure(
    long param1,
    int param2,
    ErrorType param3,
    ReasonType param4,
    String param5,
    String param6);

  public abstract void onAuthObjectAccountUrgentlySuccess(long param1);
}
