/*
 * Decides whether the current user holds an authority. It takes the user's roles from the
 * RoleResolver and picks the role handlers whose role matches one of them and whose authorities
 * include the requested name, both compared ignoring case. It then builds a context through the
 * matching ContextBuilder bean, or a default one, and grants access if any picked handler accepts
 * it. At startup init reports roles that lack authorities other roles use.
 * initAuthorityHandlerList separately scans beans for context-aware @AuthorityCheck methods, and
 * calculateUserAuthoritiesForContextParameters needs that scan to have run first.
 */
package digital.nedra.commons.starter.security.engine.core;

import com.google.common.collect.ImmutableList;

import digital.nedra.commons.starter.security.engine.config.SecurityEngineProperties;
import digital.nedra.commons.starter.security.engine.core.dto.AuthorityDto;
import digital.nedra.commons.starter.security.engine.core.dto.RoleAuthoritiesDto;
import digital.nedra.commons.starter.security.engine.utils.SecurityUtils;

import jakarta.annotation.PostConstruct;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@Component
@RequiredArgsConstructor
public class SecurityEngine {

  private final List<ContextBuilder<? extends AuthorityContext>> builders;
  private final List<RoleHandler> handlers;
  private final RoleResolver roleResolver;
  private final SecurityEngineProperties securityEngineProperties;

  /**
   * Set only by initAuthorityHandlerList and null until then;
   * calculateUserAuthoritiesForContextParameters fails on requireNonNull if called earlier.
   */
  private ImmutableList<AuthorityWithContextHandler> authorityWithContextHandlers;

  /**
   * In STRICT start mode a role with missing authorities aborts bean creation, so the application
   * does not start.
   */
  @PostConstruct
  public void init() {
    checkIfAuthorityAssignedToAllUsersRoles();
  }

  /**
   * Makes the same decision as hasPermission, but refuses by throwing AuthorityException whose
   * message carries the authority, the roles and the description.
   */
  public void checkPermission(
      String authority, String description,
      Class<? extends ContextBuilder<AuthorityContext>> builder, AuthorityContextPayload payload) {

    var userRoles = roleResolver.getRoles();
    var authHandlers = getPermissionHandlers(authority, userRoles);
    // An empty list means no role of the user grants the authority, so the context builder is
    // never invoked.
    if (CollectionUtils.isEmpty(authHandlers)) {
      throwAuthorityException(authority, description, userRoles);
    } else {
      var context = createContext(builder, payload, userRoles);
      if (!isAllowed(authority, authHandlers, context)) {
        throwAuthorityException(authority, description, userRoles);
      }
    }
  }

  /**
   * Returns false either when no handler of the user's roles lists the authority or when none of
   * them accepts the built context; e.g. role "admin" and a handler for "ADMIN" listing "read"
   * match authority "READ", since both comparisons ignore case.
   */
  public boolean hasPermission(
      String authority,
      Class<? extends ContextBuilder<AuthorityContext>> builder,
      AuthorityContextPayload payload
  ) {

    var userRoles = roleResolver.getRoles();
    var authHandlers = getPermissionHandlers(authority, userRoles);
    if (CollectionUtils.isEmpty(authHandlers)) {
      return false;
    }

    var context = createContext(builder, payload, userRoles);
    return isAllowed(authority, authHandlers, context);
  }

  public boolean isCalledFromRestController() {
    String packageRegExFilter = securityEngineProperties.getRestControllerPackageFilter();

    // asMatchPredicate needs the whole class name to match the regex, not just a part of it.
    Pattern packagePattern = Pattern.compile(packageRegExFilter);
    // Scans the current thread's stack and returns true if any frame's class, among those passing
    // the package filter, carries @RestController or @Controller directly.
    return Stream.of(Thread.currentThread().getStackTrace())
        .map(StackTraceElement::getClassName)
        .filter(packagePattern.asMatchPredicate())
        .map(className -> {
          try {
            return Class.forName(className);
          } catch (ClassNotFoundException ex) {
            // A class that cannot be loaded by name is dropped instead of failing the check.
            return null;
          }
        })
        .filter(Objects::nonNull)
        .anyMatch(clazz -> Objects.nonNull(clazz.getAnnotation(RestController.class)) ||
                           Objects.nonNull(clazz.getAnnotation(Controller.class)));
  }

  public Set<String> getAllRoles() {
    return SecurityUtils.getAllRoles(handlers);
  }

  public List<String> getAllPermissions() {
    return SecurityUtils.getAllAuthorities(handlers)
        .stream().sorted().collect(Collectors.toList());
  }

  /**
   * Sorted authorities of the current user's roles; calculateUserAuthoritiesForContextParameters
   * removes entries from this returned list.
   */
  public List<String> getRolePermissions() {
    return SecurityUtils.getRoleAuthorities(roleResolver.getRoles(), handlers)
        .stream().sorted().collect(Collectors.toList());
  }

  /**
   * Builds one entry per handler, in handler order, giving each authority's name, availability and
   * context fields and type (null when the authority has no context).
   */
  public List<RoleAuthoritiesDto> getAllRoleAuthorities() {
    return handlers.stream()
        .map(handler -> {
          var authoritiesList = handler.getAuthorities().stream()
              .map(this::newRoleAuthorityDto)
              .collect(Collectors.toList());
          return RoleAuthoritiesDto.builder()
              .role(handler.getRole())
              .authorities(ImmutableList.copyOf(authoritiesList))
              .build();
        })
        .collect(Collectors.toList());
  }

  /**
   * Builds one entry per distinct authority name, with the roles gathered by newAuthorityDto.
   */
  public List<AuthorityDto> getAllAuthoritiesAndRoles() {
    return SecurityUtils.getAllAuthorities(handlers).stream()
        .distinct()
        .map(this::newAuthorityDto)
        .collect(Collectors.toList());
  }

  /*
    Метод, инициализирующий список обработчиков прав пользователей при старте приложения.
  */
  public void initAuthorityHandlerList(ApplicationContext applicationContext) throws BeansException {
    var authorityHandlerList = Stream.of(applicationContext.getBeanDefinitionNames())
        .filter(Predicate.not(beanName -> "securityEngineInitializer".equals(beanName)))
        .map(applicationContext::getBean)
        .map(this::findMethodsWithAuthorityCheckAnnotation)
        .flatMap(List::stream)
        .map(this::createAuthorityHandlerItem)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());

    // Stored as an immutable copy.
    this.authorityWithContextHandlers = ImmutableList.copyOf(authorityHandlerList);
  }

  /**
   * Starts from the user's role authorities and removes those bound to a context-aware method
   * whose builder and handlers reject the given parameters; e.g. available [a, b] where b's check
   * denies gives [a]. If several methods share a name, one denial removes it. Null parameters give
   * an empty payload.
   */
  public List<String> calculateUserAuthoritiesForContextParameters(@Nullable Map<String, Object> parameters) {
    Objects.requireNonNull(authorityWithContextHandlers);

    var availableAuthorities = getRolePermissions();
    var authoritiesWithHandlers = authorityWithContextHandlers.stream()
        .filter(authority -> availableAuthorities.contains(authority.name()))
        .collect(Collectors.toList());

    List<String> forbiddenAuthorities = authoritiesWithHandlers.stream()
        .filter(authority -> !isCurrentUserHasPermissionForAuthority(parameters, authority))
        .map(AuthorityWithContextHandler::name)
        .distinct()
        .collect(Collectors.toList());

    availableAuthorities.removeAll(forbiddenAuthorities);
    return availableAuthorities;
  }

  /**
   * If builder is the bare ContextBuilder interface, or no registered builder bean is an instance
   * of it, a default context built from the roles is used; otherwise the first matching bean in
   * list order builds it.
   */
  private AuthorityContext createContext(
      Class<? extends ContextBuilder<AuthorityContext>> builder,
      AuthorityContextPayload payload,
      List<String> userRoles) {

    if (isBuilderNotSet(builder)) {
      return SecurityUtils.createDefaultContext(userRoles);
    }

    return builders.stream()
        .filter(builder::isInstance)
        .map(builder::cast)
        .map(authBuilder -> authBuilder.build(userRoles, payload))
        .findFirst()
        .orElseGet(() -> SecurityUtils.createDefaultContext(userRoles));
  }

  private boolean isBuilderNotSet(Class<? extends ContextBuilder<AuthorityContext>> builder) {
    return ContextBuilder.class.equals(builder);
  }

  private List<RoleHandler> getPermissionHandlers(String authority, List<String> userRoles) {
    return handlers.stream()
        .filter(handler -> hasRole(userRoles, handler)
                           && includeAuthority(authority, handler))
        .collect(Collectors.toList());
  }

  private boolean isAllowed(String authority, List<RoleHandler> authHandlers, AuthorityContext context) {
    // A single accepting handler is enough, and the remaining handlers are not called after the
    // first true.
    return authHandlers.stream().anyMatch(handler -> handler.handle(authority, context));
  }

  private void throwAuthorityException(String authority, String description, List<String> userRoles) {
    var message = String.format(
        "Нет authority [%s] у роли [%s] для доступа к api %s.",
        authority, userRoles, description
    );
    throw new AuthorityException(message);
  }

  private boolean hasRole(List<String> roles, RoleHandler handler) {
    // A handler with a null role never matches any user.
    return Optional.ofNullable(handler.getRole())
        .map(r -> roles.stream().anyMatch(r::equalsIgnoreCase))
        .orElse(false);
  }

  private boolean includeAuthority(String authority, RoleHandler handler) {
    return handler.getAuthorities().stream()
        .map(Authority::getName)
        .anyMatch(authority::equalsIgnoreCase);
  }

  private void checkIfAuthorityAssignedToAllUsersRoles() {
    var authoritiesByRole = SecurityUtils.getRoleAuthorityMap(handlers);
    var allUsedAuthorities = SecurityUtils.getAllUsedAuthorities(handlers);
    final var startMode = securityEngineProperties.getStartMode();

    // Reports only roles whose authority set is smaller than the set of all used authorities; the
    // missing names are the set difference.
    authoritiesByRole.entrySet().stream()
        .filter(e -> e.getValue().size() < allUsedAuthorities.size())
        .forEach(e -> {
          String name = e.getKey();
          Set<String> roleAuths = e.getValue();
          Set<String> missingAuthorities = new HashSet<>(allUsedAuthorities);
          missingAuthorities.removeAll(roleAuths);
          String authRep = String.join(",", missingAuthorities);
          String message = String.format("Для роли [%s] не установлены права на [%s].", name, authRep);
          // STRICT throws at the first deficient role; RELAXED logs a warning for each one; any
          // other mode logs that it is unsupported, once per deficient role.
          switch (startMode) {
            case STRICT -> throw new AuthorityException(String.format("Can't start security engine. %s", message));
            case RELAXED -> log.warn(message);
            default -> log.warn("Security engine start mode=[{}] is not supported", startMode);
          }
        });
  }

  private RoleAuthoritiesDto.RoleAuthorityDto newRoleAuthorityDto(Authority auth) {
    // A null context leaves both fields and type null in the DTO.
    Optional<Fields> fields = Optional.ofNullable(auth.getContext());

    return RoleAuthoritiesDto.RoleAuthorityDto.builder()
        .name(auth.getName())
        .fields(fields.map(Fields::getValue).orElse(null))
        .available(auth.isAvailable())
        .type(fields.map(Fields::getType).orElse(null))
        .build();
  }

  private AuthorityDto newAuthorityDto(String authority) {
    // For each handler, the first authority whose name equals this one ignoring case yields a
    // RoleDto; handlers without it are dropped, giving at most one entry per handler.
    final var listOfRoles =
        handlers.stream().map(handler -> handler.getAuthorities().stream()
                .filter(auth -> authority.equalsIgnoreCase(auth.getName()))
                .findFirst()
                .map(auth -> newRoleDto(handler, auth))
                .orElse(null))
            .filter(Objects::nonNull)
            .collect(Collectors.toList());

    return AuthorityDto.builder()
        .name(authority)
        .roles(ImmutableList.copyOf(listOfRoles))
        .build();
  }

  private AuthorityDto.RoleDto newRoleDto(RoleHandler handler, Authority authority) {
    Optional<Fields> fields = Optional.ofNullable(authority.getContext());

    return AuthorityDto.RoleDto.builder()
        .name(handler.getRole())
        .available(authority.isAvailable())
        .fields(fields.map(Fields::getValue).orElse(null))
        .type(fields.map(Fields::getType).orElse(null))
        .build();
  }

  private boolean isCurrentUserHasPermissionForAuthority(
      Map<String, Object> parameters,
      AuthorityWithContextHandler authority
  ) {
    // A fresh payload for each check, filled from the parameter map entry by entry.
    var defaultContextPayload = new DefaultContextPayload();

    if (Objects.nonNull(parameters)) {
      parameters.entrySet()
          .forEach(entry -> defaultContextPayload.set(entry.getKey(), entry.getValue()));
    }

    // The unchecked cast lets the builder class read from the annotation go through the public
    // hasPermission path.
    @SuppressWarnings("unchecked") var clazz = (Class<? extends ContextBuilder<AuthorityContext>>) authority.contextBuilder();
    return hasPermission(authority.name(), clazz, defaultContextPayload);
  }

  /**
   * Reads the declared methods of the superclass of the bean's runtime class, not of the class
   * itself; a class with no superclass yields nothing. Methods whose handler is the bare
   * ContextBuilder interface are skipped, since they need no context.
   */
  private List<Method> findMethodsWithAuthorityCheckAnnotation(Object bean) {
    Class<?> clazz = bean.getClass();
    Class<?> superClazz = clazz.getSuperclass();
    if (superClazz == null) {
      return Collections.emptyList();
    }

    return Stream.of(superClazz.getDeclaredMethods())
        .filter(method -> {
          AuthorityCheck authorityCheck = method.getAnnotation(AuthorityCheck.class);
          return authorityCheck != null && !ContextBuilder.class.equals(authorityCheck.handler());
        })
        .collect(Collectors.toList());
  }

  private AuthorityWithContextHandler createAuthorityHandlerItem(Method method) {
    AuthorityCheck annotation = method.getAnnotation(AuthorityCheck.class);

    // Collects @AuthParam values from all parameters, in declaration order.
    List<String> authParamAnnotations = Stream.of(method.getParameterAnnotations())
        .flatMap(Stream::of)
        .filter(parameterAnnotation -> AuthParam.class.equals(parameterAnnotation.annotationType()))
        .map(AuthParam.class::cast)
        .map(AuthParam::value)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());

    return AuthorityWithContextHandler.builder()
        .contextBuilder(annotation.handler())
        .name(annotation.value())
        .parameters(ImmutableList.copyOf(authParamAnnotations))
        .build();
  }
}
