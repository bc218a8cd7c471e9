/*
 * Exercises RoleHandler on its own, with no Spring context. A plain record serves as the check
 * context, and each test builds a handler through the fluent builder and then asserts on
 * getAuthorities and handle. The tests cover three things: the default rules that allOf, anyOf and
 * forbidden set up, the exception raised when a rule names a field that is not boolean, and a
 * custom predicate that takes the place of those rules.
 */
package digital.nedra.commons.starter.security.engine.core;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

class RoleHandlerTest {

    /**
     * Rules look up context fields by name, so owner and published are the boolean fields a rule
     * may test, and title is the non-boolean field used to provoke the error.
     */
    record Document(boolean owner, boolean published, String title) {}

    /**
     * With owner true and published false, allOf("owner", "published") fails while anyOf on the
     * same two fields passes.
     */
    private static final Document OWN_DRAFT = new Document(true, false, "draft");

    @Test
    void builderCommitsEachAuthorityOnceAndDefaultRulesDecide() {
        // Each and() commits the pending authority, and build() commits the last one. That gives
        // five authorities, kept in declaration order.
        RoleHandler handler = RoleHandler.builder().role("EDITOR")
                .authority("READ").and()
                .authority("EDIT").allOf("owner", "published").and()
                .authority("VIEW").anyOf("owner", "published").and()
                .authority("DELETE").forbidden().and()
                .authority("ARCHIVE").forbidden().build();

        assertThat(handler.getAuthorities()).extracting(Authority::getName)
                .containsExactly("READ", "EDIT", "VIEW", "DELETE", "ARCHIVE");
        // Authorities with conditions still count as available; only the two marked forbidden()
        // drop out.
        assertThat(handler.getAuthorities()).filteredOn(Authority::isAvailable).extracting(Authority::getName)
                .containsExactly("READ", "EDIT", "VIEW");
        assertThat(handler.handle("READ", OWN_DRAFT)).isTrue();
        assertThat(handler.handle("DELETE", OWN_DRAFT)).isFalse();
        assertThat(handler.handle("EDIT", OWN_DRAFT)).isFalse();
        assertThat(handler.handle("EDIT", new Document(true, true, "final"))).isTrue();
        assertThat(handler.handle("VIEW", OWN_DRAFT)).isTrue();
        assertThat(handler.handle("VIEW", new Document(false, false, "other"))).isFalse();
        // An authority the role never declared is denied by returning false, without an exception.
        assertThat(handler.handle("PUBLISH", OWN_DRAFT)).isFalse();
    }

    @Test
    void nonBooleanContextFieldThrows() {
        // Naming the String field title in allOf is enough to make handle throw, even though the
        // field holds a value.
        RoleHandler handler = RoleHandler.builder().role("EDITOR").authority("EDIT").allOf("title").build();

        assertThatThrownBy(() -> handler.handle("EDIT", OWN_DRAFT))
                .isInstanceOf(AuthorityException.class)
                .hasMessageContaining("Field [title]");
    }

    @Test
    void customHandlerReplacesDefaultRules() {
        // READ is declared forbidden, yet the predicate grants it. The predicate decides alone and
        // ignores the declared rules.
        RoleHandler handler = RoleHandler.builder().role("AUDITOR")
                .authority("READ").forbidden().and()
                .handler((authority, context) -> "READ".equals(authority))
                .build();

        // Setting a handler adds no authority, so the list holds only the one declared READ.
        assertThat(handler.getAuthorities()).hasSize(1);
        assertThat(handler.handle("READ", OWN_DRAFT)).isTrue();
        assertThat(handler.handle("EDIT", OWN_DRAFT)).isFalse();
    }
}
