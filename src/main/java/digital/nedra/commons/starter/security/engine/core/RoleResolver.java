/*
 * Supplies the current user's role names: when SecurityUtils yields a user OID, that user's roles
 * are looked up; otherwise getDefaultRoles() is used.
 */
package digital.nedra.commons.starter.security.engine.core;

import digital.nedra.commons.starter.security.engine.utils.SecurityUtils;

import java.util.List;
import java.util.Optional;

public interface RoleResolver {

    default List<String> getRoles() {
        return getUserOid()
                .map(this::getRoles)
                .orElseGet(this::getDefaultRoles);
    }

    List<String> getRoles(String userOid);

    List<String> getDefaultRoles();

    /**
     * Can be overridden to take the user OID from somewhere other than SecurityUtils.
     */
    default Optional<String> getUserOid() {
        return SecurityUtils.getUserOid();
    }

}
