/*
 * Named bag of method arguments given to a ContextBuilder; values are read by key or by type.
 */
package digital.nedra.commons.starter.security.engine.core;

import java.util.Optional;

public interface AuthorityContextPayload {

    void set(String name, Object value);

    Object getByName(String name);

    <T> Optional<T> getByType(Class<T> type);
}
