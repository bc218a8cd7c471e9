/*
 * Spring configuration that component-scans its own package and below, binds
 * SecurityEngineProperties and asks to be ordered first among auto-configurations.
 */
package digital.nedra.commons.starter.security.engine;

import digital.nedra.commons.starter.security.engine.config.SecurityEngineProperties;

import jakarta.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;

@Configuration
@ComponentScan
@EnableConfigurationProperties(SecurityEngineProperties.class)
@AutoConfigureOrder(Ordered.HIGHEST_PRECEDENCE)
@Slf4j
public class SecurityEngineConfiguration {

    /**
     * Runs once after the bean is constructed; it only logs a startup line and changes no state.
     */
    @PostConstruct
    public void init() {
        log.info("Starter: security-engine-starter started");
    }
}
