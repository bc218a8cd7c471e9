/*
 * Unchecked exception that Spring MVC turns into HTTP 403 through @ResponseStatus when it escapes
 * a request handler.
 */
package digital.nedra.commons.starter.security.engine.core;

import java.io.Serial;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.FORBIDDEN)
public class AuthorityException extends RuntimeException {

    @Serial
    private static final long serialVersionUID = -5726511657859811349L;

    public AuthorityException(String message) {
        super(message);
    }
}
