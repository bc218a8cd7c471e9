/*
 * Decides whether a role may use an authority against a context object. handle() runs the role's
 * custom BiPredicate if one is set, otherwise defaultHandler(). The default finds the authority by
 * case-insensitive name, then returns either its available flag or the result of its boolean
 * fields read from the context by reflection. DefaultRoleHandler is the plain holder that
 * builder() leads to through RoleBuilder.
 */
package digital.nedra.commons.starter.security.engine.core;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.springframework.security.util.FieldUtils;
import org.springframework.util.CollectionUtils;

public interface RoleHandler {

    List<Authority> getAuthorities();

    String getRole();

    BiPredicate<String, Object> getHandler();

    static RoleBuilder builder() {
        return new RoleBuilder.DefaultRoleBuilder();
    }

    default boolean handle(String authority, Object context) {
        BiPredicate<String, Object> handler = getHandler();

        if (handler == null) {
            handler = defaultHandler();
        }

        return handler.test(authority, context);
    }

    default BiPredicate<String, Object> defaultHandler() {
        return (authority, context) -> {
            // An authority absent from this role denies; if names differ only in case, the first
            // in list order is used.
            Authority currentAuthority = getAuthorities().stream()
                    .filter(auth -> authority.equalsIgnoreCase(auth.getName()))
                    .findFirst().orElse(null);

            if (currentAuthority == null) {
                return false;
            }

            Fields fields = currentAuthority.getContext();
            // A null Fields or an empty name list means no condition, so the result is just the
            // available flag.
            List<String> contextFields = Optional.ofNullable(fields).map(Fields::getValue).orElse(null);

            if (CollectionUtils.isEmpty(contextFields)) {
                return currentAuthority.isAvailable();
            }

            // With canEdit=true and isOwner=false on the context, AND over [canEdit, isOwner]
            // gives false and OR gives true.
            Predicate<String> predicate = field -> getFieldValue(context, field);

            Fields.Type type = fields.getType();
            ImmutableList<String> value = fields.getValue();

            // allMatch and anyMatch stop at the first deciding field, so later fields are not read
            // and cannot throw.
            return switch (type) {
                case AND -> value.stream().allMatch(predicate);
                case OR -> value.stream().anyMatch(predicate);
            };
        };
    }

    /**
     * Reads the named field through Spring Security's FieldUtils, which also reaches non-public
     * fields. A null or non-Boolean value throws AuthorityException, which maps to 403.
     */
    private boolean getFieldValue(Object context, String fieldName) {
        Object value = FieldUtils.getProtectedFieldValue(fieldName, context);
        if (value instanceof Boolean) {
            return Boolean.TRUE.equals(value);
        }

        throw new AuthorityException("Field [%s] of [%s] is not boolean.".formatted(fieldName, context.getClass()));
    }

    /**
     * Package-private constructor so instances come from RoleBuilder.build(); the authorities list
     * is stored as given.
     */
    @AllArgsConstructor(access = AccessLevel.PACKAGE)
    class DefaultRoleHandler implements RoleHandler {
        private String role;
        private List<Authority> authorities;
        private BiPredicate<String, Object> handler;

        @Override
        public List<Authority> getAuthorities() {
            return this.authorities;
        }

        @Override
        public String getRole() {
            return this.role;
        }

        @Override
        public BiPredicate<String, Object> getHandler() {
            return this.handler;
        }
    }
}
