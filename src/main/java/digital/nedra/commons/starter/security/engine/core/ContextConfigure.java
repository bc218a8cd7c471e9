/*
 * Fluent step that attaches a field condition or a forbidden flag to the authority pending in a
 * DefaultRoleBuilder. It stores nothing itself: each setter casts parent to DefaultRoleBuilder and
 * writes into its conf. So parent must be that class, and authority() must have opened a pending
 * entry first.
 */
package digital.nedra.commons.starter.security.engine.core;

import com.google.common.collect.ImmutableList;

import lombok.AccessLevel;
import lombok.Setter;

public interface ContextConfigure {

    ContextConfigure allOf(String... name);

    ContextConfigure anyOf(String... name);

    DefaultContextConfigure forbidden();

    RoleBuilder and();

    RoleHandler build();

    @Setter(AccessLevel.PACKAGE)
    class DefaultContextConfigure implements ContextConfigure {

        RoleBuilder parent;

        /**
         * Replaces any earlier condition, since a later allOf or anyOf overwrites Fields.
         * allOf("canEdit", "isOwner") needs both boolean fields to be true.
         */
        @Override
        public DefaultContextConfigure allOf(String... name) {
            ((RoleBuilder.DefaultRoleBuilder) parent).conf.setFields(Fields.builder()
                    .value(ImmutableList.copyOf(name))
                    .type(Fields.Type.AND)
                    .build());
            return this;
        }

        /**
         * OR variant: at least one named field must be true. With no names the list is empty, and
         * the check falls back to the available flag.
         */
        @Override
        public DefaultContextConfigure anyOf(String... name) {
            ((RoleBuilder.DefaultRoleBuilder) parent).conf.setFields(Fields.builder()
                    .value(ImmutableList.copyOf(name))
                    .type(Fields.Type.OR)
                    .build());
            return this;
        }

        /**
         * Clears the pending authority's available flag; unlike AuthorityConfigurer.forbidden() it
         * stays on this step so a condition can still follow.
         */
        @Override
        public DefaultContextConfigure forbidden() {
            ((RoleBuilder.DefaultRoleBuilder) parent).conf.setAvailable(false);
            return this;
        }

        @Override
        public RoleBuilder and() {
            return parent.and();
        }

        @Override
        public RoleHandler build() {
            // Flushes the pending authority before building, because DefaultRoleBuilder.build()
            // does not.
            parent.and();
            return parent.build();
        }
    }

}
