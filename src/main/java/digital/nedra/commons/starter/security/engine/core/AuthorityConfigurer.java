/*
 * Fluent step for one authority inside RoleBuilder: it holds the authority's name, availability
 * and field condition until the parent's and() copies them into an Authority. Each method hands
 * control back to the parent, so chaining can continue or finish.
 */
package digital.nedra.commons.starter.security.engine.core;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

public interface AuthorityConfigurer {

    ContextConfigure context();

    RoleBuilder forbidden();

    RoleBuilder and();

    RoleHandler build();

    @Setter(AccessLevel.PACKAGE) @Getter(AccessLevel.PACKAGE)
    class DefaultAuthorityConfigurer implements AuthorityConfigurer {

        String name;
        /**
         * Stays true unless forbidden() is called; copied into the Authority's available flag.
         */
        boolean available = true;
        Fields fields;
        RoleBuilder parent;

        @Override
        public ContextConfigure context() {
            // The returned step holds only the parent and writes into the parent's pending conf,
            // which is this configurer when reached through authority().
            ContextConfigure.DefaultContextConfigure configure = new ContextConfigure.DefaultContextConfigure();
            configure.setParent(parent);
            return configure;
        }

        @Override
        public RoleBuilder forbidden() {
            available = false;
            return parent.and();
        }

        @Override
        public RoleBuilder and() {
            return parent.and();
        }

        @Override
        public RoleHandler build() {
            // Flushes this pending authority first; DefaultRoleBuilder.build() does not, so
            // without it the last authority would be dropped.
            parent.and();
            return parent.build();
        }
    }

}
