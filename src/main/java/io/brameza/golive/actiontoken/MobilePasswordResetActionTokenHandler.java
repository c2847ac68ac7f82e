/*
 * Completes a mobile password reset after the action token framework has checked the token,
 * including that its email matches the user's. handleToken first requires admin credentials, which
 * are read once from the environment when the handler is built. It then requires password-new and
 * password-confirm form fields that are equal. Only then does it sign in to the master realm's
 * admin API as admin-cli and replace the user's password in the token's realm. Failures return a
 * JSON error field with 500 or 400; success returns 202 with no body.
 */
package io.brameza.golive.actiontoken;

import java.util.Collections;
import java.util.Optional;

import javax.json.Json;
import javax.json.JsonObject;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.keycloak.OAuth2Constants;
import org.keycloak.TokenVerifier;
import org.keycloak.admin.client.Keycloak;
import org.keycloak.admin.client.KeycloakBuilder;
import org.keycloak.admin.client.resource.RealmResource;
import org.keycloak.admin.client.resource.UserResource;
import org.keycloak.authentication.actiontoken.AbstractActionTokenHandler;
import org.keycloak.authentication.actiontoken.ActionTokenContext;
import org.keycloak.authentication.actiontoken.TokenUtils;
import org.keycloak.events.Errors;
import org.keycloak.events.EventType;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.representations.idm.CredentialRepresentation;
import org.keycloak.representations.idm.UserRepresentation;
import org.keycloak.services.messages.Messages;

public class MobilePasswordResetActionTokenHandler extends AbstractActionTokenHandler<MobilePasswordResetActionToken> {

  /**
   * Empty when the environment variable is unset, which makes every handleToken call fail with 500
   * until a new handler is built.
   */
  private final Optional<String> optAdminClientUsername;
  private final Optional<String> optAdminClientPassword;
  private final String adminClientId ;
  private final String adminClientRealm;
  private final String adminClientServerUrl;

  public MobilePasswordResetActionTokenHandler() {
    super(
      MobilePasswordResetActionToken.TOKEN_TYPE,
      MobilePasswordResetActionToken.class,
      Messages.RESET_CREDENTIAL_NOT_ALLOWED,
      EventType.RESET_PASSWORD,
      Errors.NOT_ALLOWED
    );
    optAdminClientUsername = Optional.ofNullable(System.getenv("KEYCLOAK_USER"));
    optAdminClientPassword = Optional.ofNullable(System.getenv("KEYCLOAK_PASSWORD"));
    adminClientId = "admin-cli";
    adminClientRealm = "master";
    // All admin calls go to this fixed address; if nothing answers there, every update ends in the
    // 500 catch branch.
    adminClientServerUrl = "http://localhost:8080/sso/auth";
  }

  @Override
  public TokenVerifier.Predicate<? super MobilePasswordResetActionToken>[] getVerifiers(ActionTokenContext<MobilePasswordResetActionToken> tokenContext) {
    // Only the email predicate is added, so a token whose email differs from the user's is
    // rejected before handleToken runs.
    return TokenUtils.predicates(verifyEmail(tokenContext));
  }

  @Override
  public Response handleToken(MobilePasswordResetActionToken token, ActionTokenContext<MobilePasswordResetActionToken> tokenContext) {

    // This is checked before the form, so missing credentials give 500 even when the form is also
    // invalid.
    if ((!this.optAdminClientUsername.isPresent()) || (!this.optAdminClientPassword.isPresent())) {
      JsonObject serverError = Json.createObjectBuilder()
        .add("error", "Admin client credentials are not set")
        .build();
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
        .entity(serverError)
        .type(MediaType.APPLICATION_JSON)
        .build();
    }

    // Get UserModel from tokenContext
    final UserModel user = tokenContext.getAuthenticationSession().getAuthenticatedUser();
    // Get RealmModel from tokenContext
    final RealmModel realm = tokenContext.getRealm();
    // Get new password and password confirmation from request form parameters
    final MultivaluedMap<String, String> formParameters = tokenContext.getRequest().getFormParameters();
    // getFirst takes the first value when a field is repeated and null when it is absent, and
    // Optional turns that null into empty.
    final Optional<String> optPwdNew = Optional.ofNullable(formParameters.getFirst("password-new"));
    final Optional<String> optPwdConfirm = Optional.ofNullable(formParameters.getFirst("password-confirm"));
    // Get credentials for admin client from environment
    final String adminClientUsername = this.optAdminClientUsername.get();
    final String adminClientPassword = this.optAdminClientPassword.get();

    if((optPwdNew.isPresent()) && (optPwdConfirm.isPresent())) {
      // Get password and password confirmation from request form parameters
      final String pwdNew = optPwdNew.get();
      // Example: password-new=abc with password-confirm=abd gives the "must be equals" 400, while
      // a missing password-confirm gives the "mandatory" 400 below.
      final String pwdConfirm = optPwdConfirm.get();

      // Check if form parameters are valid
      if (pwdNew.equals(pwdConfirm)) {
        // Update password using admin client
        try (Keycloak keycloak = KeycloakBuilder.builder()
            .serverUrl(this.adminClientServerUrl)
            .realm(this.adminClientRealm)
            .username(adminClientUsername)
            .password(adminClientPassword)
            .clientId(this.adminClientId)
            .grantType(OAuth2Constants.PASSWORD)
            .build()) {

          // The admin client is logged in to master but looks up the token's realm by name, and
          // the user by the id of the session's authenticated user.
          RealmResource realmResource = keycloak.realm(realm.getName());
          UserResource userResource = realmResource.users().get(user.getId());
          UserRepresentation userRepresentation = userResource.toRepresentation();

          CredentialRepresentation credential = new CredentialRepresentation();
          credential.setType("password");
          // The password is not temporary, so the user is not asked to change it again at the next
          // login.
          credential.setTemporary(false);
          credential.setValue(pwdNew);

          userRepresentation.setCredentials(Collections.singletonList(credential));
          // Clears every pending required action of the user, not only a password update.
          userRepresentation.setRequiredActions(Collections.emptyList());
          userResource.update(userRepresentation);
        } catch (Exception e) {
          // Any failure while connecting, reading or updating lands here, and the exception
          // message is copied into the error text.
          JsonObject serverError = Json.createObjectBuilder()
            .add("error", "An error occurred during password update: " + e.getMessage())
            .build();
          return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
            .entity(serverError)
            .type(MediaType.APPLICATION_JSON)
            .build();
        }
        // Reached only when the update did not throw; by then try-with-resources has already
        // closed the admin client.
        return Response.accepted().type(MediaType.TEXT_PLAIN).build();
      } else {
        JsonObject badRequestError = Json.createObjectBuilder()
          .add("error", "In form, password-new and password-confirm form field must be equals")
          .build();
        return Response.status(Response.Status.BAD_REQUEST)
          .entity(badRequestError)
          .type(MediaType.APPLICATION_JSON)
          .build();
      }
    } else {
      JsonObject badRequestError = Json.createObjectBuilder()
        .add("error", "In form, password-new and password-confirm form field are both mandatory")
        .build();
      return Response.status(Response.Status.BAD_REQUEST)
        .entity(badRequestError)
        .type(MediaType.APPLICATION_JSON)
        .build();
    }
  }

}
