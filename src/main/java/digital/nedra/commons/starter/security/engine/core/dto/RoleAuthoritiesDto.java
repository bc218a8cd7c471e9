package digital.nedra.commons.starter.security.engine.core.dto;

import com.google.common.collect.ImmutableList;

import digital.nedra.commons.starter.security.engine.core.Fields;

import lombok.Builder;

/**
 * A role with each of its authorities, as returned by the roles/config endpoint.
 */
@Builder
public record RoleAuthoritiesDto(String role, ImmutableList<RoleAuthorityDto> authorities) {

    @Builder
    public record RoleAuthorityDto(String name, ImmutableList<String> fields, boolean available, Fields.Type type) {}
}
