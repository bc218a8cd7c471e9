package digital.nedra.commons.starter.security.engine.core.dto;

import com.google.common.collect.ImmutableList;

import digital.nedra.commons.starter.security.engine.core.Fields;

import lombok.Builder;

/**
 * An authority with each role that names it, as returned by the authorities/config endpoint.
 */
@Builder
public record AuthorityDto(String name, ImmutableList<RoleDto> roles) {

    @Builder
    public record RoleDto(String name, boolean available, ImmutableList<String> fields, Fields.Type type) {}
}
