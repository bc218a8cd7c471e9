package digital.nedra.commons.starter.security.engine.core;

import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

/**
 * Role-only context, used when a check names no ContextBuilder.
 */
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public class DefaultContext implements AuthorityContext {

    List<String> roles;
}
