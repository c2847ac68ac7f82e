/*
 * Serves a POST generate-token endpoint on the realm's REST path that issues mobile password-reset
 * tokens. The caller needs a bearer token of the current realm whose user may manage users. The
 * JSON request supplies the user id and email, and the response wraps the signed token.
 */
package io.brameza.golive.api;

import io.brameza.golive.actiontoken.MobilePasswordResetActionToken;

import javax.json.Json;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.cache.NoCache;
import org.keycloak.common.util.Time;
import org.keycloak.models.KeycloakContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.services.managers.AppAuthManager;
import org.keycloak.services.managers.AuthenticationManager;
import org.keycloak.services.resource.RealmResourceProvider;
import org.keycloak.services.resources.admin.permissions.AdminPermissions;

public class ActionTokenProvider implements RealmResourceProvider {

  private final KeycloakSession session;

  public ActionTokenProvider(KeycloakSession session) {
    this.session = session;
  }

  @Override
  public Object getResource() {
    // Returning itself makes the annotated methods of this instance the realm resource.
    return this;
  }

  @Override
  public void close() {
  }

  @POST
  @NoCache
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("generate-token")
  public Response getActionToken(ActionTokenRequest request) {

    final KeycloakContext context = session.getContext();

    // Null when no valid bearer token of this realm is sent, which gives 401.
    final AuthenticationManager.AuthResult auth = new AppAuthManager.BearerTokenAuthenticator(session).authenticate();
    if (auth == null) {
      return Response.status(Response.Status.UNAUTHORIZED)
        .entity(Json.createObjectBuilder().add("error", "A bearer token of this realm is required").build())
        .type(MediaType.APPLICATION_JSON)
        .build();
    }
    // The caller's rights are checked against the current realm's users; without manage rights the
    // answer is 403.
    if (!AdminPermissions.evaluator(session, context.getRealm(), context.getRealm(), auth.getUser()).users().canManage()) {
      return Response.status(Response.Status.FORBIDDEN)
        .entity(Json.createObjectBuilder().add("error", "The right to manage users is required").build())
        .type(MediaType.APPLICATION_JSON)
        .build();
    }

    final int validityInSecs = context.getRealm().getActionTokenGeneratedByAdminLifespan();
    // The expiry is absolute, in seconds: a current time of 1000 with a realm lifespan of 43200
    // gives 44200.
    final int absoluteExpirationInSecs = Time.currentTime() + validityInSecs;
    final String clientId = "account";
    // The email goes into the token as given; the handler's email verifier later compares it with
    // the user's email.
    final String eMail = request.geteMail();

    final String token = new MobilePasswordResetActionToken(
      request.getUserId(),
      eMail,
      absoluteExpirationInSecs,
      clientId
    ).serialize(session, context.getRealm(), session.getContext().getUri());

    return Response.status(Response.Status.OK)
      .entity(new ActionTokenResponse(token))
      .type(MediaType.APPLICATION_JSON)
      .build();
  }
}
