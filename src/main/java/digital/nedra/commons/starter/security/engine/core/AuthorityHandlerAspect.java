/*
 * Around advice for methods annotated with AuthorityCheck. When
 * securityEngine.isCalledFromRestController() is true, it reads the annotation, gathers
 * AuthParam-marked arguments into a DefaultContextPayload and calls SecurityEngine.checkPermission
 * with the authority, message and builder class. Any exception from that call propagates before
 * proceed(), so the target method does not run. For other callers the method proceeds with no
 * check.
 */
package digital.nedra.commons.starter.security.engine.core;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;

@Aspect
@Component
@RequiredArgsConstructor
public class AuthorityHandlerAspect {

    private final SecurityEngine securityEngine;

    @Pointcut("@annotation(digital.nedra.commons.starter.security.engine.core.AuthorityCheck)")
    public void annotatedAuthorityPointcut() {}

    @Around("annotatedAuthorityPointcut()")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
        if (securityEngine.isCalledFromRestController()) {
            // If no AuthorityCheck is found on the resolved method, no check runs and the call
            // still proceeds.
            extractAnnotation(joinPoint).ifPresent(authorityCheck ->
                    checkPermission(joinPoint, authorityCheck.handler(), authorityCheck.value(), authorityCheck.description()));
        }
        return joinPoint.proceed();
    }

    private void checkPermission(ProceedingJoinPoint joinPoint,
                                 Class<? extends ContextBuilder> builder,
                                 String authority,
                                 String errorMessage) {

        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        AuthorityContextPayload payload = getAuthorityContextPayload(joinPoint.getArgs(), signature.getMethod().getParameterAnnotations());

        // The unchecked cast only changes the static type to what SecurityEngine expects; the
        // builder's real context type is not verified here.
        @SuppressWarnings("unchecked") var clazz = (Class<? extends ContextBuilder<AuthorityContext>>) builder;
        securityEngine.checkPermission(authority, errorMessage, clazz, payload);
    }

    private Optional<AuthorityCheck> extractAnnotation(ProceedingJoinPoint joinPoint) {
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        Method method = methodSignature.getMethod();

        // Only annotations declared directly on the resolved Method are scanned.
        return Stream.of(method.getDeclaredAnnotations())
                .filter(anno -> AuthorityCheck.class.equals(anno.annotationType()))
                .map(AuthorityCheck.class::cast)
                .findFirst();
    }

    private AuthorityContextPayload getAuthorityContextPayload(Object[] args, Annotation[][] annotations) {
        DefaultContextPayload payload = new DefaultContextPayload();

        // Parameter annotations and args share indexes: @AuthParam("id") on the second parameter
        // stores args[1] under "id". Unannotated parameters are skipped, and null arguments are
        // stored as null.
        for (int i = 0; i < annotations.length; i++) {
            for (Annotation annotation : annotations[i]) {
                if (AuthParam.class.equals(annotation.annotationType())) {
                    String name = ((AuthParam) annotation).value();
                    payload.set(name, args[i]);
                }
            }
        }

        return payload;
    }

}
