/*
 * Settings bound from the starters.security-engine prefix, with Lombok-generated accessors and
 * defaults used when a key is absent.
 */
package digital.nedra.commons.starter.security.engine.config;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
@ConfigurationProperties("starters.security-engine")
public class SecurityEngineProperties {

    /**
     * The default regex matches com.app.rest.UserController, and also com.app.restapi.Foo, because
     * the dot after rest is optional.
     */
    String restControllerPackageFilter = "^.*[.]rest[.]?.*$";
    StartMode startMode = StartMode.RELAXED;

    public enum StartMode {
        RELAXED, STRICT
    }
}
