/*
 * Contract for the object a ContextBuilder produces, carrying the caller's role names.
 */
package digital.nedra.commons.starter.security.engine.core;

import java.util.List;

public interface AuthorityContext {

    void setRoles(List<String> roles);
    List<String> getRoles();

}
