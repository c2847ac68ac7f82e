/*
 * Holds the JSON body of a token request, with fields userId and eMail; Jackson builds it through
 * the annotated constructor and leaves a field null when the body omits it.
 */
package io.brameza.golive.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Request to have an action token generated.
 *
 */
public class ActionTokenRequest {

  @JsonProperty("userId")
  private final String userId;

  @JsonProperty("eMail")
  private final String eMail;

  @JsonCreator
  public ActionTokenRequest(
    @JsonProperty("userId") String userId,
    @JsonProperty("eMail") String eMail
  ) {
    this.userId = userId;
    this.eMail = eMail;
  }

  public String getUserId() {
    return userId;
  }

  public String geteMail() {
    return eMail;
  }

}
