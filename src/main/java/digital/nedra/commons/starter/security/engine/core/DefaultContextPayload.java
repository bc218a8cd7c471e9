/*
 * HashMap-backed payload that AuthorityHandlerAspect fills with AuthParam names as keys and the
 * raw arguments, nulls included, as values.
 */
package digital.nedra.commons.starter.security.engine.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.Getter;

public class DefaultContextPayload implements AuthorityContextPayload {

    @Getter
    private final Map<String, Object> params = new HashMap<>();

    @Override
    public void set(String key, Object value) {
        this.params.put(key, value);
    }

    @Override
    public Object getByName(String name) {
        return this.params.get(name);
    }

    /**
     * Returns the first value that is an instance of type. With several matches, HashMap iteration
     * order decides, not insertion order; null values never match.
     */
    @Override
    public <T> Optional<T> getByType(Class<T> type) {
        return this.params.values().stream()
                .filter(type::isInstance)
                .map(type::cast)
                .findFirst();
    }

}
