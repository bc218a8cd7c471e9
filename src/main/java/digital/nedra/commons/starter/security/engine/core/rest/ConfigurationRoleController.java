/*
 * Serves two read-only GET endpoints under the admin security-engine path. One returns each role
 * with its authorities and the other returns the authority view, both taken straight from the
 * injected SecurityEngine and wrapped in a 200 OK response.
 */
package digital.nedra.commons.starter.security.engine.core.rest;

import digital.nedra.commons.starter.security.engine.core.SecurityEngine;
import digital.nedra.commons.starter.security.engine.core.dto.AuthorityDto;
import digital.nedra.commons.starter.security.engine.core.dto.RoleAuthoritiesDto;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/admin/security/engine")
@AllArgsConstructor
public class ConfigurationRoleController {

    /**
     * Lombok's all-args constructor sets this field, so Spring injects the engine through the
     * constructor.
     */
    private final SecurityEngine securityEngine;

    @GetMapping("/roles/config")
    public ResponseEntity<List<RoleAuthoritiesDto>> getAllRolesAuthorities() {

        return ResponseEntity.ok(securityEngine.getAllRoleAuthorities());
    }

    @GetMapping("/authorities/config")
    public ResponseEntity<List<AuthorityDto>> getAllAuthoritiesAndRoles() {

        return ResponseEntity.ok(securityEngine.getAllAuthoritiesAndRoles());
    }

}
