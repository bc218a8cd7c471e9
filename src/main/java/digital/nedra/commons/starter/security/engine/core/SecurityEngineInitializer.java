/*
 * When this bean is created, it fetches the SecurityEngine from the application context and runs
 * its bean scan, which fills the list of context-aware authority checks.
 */
package digital.nedra.commons.starter.security.engine.core;

import jakarta.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
public class SecurityEngineInitializer {

  private final ApplicationContext applicationContext;

  @PostConstruct
  public void init() {
    var securityEngine = applicationContext.getBean(SecurityEngine.class);
    securityEngine.initAuthorityHandlerList(applicationContext);
  }
}
