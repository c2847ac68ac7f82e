/*
 * Registers a realm resource provider under the id action-token, which becomes the path segment
 * Keycloak mounts beneath each realm, and create builds a new ActionTokenProvider bound to the
 * calling session, while the lifecycle hooks keep no configuration or state.
 */
package io.brameza.golive.api;

import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.services.resource.RealmResourceProvider;
import org.keycloak.services.resource.RealmResourceProviderFactory;

public class ActionTokenProviderFactory implements RealmResourceProviderFactory {

  public static final String ID = "action-token";

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public RealmResourceProvider create(KeycloakSession session) {
    return new ActionTokenProvider(session);
  }

  @Override
  public void init(Config.Scope config) {
  }

  @Override
  public void postInit(KeycloakSessionFactory factory) {
  }

  @Override
  public void close() {
  }

}
