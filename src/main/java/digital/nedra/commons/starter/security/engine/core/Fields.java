/*
 * Condition on an authority: boolean field names to read from the context object, and whether all
 * of them (AND) or any (OR) must be true. Getters and setters are package-private; the builder and
 * constructors are public.
 */
package digital.nedra.commons.starter.security.engine.core;

import com.google.common.collect.ImmutableList;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@Getter(AccessLevel.PACKAGE)
@Setter(AccessLevel.PACKAGE)
@Builder
@FieldDefaults(level = AccessLevel.PACKAGE)
@NoArgsConstructor
@AllArgsConstructor
public class Fields {

    ImmutableList<String> value;
    Type type;

    public enum Type {
        AND, OR
    }
}
