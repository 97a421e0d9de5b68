package com.zalsavan.payment;

import com.zalsavan.identity.AgentPrincipal;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Objects;

/**
 * A priced offer for a {@link Service}, valid until {@link #expiresAt()}.
 *
 * @param quoteId        unique id of this quote
 * @param payer          the agent that pays
 * @param payee          the agent that is paid
 * @param service        what is paid for
 * @param priceUSD       the price in USD
 * @param idempotencyKey key under which the payment settles at most once
 * @param issuedAt       when the quote was made
 * @param expiresAt      the first instant at which the quote is no longer valid
 */
public record Quote(
        String quoteId,
        AgentPrincipal payer,
        AgentPrincipal payee,
        Service service,
        BigDecimal priceUSD,
        String idempotencyKey,
        Instant issuedAt,
        Instant expiresAt
) {

    public Quote {
        Objects.requireNonNull(quoteId, "quoteId");
        Objects.requireNonNull(payer, "payer");
        Objects.requireNonNull(payee, "payee");
        Objects.requireNonNull(service, "service");
        Objects.requireNonNull(priceUSD, "priceUSD");
        Objects.requireNonNull(idempotencyKey, "idempotencyKey");
        Objects.requireNonNull(issuedAt, "issuedAt");
        Objects.requireNonNull(expiresAt, "expiresAt");
    }

    /** @return true once {@code now} has reached {@link #expiresAt()} */
    public boolean isExpired(Instant now) {
        return !now.isBefore(expiresAt);
    }
}
