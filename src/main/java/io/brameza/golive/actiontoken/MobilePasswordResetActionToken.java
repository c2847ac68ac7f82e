/*
 * Defines the action token that carries a user id, an email and an absolute expiry, typed so the
 * mobile password-reset handler picks it up.
 */
package io.brameza.golive.actiontoken;

import org.keycloak.authentication.actiontoken.DefaultActionToken;

/**
 * Mobile Password Reset action token implementation.
 *
 */
public class MobilePasswordResetActionToken extends DefaultActionToken {

  public static final String TOKEN_TYPE = "golive-reset-credentials-mobile";

  public MobilePasswordResetActionToken(String userId, String email, int absoluteExpirationInSecs, String clientId) {
    super(userId, TOKEN_TYPE, absoluteExpirationInSecs, null);
    this.issuedFor = clientId;
    setEmail(email);
  }

  /**
   * No-argument constructor for rebuilding the token when it is deserialized.
   */
  private MobilePasswordResetActionToken() { }

}
