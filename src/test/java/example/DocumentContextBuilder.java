/*
 * Builds the per-call context for document checks. It takes the document id from the payload under
 * "document", looks it up in DocumentService's fixed map, and compares the document's owner with
 * the signed-in user's oid, so the owner and published flags reflect that document and that user.
 */
package example;

import digital.nedra.commons.starter.security.engine.core.AuthorityContextPayload;
import digital.nedra.commons.starter.security.engine.core.ContextBuilder;
import digital.nedra.commons.starter.security.engine.core.DefaultContext;
import digital.nedra.commons.starter.security.engine.utils.SecurityUtils;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.springframework.stereotype.Component;

/**
 * Fills the document context from the payload's "document" id and the signed-in user.
 */
@Component
public class DocumentContextBuilder implements ContextBuilder<DocumentContextBuilder.DocumentContext> {

    @Override
    public DocumentContext build(List<String> roles, AuthorityContextPayload payload) {
        // The lookup uses Long.equals, so a key that is not a Long matches no entry and leaves
        // both flags false.
        var document = Optional.ofNullable(DocumentService.DOCUMENTS.get(payload.getByName("document")));
        var userOid = SecurityUtils.getUserOid();
        // owner is true only when the document exists, a user oid is present, and the two are
        // equal. For example, user bob with document 1 gives owner true and published false, and
        // with document 2 gives owner false and published true.
        var context = new DocumentContext(
                document.map(DocumentService.Document::owner).flatMap(owner -> userOid.filter(owner::equals)).isPresent(),
                document.map(DocumentService.Document::published).orElse(false));
        context.setRoles(roles);
        return context;
    }

    /**
     * The field names owner and published match the names given to allOf and anyOf in the role
     * definitions.
     */
    @Getter
    @AllArgsConstructor
    public static class DocumentContext extends DefaultContext {
        private final boolean owner;
        private final boolean published;
    }
}
