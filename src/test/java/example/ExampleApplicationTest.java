/*
 * Runs the example end to end in a Spring Boot context. Requests go through MockMvc carrying JWTs
 * whose subject or oid names the user. From there the tests check the annotated service methods,
 * the authorities and admin config endpoints, direct SecurityEngine queries, strict start-up, and
 * SecurityUtils' claim reading. Some tests put an authentication straight into
 * SecurityContextHolder with signIn; signOut clears it after every test so that nothing carries
 * over.
 */
package example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.jwt;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import digital.nedra.commons.starter.security.engine.core.AuthorityContext;
import digital.nedra.commons.starter.security.engine.core.ContextBuilder;
import digital.nedra.commons.starter.security.engine.core.DefaultContextPayload;
import digital.nedra.commons.starter.security.engine.core.SecurityEngine;
import digital.nedra.commons.starter.security.engine.utils.SecurityUtils;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.JwtRequestPostProcessor;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest
@AutoConfigureMockMvc
class ExampleApplicationTest {

    private static final String DOCUMENTS = "/api/documents/";

    @Autowired
    MockMvc mockMvc;

    @Autowired
    SecurityEngine securityEngine;

    @Autowired
    DocumentService documentService;

    /**
     * SecurityContextHolder is thread-local state. Without clearing it, a test that runs after
     * signIn would still see a user, and userOidAndClaimsComeFromTheToken expects none at first.
     */
    @AfterEach
    void signOut() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void editorEditsOnlyOwnDocumentAndNeverDeletes() throws Exception {
        // bob owns document 1, so EDITOR's EDIT rule allOf("owner") passes.
        mockMvc.perform(put(DOCUMENTS + 1).with(user("bob"))).andExpect(status().isOk());
        // Document 2 belongs to alice, so the owner flag is false. The denial message names the
        // authority, the caller's role list and the check's description.
        assertDenied(mockMvc.perform(put(DOCUMENTS + 2).with(user("bob"))),
                "Нет authority [EDIT] у роли [[EDITOR]] для доступа к api document edit.");
        assertDenied(mockMvc.perform(delete(DOCUMENTS + 1).with(user("bob"))),
                "Нет authority [DELETE] у роли [[EDITOR]] для доступа к api document delete.");
        // alice is identified here by the OID claim rather than the subject, and as ADMIN she may
        // delete.
        mockMvc.perform(delete(DOCUMENTS + 1).with(jwt().jwt(token -> token.claim(SecurityUtils.OID, "alice"))))
                .andExpect(status().isOk());
    }

    @Test
    void anonymousCallerGetsDefaultRoleAndReadsOnlyPublished() throws Exception {
        // With no token the caller gets the default role GUEST. Document 2 is published, so
        // anyOf("published") grants READ, while the unpublished document 1 below is refused.
        mockMvc.perform(get(DOCUMENTS + 2)).andExpect(status().isOk()).andExpect(jsonPath("$.owner").value("alice"));
        assertDenied(mockMvc.perform(get(DOCUMENTS + 1)), "Нет authority [READ] у роли [[GUEST]] для доступа к api document read.");
    }

    @Test
    void customPredicateRoleReadsButHasNoEdit() throws Exception {
        // AUDITOR's predicate grants READ for any document, including the unpublished one that bob
        // owns.
        mockMvc.perform(get(DOCUMENTS + 1).with(user("carol"))).andExpect(status().isOk());
        assertDenied(mockMvc.perform(put(DOCUMENTS + 1).with(user("carol"))),
                "Нет authority [EDIT] у роли [[AUDITOR]] для доступа к api document edit.");
    }

    @Test
    void authoritiesFollowTheDocumentContext() throws Exception {
        // Document 1 is owned by bob, so both EDIT and READ are listed, in that order. DELETE is
        // absent because EDITOR has it forbidden. For document 2 only READ remains.
        mockMvc.perform(get(DOCUMENTS + "1/authorities").with(user("bob"))).andExpect(jsonPath("$").value(contains("EDIT", "READ")));
        mockMvc.perform(get(DOCUMENTS + "2/authorities").with(user("bob"))).andExpect(jsonPath("$").value(contains("READ")));
    }

    @Test
    void adminEndpointsListEveryRoleAndAuthority() throws Exception {
        // The request carries no token and still gets 200. Roles appear in bean declaration order,
        // so index 1 is EDITOR. Its second authority is EDIT, shown with field owner and type AND,
        // which corresponds to allOf; its third is DELETE, shown as unavailable.
        mockMvc.perform(get("/api/admin/security/engine/roles/config"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[*].role").value(contains("ADMIN", "EDITOR", "GUEST", "AUDITOR")))
                .andExpect(jsonPath("$[1].authorities[*].name").value(contains("READ", "EDIT", "DELETE")))
                .andExpect(jsonPath("$[1].authorities[1].fields").value(contains("owner")))
                .andExpect(jsonPath("$[1].authorities[1].type").value("AND"))
                .andExpect(jsonPath("$[1].authorities[2].available").value(false));
        // The order of authority names is not asserted, but each authority's roles keep
        // declaration order. roles[2] under READ is GUEST with field published and type OR, which
        // corresponds to anyOf.
        mockMvc.perform(get("/api/admin/security/engine/authorities/config"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[*].name").value(containsInAnyOrder("READ", "EDIT", "DELETE")))
                .andExpect(jsonPath("$[?(@.name == 'READ')].roles[*].name").value(contains("ADMIN", "EDITOR", "GUEST", "AUDITOR")))
                .andExpect(jsonPath("$[?(@.name == 'READ')].roles[2].fields[0]").value("published"))
                .andExpect(jsonPath("$[?(@.name == 'READ')].roles[2].type").value("OR"))
                .andExpect(jsonPath("$[?(@.name == 'DELETE')].roles[1].available").value(false));
    }

    @Test
    void callOutsideRestControllerRunsUnchecked() {
        // The service is called directly with no signed-in user. The test expects edit on alice's
        // document and delete to complete without raising the denial that an anonymous caller gets
        // through the controller.
        assertThat(documentService.edit(2L).owner()).isEqualTo("alice");
        documentService.delete(1L);
    }

    @Test
    void strictStartFailsOnIncompleteRole() {
        // Port 0 lets the extra application take a free port. In STRICT mode, the root cause must
        // name AUDITOR, the role that declares neither EDIT nor DELETE.
        var application = new SpringApplicationBuilder(ExampleApplication.class)
                .properties("starters.security-engine.start-mode=STRICT", "server.port=0");
        assertThatThrownBy(application::run)
                .rootCause().hasMessageStartingWith("Can't start security engine. Для роли [AUDITOR]");
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void engineAnswersForSignedInUser() {
        // Only the SUB claim is set, so the user's oid is taken from the subject, "bob".
        signIn(Map.of(SecurityUtils.SUB, "bob"));
        var payload = new DefaultContextPayload();
        payload.set("document", 2L);
        // The raw cast is needed because hasPermission expects a builder of AuthorityContext while
        // this builder produces DocumentContext.
        Class<? extends ContextBuilder<AuthorityContext>> documentBuilder = (Class) DocumentContextBuilder.class;
        assertThat(securityEngine.hasPermission("READ", documentBuilder, payload)).isTrue();
        // Document 2 belongs to alice, so the owner flag is false and EDITOR's EDIT rule fails,
        // while READ has no condition.
        assertThat(securityEngine.hasPermission("EDIT", documentBuilder, payload)).isFalse();
        assertThat(securityEngine.getAllRoles()).containsExactlyInAnyOrder("ADMIN", "EDITOR", "GUEST", "AUDITOR");
        // The expected list is alphabetical: every authority declared by any role.
        assertThat(securityEngine.getAllPermissions()).containsExactly("DELETE", "EDIT", "READ");
        // Without a context, bob's permissions are his EDITOR authorities that are available. EDIT
        // counts even though it is conditional, and the forbidden DELETE is left out.
        assertThat(securityEngine.getRolePermissions()).containsExactly("EDIT", "READ");
    }

    @Test
    void userOidAndClaimsComeFromTheToken() {
        assertThat(SecurityUtils.getUserOid()).isEmpty();
        signIn(Map.of(SecurityUtils.SUB, "bob", "name", "Bob"));
        assertThat(SecurityUtils.getUserOid()).contains("bob");
        assertThat(SecurityUtils.getClaimValue("name")).contains("Bob");
        assertThat(SecurityUtils.getClaimValue("email")).isEmpty();
        // When both claims are present, OID takes precedence over SUB.
        signIn(Map.of(SecurityUtils.OID, "alice", SecurityUtils.SUB, "bob"));
        assertThat(SecurityUtils.getUserOid()).contains("alice");
    }

    private static JwtRequestPostProcessor user(String subject) {
        // The mock JWT sets only the subject, which the engine then uses as the user oid.
        return jwt().jwt(token -> token.subject(subject));
    }

    private static void assertDenied(ResultActions result, String message) throws Exception {
        result.andExpect(status().isForbidden());
        // The resolved exception is the denial itself, so the message is compared in full.
        assertThat(result.andReturn().getResolvedException()).hasMessage(message);
    }

    private static void signIn(Map<String, Object> claims) {
        // Jwt requires at least one header, hence the placeholder "alg" entry. The credentials
        // stay null because nothing in these tests reads them.
        var token = Jwt.withTokenValue("token").header("alg", "none").claims(all -> all.putAll(claims)).build();
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken(token, null));
    }
}
