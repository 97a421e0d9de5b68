package com.zalsavan.payment;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/** Outcome of {@link PaymentBroker#settle(Quote)}. */
public sealed interface Settlement {

    /**
     * The payment went through.
     *
     * @param receipt what the payee returned beside the transaction id, if anything
     */
    record Settled(String quoteId, String transactionId, Instant settledAt, Optional<String> receipt)
            implements Settlement {
        public Settled {
            Objects.requireNonNull(quoteId, "quoteId");
            Objects.requireNonNull(transactionId, "transactionId");
            Objects.requireNonNull(settledAt, "settledAt");
            receipt = Objects.requireNonNullElse(receipt, Optional.empty());
        }
    }

    /** The idempotency key had already settled; nothing was paid again. */
    record AlreadySettled(String quoteId, String transactionId, Instant resolvedAt)
            implements Settlement {
        public AlreadySettled {
            Objects.requireNonNull(quoteId, "quoteId");
            Objects.requireNonNull(transactionId, "transactionId");
            Objects.requireNonNull(resolvedAt, "resolvedAt");
        }
    }

    /** The payment was refused or failed. */
    record Rejected(String quoteId, String reason, Instant resolvedAt) implements Settlement {
        public Rejected {
            Objects.requireNonNull(quoteId, "quoteId");
            Objects.requireNonNull(reason, "reason");
            Objects.requireNonNull(resolvedAt, "resolvedAt");
        }
    }

    /** The quote had expired before it was settled. */
    record Expired(String quoteId, Instant resolvedAt) implements Settlement {
        public Expired {
            Objects.requireNonNull(quoteId, "quoteId");
            Objects.requireNonNull(resolvedAt, "resolvedAt");
        }
    }
}
