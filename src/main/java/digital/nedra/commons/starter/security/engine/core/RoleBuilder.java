/*
 * Fluent builder for one role's RoleHandler: role() names the role, authority() opens a pending
 * AuthorityConfigurer whose ContextConfigure step sets conditions, and and() moves the pending
 * entry into the authorities list. The pending conf is state shared with both configurer steps,
 * which write into it through their parent reference. Calling authority() again before and()
 * replaces the pending entry, so the earlier authority is lost.
 */
package digital.nedra.commons.starter.security.engine.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiPredicate;

import lombok.NoArgsConstructor;
import lombok.ToString;

public interface RoleBuilder {

    RoleBuilder role(String role);

    ContextConfigure authority(String authority);

    RoleBuilder and();

    RoleBuilder handler(BiPredicate<String, Object> func);

    RoleHandler build();

    @ToString
    @NoArgsConstructor
    class DefaultRoleBuilder implements RoleBuilder {

        private String role;
        /**
         * Kept in insertion order and handed to the built RoleHandler as the same list, so later
         * and() calls on this builder also change that handler's list.
         */
        private List<Authority> authorities = new ArrayList<>();
        /**
         * Optional custom check; when it is null, RoleHandler uses defaultHandler().
         */
        private BiPredicate<String, Object> handler;

        AuthorityConfigurer.DefaultAuthorityConfigurer conf;

        @Override
        public RoleHandler.DefaultRoleHandler build() {
            // Throws NullPointerException with this message if role() was never called. A
            // still-pending conf is not added here.
            Objects.requireNonNull(role, "Role is not set");
            Objects.requireNonNull(authorities, "Authorities are not set");

            return new RoleHandler.DefaultRoleHandler(role, authorities, handler);
        }

        @Override
        public RoleBuilder role(String role) {
            this.role = role;
            return this;
        }

        @Override
        public ContextConfigure authority(String authority) {
            // Starts a new pending configurer; any earlier one not yet flushed by and() is
            // discarded.
            conf = new AuthorityConfigurer.DefaultAuthorityConfigurer();
            conf.setName(authority);
            conf.setParent(this);

            return conf.context();
        }

        @Override
        public RoleBuilder and() {
            // Copies the pending configurer into an immutable Authority and clears it, so a second
            // and() adds nothing; with no pending authority this does nothing.
            if (conf != null) {
                // Example: authority("edit").allOf("owner").and() adds an Authority named edit
                // that is available, with an AND condition on owner.
                authorities.add(Authority.builder()
                        .name(conf.getName())
                        .available(conf.isAvailable())
                        .context(conf.getFields())
                        .build());
                conf = null;
            }
            return this;
        }

        @Override
        public RoleBuilder handler(BiPredicate<String, Object> func) {
            this.handler = func;

            return this;
        }
    }
}
