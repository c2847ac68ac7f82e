/*
 * Wraps the serialized action token so the endpoint returns it as a JSON token field.
 */
package io.brameza.golive.api;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ActionTokenResponse {

  @JsonProperty("token")
  private final String token;

  public ActionTokenResponse(String token) {
    this.token = token;
  }

  public String getToken() {
    return token;
  }

}
