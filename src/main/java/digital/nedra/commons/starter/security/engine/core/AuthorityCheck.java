/*
 * Runtime method marker that AuthorityHandlerAspect reads to run a permission check before the
 * method body.
 */
package digital.nedra.commons.starter.security.engine.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AuthorityCheck {

    String value();

    /**
     * Passed to the security engine as the error message of the check.
     */
    String description();

    /**
     * Defaults to the raw ContextBuilder interface itself when no builder class is given.
     */
    Class<? extends ContextBuilder> handler() default ContextBuilder.class;
}
