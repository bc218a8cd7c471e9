/*
 * Exposes documents over REST. Read, edit and delete pass straight to DocumentService, so its
 * authority checks decide access and a denial surfaces as a 403. A fourth endpoint asks
 * SecurityEngine which authorities the current caller holds for one document.
 */
package example.rest;

import digital.nedra.commons.starter.security.engine.core.SecurityEngine;

import example.DocumentService;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/documents")
@RequiredArgsConstructor
public class DocumentController {

    private final DocumentService documentService;
    private final SecurityEngine securityEngine;

    @GetMapping("/{id}")
    public DocumentService.Document read(@PathVariable Long id) {
        return documentService.read(id);
    }

    @PutMapping("/{id}")
    public DocumentService.Document edit(@PathVariable Long id) {
        return documentService.edit(id);
    }

    @DeleteMapping("/{id}")
    public void delete(@PathVariable Long id) {
        documentService.delete(id);
    }

    @GetMapping("/{id}/authorities")
    public List<String> authorities(@PathVariable Long id) {
        // The key "document" must match the @AuthParam name and the payload key that
        // DocumentContextBuilder reads. The answer therefore depends on both the caller and the
        // document, for example EDIT and READ for bob on document 1.
        return securityEngine.calculateUserAuthoritiesForContextParameters(Map.of("document", id));
    }
}
