/*
 * Immutable record pairing an authority name with a ContextBuilder class and parameter names;
 * toBuilder allows modified copies.
 */
package digital.nedra.commons.starter.security.engine.core;

import com.google.common.collect.ImmutableList;

import lombok.Builder;

@Builder(toBuilder = true)
public record AuthorityWithContextHandler(String name, Class<? extends ContextBuilder> contextBuilder, ImmutableList<String> parameters) {}
