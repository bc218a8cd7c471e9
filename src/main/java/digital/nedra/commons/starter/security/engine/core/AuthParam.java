/*
 * Marks a method parameter so AuthorityHandlerAspect copies its argument into the payload under
 * this name.
 */
package digital.nedra.commons.starter.security.engine.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface AuthParam {
    /**
     * Payload key; if two parameters share a name, the later parameter's argument wins.
     */
    String value();
}
