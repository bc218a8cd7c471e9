/*
 * Holds a fixed, in-memory set of documents. Read and edit are guarded by authority checks that
 * build a document context from the "document" parameter, while delete is guarded by a role-only
 * check.
 */
package example;

import digital.nedra.commons.starter.security.engine.core.AuthParam;
import digital.nedra.commons.starter.security.engine.core.AuthorityCheck;

import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class DocumentService {

    public record Document(long id, String owner, boolean published) {}

    /**
     * Document 1 belongs to bob and is unpublished, and document 2 belongs to alice and is
     * published. The assertions in the tests rely on exactly these values.
     */
    static final Map<Long, Document> DOCUMENTS = Map.of(
            1L, new Document(1, "bob", false),
            2L, new Document(2, "alice", true));

    @AuthorityCheck(value = "READ", description = "document read", handler = DocumentContextBuilder.class)
    public Document read(@AuthParam("document") Long id) {
        return DOCUMENTS.get(id);
    }

    @AuthorityCheck(value = "EDIT", description = "document edit", handler = DocumentContextBuilder.class)
    public Document edit(@AuthParam("document") Long id) {
        return DOCUMENTS.get(id);
    }

    /**
     * No handler is given, so this check sees only the caller's roles.
     */
    @AuthorityCheck(value = "DELETE", description = "document delete")
    public void delete(Long id) {
    }
}
