/*
 * Sets up the example's security model. Three known users each get exactly one role, and any other
 * oid falls back to GUEST, which is also the default role. Four RoleHandler beans then declare,
 * role by role, which authorities are granted unconditionally, which depend on the document's
 * owner or published flag, and which are forbidden.
 */
package example;

import digital.nedra.commons.starter.security.engine.core.RoleHandler;
import digital.nedra.commons.starter.security.engine.core.RoleResolver;

import java.util.List;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * Example host application: it hands the starter its RoleResolver and RoleHandlers, and gets the
 * engine through the auto-configuration imports file alone.
 */
@SpringBootApplication
public class ExampleApplication {

    private static final Map<String, String> USER_ROLES = Map.of("alice", "ADMIN", "bob", "EDITOR", "carol", "AUDITOR");

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    RoleResolver roleResolver() {
        return new RoleResolver() {
            @Override
            public List<String> getRoles(String userOid) {
                // An unlisted oid such as "dave" gets the single role GUEST.
                return List.of(USER_ROLES.getOrDefault(userOid, "GUEST"));
            }

            @Override
            public List<String> getDefaultRoles() {
                // The tests expect this role for a request that carries no token.
                return List.of("GUEST");
            }
        };
    }

    @Bean
    RoleHandler adminRole() {
        // No conditions or forbidden marks appear here, so ADMIN holds all three authorities for
        // any document.
        return RoleHandler.builder().role("ADMIN")
                .authority("READ").and()
                .authority("EDIT").and()
                .authority("DELETE").build();
    }

    @Bean
    RoleHandler editorRole() {
        // EDIT passes only when the document context's owner flag is true, and DELETE is declared
        // but denied.
        return RoleHandler.builder().role("EDITOR")
                .authority("READ").and()
                .authority("EDIT").allOf("owner").and()
                .authority("DELETE").forbidden().build();
    }

    @Bean
    RoleHandler guestRole() {
        // With a single field, anyOf("published") grants READ exactly when the document is
        // published.
        return RoleHandler.builder().role("GUEST")
                .authority("READ").anyOf("published").and()
                .authority("EDIT").forbidden().and()
                .authority("DELETE").forbidden().build();
    }

    /**
     * Auditors read every document; they are given no EDIT or DELETE, which the start-up check reports.
     */
    @Bean
    RoleHandler auditorRole() {
        // The predicate compares case-insensitively, so it grants "read" as well as "READ" and
        // denies everything else, whatever the declared READ rule says.
        return RoleHandler.builder().role("AUDITOR")
                .authority("READ").and()
                .handler((authority, context) -> "READ".equalsIgnoreCase(authority))
                .build();
    }
}
