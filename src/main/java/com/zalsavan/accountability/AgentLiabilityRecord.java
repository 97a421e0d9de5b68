package com.zalsavan.accountability;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/**
 * One action an agent took, under which scope, and how it ended.
 *
 * @param agentId        the acting agent
 * @param agentVersion   the acting agent's version
 * @param timestamp      when the action was taken
 * @param action         what was done
 * @param scope          the authority it was done under
 * @param liabilityClass how much liability it carries
 * @param correlationId  id tying the record to its request, such as a quote id
 * @param outcome        the result; starts with {@code "ERROR"} for a failure
 * @param errorType      class name of the failure, if it failed
 */
public record AgentLiabilityRecord(
        String agentId,
        String agentVersion,
        Instant timestamp,
        Action action,
        AuthorityScope scope,
        LiabilityClass liabilityClass,
        String correlationId,
        Optional<String> outcome,
        Optional<String> errorType
) {

    public AgentLiabilityRecord {
        Objects.requireNonNull(agentId, "agentId");
        Objects.requireNonNull(agentVersion, "agentVersion");
        Objects.requireNonNull(timestamp, "timestamp");
        Objects.requireNonNull(action, "action");
        Objects.requireNonNull(scope, "scope");
        Objects.requireNonNull(liabilityClass, "liabilityClass");
        Objects.requireNonNull(correlationId, "correlationId");
        outcome = Objects.requireNonNullElse(outcome, Optional.empty());
        errorType = Objects.requireNonNullElse(errorType, Optional.empty());
    }

    /** @return a copy whose outcome is {@code result} */
    public AgentLiabilityRecord withSuccess(String result) {
        return new AgentLiabilityRecord(agentId, agentVersion, timestamp, action, scope,
                liabilityClass, correlationId, Optional.of(result), Optional.empty());
    }

    /** @return a copy whose outcome is {@code "ERROR: "} and the failure's message */
    public AgentLiabilityRecord withFailure(Throwable failure) {
        return new AgentLiabilityRecord(agentId, agentVersion, timestamp, action, scope,
                liabilityClass, correlationId, Optional.of("ERROR: " + failure.getMessage()),
                Optional.of(failure.getClass().getName()));
    }
}
