package digital.nedra.commons.starter.security.engine.core;

import lombok.Builder;
import lombok.Value;

/**
 * One authority of a role, as committed by the RoleBuilder; immutable once built.
 */
@Value
@Builder
public class Authority {

    String name;
    boolean available;
    Fields context;
}
