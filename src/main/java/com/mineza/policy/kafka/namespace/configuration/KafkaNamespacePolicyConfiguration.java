/*
 * Holds the policy's two settings, a namespace and a separator, each validated as non-blank; the
 * separator starts as a single dot.
 */
package com.mineza.policy.kafka.namespace.configuration;

import io.gravitee.policy.api.PolicyConfiguration;

import jakarta.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class KafkaNamespacePolicyConfiguration implements PolicyConfiguration {

    @NotBlank
    private String namespace;

    @NotBlank
    private String separator = ".";

}
