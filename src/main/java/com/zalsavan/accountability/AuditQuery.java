package com.zalsavan.accountability;

import java.time.Instant;
import java.util.Objects;

/**
 * Selects the liability records of one agent at or after an instant.
 *
 * @param agentId the agent whose records are wanted
 * @param from    the earliest record timestamp wanted, inclusive
 */
public record AuditQuery(String agentId, Instant from) {

    public AuditQuery {
        Objects.requireNonNull(agentId, "agentId");
        Objects.requireNonNull(from, "from");
    }

    /** Fluent builder. */
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String agentId;
        private Instant from;

        private Builder() {}

        public Builder agentId(String agentId) {
            this.agentId = agentId;
            return this;
        }

        public Builder from(Instant from) {
            this.from = from;
            return this;
        }

        public AuditQuery build() {
            return new AuditQuery(agentId, from);
        }
    }
}
