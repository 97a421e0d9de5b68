package com.zalsavan.identity;

import java.util.Objects;

/**
 * An agent that acts, pays or is paid.
 *
 * @param id      stable id of the agent
 * @param version version of the agent
 */
public record AgentPrincipal(String id, String version) {

    public AgentPrincipal {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(version, "version");
    }
}
