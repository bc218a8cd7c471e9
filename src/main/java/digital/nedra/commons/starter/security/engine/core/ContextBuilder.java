/*
 * Strategy that turns role names and the collected payload into an AuthorityContext.
 */
package digital.nedra.commons.starter.security.engine.core;

import java.util.List;

public interface ContextBuilder<T extends AuthorityContext> {

    T build(List<String> roles, AuthorityContextPayload payload);

}
