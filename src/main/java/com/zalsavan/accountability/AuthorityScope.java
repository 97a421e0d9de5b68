package com.zalsavan.accountability;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/**
 * What an agent is allowed to do, and until when.
 *
 * @param issuedAt        when the scope was granted
 * @param expiresAt       the first instant at which the scope no longer holds
 * @param spendCeilingUSD the most the agent may spend since {@code issuedAt}, if limited
 */
public record AuthorityScope(Instant issuedAt, Instant expiresAt, Optional<BigDecimal> spendCeilingUSD) {

    public AuthorityScope {
        Objects.requireNonNull(issuedAt, "issuedAt");
        Objects.requireNonNull(expiresAt, "expiresAt");
        spendCeilingUSD = Objects.requireNonNullElse(spendCeilingUSD, Optional.empty());
    }

    /** A scope issued now that expires after {@code validity} and has no spend ceiling. */
    public static AuthorityScope unrestricted(Duration validity) {
        Instant now = Instant.now();
        return new AuthorityScope(now, now.plus(validity), Optional.empty());
    }

    /** @return true once {@code now} has reached {@link #expiresAt()} */
    public boolean isExpired(Instant now) {
        return !now.isBefore(expiresAt);
    }
}
