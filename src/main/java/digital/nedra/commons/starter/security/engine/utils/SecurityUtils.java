/*
 * Reads claims of the current principal from the Spring Security context and builds role and
 * authority views from a list of RoleHandler objects. Every claim lookup starts from getClaims,
 * which gives an empty map when there is no authentication or the principal exposes no claims, so
 * callers get an empty Optional rather than an exception. The role methods flatten each handler's
 * authorities to their names, and roles are compared ignoring case.
 */
package digital.nedra.commons.starter.security.engine.utils;

import digital.nedra.commons.starter.security.engine.core.Authority;
import digital.nedra.commons.starter.security.engine.core.AuthorityContext;
import digital.nedra.commons.starter.security.engine.core.DefaultContext;
import digital.nedra.commons.starter.security.engine.core.RoleHandler;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.core.ClaimAccessor;
import org.springframework.security.oauth2.core.converter.ClaimConversionService;

/**
 * Security utilities class to unify commonly used methods
 */
@UtilityClass
public class SecurityUtils {

    /**
     * These are the claim names getUserOid chooses between.
     */
    public static final String OID = "oid";
    public static final String SUB = "sub";

    /**
     * This method will return the OID of the signed in user. Highly
     * recommended to only use this method and not to get the OID from
     * other places
     *
     * @return the OID of the signed in user
     */
    public Optional<String> getUserOid() {
        Map<String, Object> claims = getClaims();

        // The oid claim wins when present; otherwise sub is used, and a missing sub then yields an
        // empty result.
        String key = claims.containsKey(OID) ? OID : SUB;

        return getClaimValue(claims, key);
    }

    /**
     * This method will return String representation of requested claim property
     *
     * @return String
     */
    public Optional<String> getClaimValue(String propertyName) {
        return getClaimValue(getClaims(), propertyName);
    }

    private Optional<String> getClaimValue(Map<String, Object> claims, String propertyName) {
        // A null name, a missing claim or a null conversion result each end in an empty Optional,
        // because Optional.map drops nulls.
        return Optional.ofNullable(propertyName)
            .map(claims::get)
            .map(claim -> ClaimConversionService.getSharedInstance().convert(claim, String.class));
    }

    public Map<String, Set<String>> getRoleAuthorityMap(List<RoleHandler> handlers) {

        // This distinct is case-sensitive but the filter below ignores case. So handlers with
        // roles "Admin" {read} and "ADMIN" {write} give two keys, each holding {read, write}.
        List<String> roles = handlers.stream().map(RoleHandler::getRole).distinct().toList();

        HashMap<String, Set<String>> map = new HashMap<>();

        for (String role : roles) {
            Set<String> auth = handlers.stream()
                .filter(handler -> role.equalsIgnoreCase(handler.getRole()))
                .map(RoleHandler::getAuthorities)
                .flatMap(Collection::stream)
                .map(Authority::getName)
                .collect(Collectors.toSet());

            map.put(role, auth);
        }

        return map;
    }

    public Set<String> getAllUsedAuthorities(List<RoleHandler> handlers) {
        // Unlike getRoleAuthorities, this does not check isAvailable.
        return handlers.stream().map(RoleHandler::getAuthorities).flatMap(Collection::stream).map(Authority::getName)
                .collect(Collectors.toSet());
    }

    public Set<String> getAllRoles(List<RoleHandler> handlers) {
        // The result is the key set of a freshly built map, so it does not track later handler
        // changes.
        return getRoleAuthorityMap(handlers).keySet();
    }

    public Set<String> getAllAuthorities(List<RoleHandler> handlers) {
        return getRoleAuthorityMap(handlers).values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
    }

    /**
     * @return List of authorities for the given roles
     */
    public List<String> getRoleAuthorities(List<String> roles, List<RoleHandler> handlers) {

        // Only available authorities are kept, and order is first-seen. For example, roles
        // ["admin"] with handler "ADMIN" {read available, write unavailable} gives ["read"].
        return handlers.stream()
            .filter(handler -> filterByRole(roles, handler))
            .map(SecurityUtils::getAuthorityList)
            .flatMap(Collection::stream)
            .distinct()
            .toList();
    }

    /**
     * This method creates default context with the given roles
     *
     * @return AuthorityContext with the given roles
     */
    public AuthorityContext createDefaultContext(List<String> roles) {
        var defaultContext = new DefaultContext();
        defaultContext.setRoles(roles);
        return defaultContext;
    }

    private boolean filterByRole(List<String> roles, RoleHandler handler) {
        // A handler whose role is null never matches.
        return Optional.ofNullable(handler.getRole())
                .map(r -> roles.stream().anyMatch(r::equalsIgnoreCase)).orElse(false);
    }

    private List<String> getAuthorityList(RoleHandler handler) {
        return handler.getAuthorities().stream()
            .filter(Authority::isAvailable)
            .map(Authority::getName)
            .toList();
    }

    private Map<String, Object> getClaims() {
        // Only principals implementing ClaimAccessor provide claims; anything else falls through
        // to the empty map.
        return Optional.ofNullable(SecurityContextHolder.getContext())
            .map(SecurityContext::getAuthentication)
            .map(Authentication::getPrincipal)
            .filter(ClaimAccessor.class::isInstance)
            .map(ClaimAccessor.class::cast)
            .map(ClaimAccessor::getClaims)
            .orElse(Map.of());
    }

}
