/*
 * Integration tests drive a running Keycloak server over HTTP. A realm is created once before all
 * tests, with a manager user who holds the realm-management manage-users role, and it is removed
 * after all tests. Each test creates its own user with password "old" and has the manager request
 * an action token from the action-token endpoint. The test then either decodes that token or
 * submits it with a password form to the login-actions endpoint, and checks the outcome by trying
 * password-grant logins. The last test calls the handler directly inside the test JVM.
 */
package io.brameza.golive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.brameza.golive.actiontoken.MobilePasswordResetActionTokenHandler;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.json.JsonObject;
import javax.ws.rs.core.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.keycloak.admin.client.CreatedResponseUtil;
import org.keycloak.admin.client.Keycloak;
import org.keycloak.jose.jws.JWSInput;
import org.keycloak.representations.idm.CredentialRepresentation;
import org.keycloak.representations.idm.RealmRepresentation;
import org.keycloak.representations.idm.UserRepresentation;
import org.keycloak.util.JsonSerialization;

/**
 * Runs both jobs against the Keycloak server that run.sh starts with this extension.
 */
public class ActionTokenTest {

  private static final String SERVER_URL = "http://localhost:8080/sso/auth";
  private static final String REALM = "golive-test";
  private static final String REALM_URL = SERVER_URL + "/realms/" + REALM;
  private static final HttpClient HTTP = HttpClient.newHttpClient();
  /**
   * Shared admin client for the master realm. It is set in createRealm and closed in removeRealm,
   * so every test depends on createRealm having run first.
   */
  private static Keycloak admin;

  @BeforeClass
  public static void createRealm() {
    // Admin credentials come from the keycloak.user and keycloak.password system properties, which
    // are null when not set.
    admin = Keycloak.getInstance(SERVER_URL, "master",
      System.getProperty("keycloak.user"), System.getProperty("keycloak.password"), "admin-cli");
    final RealmRepresentation realm = new RealmRepresentation();
    realm.setRealm(REALM);
    realm.setEnabled(true);
    admin.realms().create(realm);
    // manage-users is a client-level role of realm-management, so that client's internal id is
    // looked up first to reach its roles.
    final String realmManagementId = admin.realm(REALM).clients().findByClientId("realm-management").get(0).getId();
    // Only the manager gets manage-users, and users created later get no roles, which the 403
    // check in refusesTokenToCallersWhoCannotManageUsers relies on.
    admin.realm(REALM).users().get(createUser("manager")).roles().clientLevel(realmManagementId)
      .add(List.of(admin.realm(REALM).clients().get(realmManagementId).roles().get("manage-users").toRepresentation()));
  }

  @AfterClass
  public static void removeRealm() {
    admin.realm(REALM).remove();
    admin.close();
  }

  /**
   * Every user gets the password "old" and an email made from the username, and the tests send
   * that email back as the token's eMail. The returned id is the server-assigned one taken from
   * the create response.
   */
  private static String createUser(String username) {
    final CredentialRepresentation credential = new CredentialRepresentation();
    credential.setType(CredentialRepresentation.PASSWORD);
    credential.setValue("old");
    final UserRepresentation user = new UserRepresentation();
    user.setUsername(username);
    user.setEmail(username + "@example.com");
    user.setEnabled(true);
    user.setCredentials(List.of(credential));
    return CreatedResponseUtil.getCreatedId(admin.realm(REALM).users().create(user));
  }

  /**
   * headers is a flat name, value, name, value sequence, as HttpRequest.Builder.headers expects,
   * and every caller passes at least the Content-Type pair.
   */
  private static HttpResponse<String> send(String path, String method, String body, String... headers) throws Exception {
    return HTTP.send(HttpRequest.newBuilder(URI.create(REALM_URL + path)).headers(headers)
      .method(method, BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
  }

  private static String field(HttpResponse<String> response, String name) throws Exception {
    // Parses the body as a JSON object and casts the named field to String, so a field that is
    // absent yields null.
    return (String) JsonSerialization.readValue(response.body(), Map.class).get(name);
  }

  /**
   * Any authorization pair is appended after Content-Type, so passing none sends the request
   * without an Authorization header.
   */
  private static HttpResponse<String> requestToken(String userId, String eMail, String... authorization) throws Exception {
    return send("/action-token/generate-token", "POST", "{\"userId\": \"" + userId + "\", \"eMail\": \"" + eMail + "\"}",
      Stream.concat(Stream.of("Content-Type", "application/json"), Stream.of(authorization)).toArray(String[]::new));
  }

  private static String generateToken(String userId, String eMail) throws Exception {
    // Each call fetches a new manager access token with a password grant.
    final HttpResponse<String> response = requestToken(userId, eMail, "Authorization", "Bearer " + accessToken("manager"));
    assertEquals(200, response.statusCode());
    return field(response, "token");
  }

  /**
   * The token goes in the key query parameter and the form goes in the body of a GET, which
   * method() permits, and each call generates a new token.
   */
  private static HttpResponse<String> reset(String userId, String eMail, String form) throws Exception {
    return send("/login-actions/action-token?key=" + generateToken(userId, eMail), "GET", form,
      "Content-Type", "application/x-www-form-urlencoded");
  }

  private static HttpResponse<String> login(String username, String password) throws Exception {
    // Password grant through the admin-cli client, with username and password inserted as given,
    // so the tests use plain alphanumeric values.
    return send("/protocol/openid-connect/token", "POST",
      "grant_type=password&client_id=admin-cli&username=" + username + "&password=" + password,
      "Content-Type", "application/x-www-form-urlencoded");
  }

  private static boolean logsIn(String username, String password) throws Exception {
    return login(username, password).statusCode() == 200;
  }

  private static String accessToken(String username) throws Exception {
    // Always logs in with "old", so it only works for users whose password has not been reset.
    return field(login(username, "old"), "access_token");
  }

  @Test
  public void generatesTokenForUser() throws Exception {
    final String userId = createUser("token");
    // The expected expiry is based on the realm's lifespan, in seconds, for action tokens
    // generated by an admin.
    final int lifespan = admin.realm(REALM).toRepresentation().getActionTokenGeneratedByAdminLifespan();
    final Map<?, ?> payload = JsonSerialization.readValue(
      new JWSInput(generateToken(userId, "token@example.com")).getContent(), Map.class);
    assertEquals("golive-reset-credentials-mobile", payload.get("typ"));
    assertEquals(userId, payload.get("sub"));
    assertEquals("token@example.com", payload.get("eml"));
    assertEquals("account", payload.get("azp"));
    // exp is in epoch seconds. With a lifespan of 300 and a current time of 1000 s the expected
    // value is 1300, and the tolerance of 5 s covers the time between issuing the token and this
    // check.
    assertEquals(System.currentTimeMillis() / 1000 + lifespan, ((Number) payload.get("exp")).doubleValue(), 5);
  }

  @Test
  public void refusesTokenToCallersWhoCannotManageUsers() throws Exception {
    final String userId = createUser("caller");
    // With no Authorization header the request gets 401, while a valid token from a user without
    // manage-users gets 403.
    assertEquals(401, requestToken(userId, "caller@example.com").statusCode());
    assertEquals(403, requestToken(userId, "caller@example.com", "Authorization", "Bearer " + accessToken("caller")).statusCode());
  }

  @Test
  public void resetsPassword() throws Exception {
    final String userId = createUser("reset");
    // After the 202 response the logins confirm that the new password works and the old one no
    // longer does.
    assertEquals(202, reset(userId, "reset@example.com", "password-new=new&password-confirm=new").statusCode());
    assertTrue(logsIn("reset", "new"));
    assertFalse(logsIn("reset", "old"));
  }

  @Test
  public void refusesBadResetsAndKeepsPassword() throws Exception {
    final String userId = createUser("refused");
    final HttpResponse<String> differ = reset(userId, "refused@example.com", "password-new=new&password-confirm=other");
    assertEquals(400, differ.statusCode());
    assertEquals("In form, password-new and password-confirm form field must be equals", field(differ, "error"));
    final HttpResponse<String> missing = reset(userId, "refused@example.com", "password-new=new");
    assertEquals(400, missing.statusCode());
    assertEquals("In form, password-new and password-confirm form field are both mandatory", field(missing, "error"));
    // A token whose eMail differs from the user's address is also refused with 400, but the error
    // text is not checked for this case.
    assertEquals(400, reset(userId, "other@example.com", "password-new=new&password-confirm=new").statusCode());
    // None of the three refused resets changed the stored password.
    assertTrue(logsIn("refused", "old"));
  }

  @Test
  public void failsWithoutAdminCredentials() {
    // Runs outside the server with a null token and context, and the assertions require a 500 JSON
    // error about admin client credentials.
    final Response response = new MobilePasswordResetActionTokenHandler().handleToken(null, null);
    assertEquals(500, response.getStatus());
    assertEquals("Admin client credentials are not set", ((JsonObject) response.getEntity()).getString("error"));
  }

}
