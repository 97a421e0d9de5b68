/*
 * Prices and pays for an HTTP resource that answers an unpaid request with HTTP 402 and a JSON
 * list of accepted payment requirements. quote() probes the resource once and returns a priced
 * Quote; settle() re-probes it, signs a transfer authorization with the configured wallet, and
 * repeats the request with an X-PAYMENT header. settle() lets one call per idempotency key do the
 * work through a shared map of futures. Under a spend ceiling it also serializes each payer's
 * settles behind a per-payer lock. Settle outcomes are passed to recordAndReturn, which appends a
 * liability record to the optional sink, and the ceiling check later sums those records.
 */
package com.zalsavan.payment.x402;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalsavan.accountability.Action;
import com.zalsavan.accountability.AgentLiabilityRecord;
import com.zalsavan.accountability.AuditQuery;
import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.accountability.LiabilityClass;
import com.zalsavan.accountability.LiabilitySink;
import com.zalsavan.enums.ActionType;
import com.zalsavan.identity.AgentPrincipal;
import com.zalsavan.payment.PaymentBroker;
import com.zalsavan.payment.Quote;
import com.zalsavan.payment.Service;
import com.zalsavan.payment.Settlement;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.web3j.crypto.Hash;

/**
 * x402 implementation of {@link PaymentBroker}. Speaks the x402 protocol
 * over plain HTTP and signs EIP-3009 USDC transfers via the configured
 * wallet.
 *
 * <h2>Protocol (x402 v1)</h2>
 *
 * <ol>
 *   <li><strong>quote()</strong>: probe the resource URL with no
 *       payment header. The resource returns HTTP 402 with a
 *       JSON body of accepted payment requirements; we pick the first
 *       whose {@code scheme}/{@code network} we can handle and convert
 *       the atomic amount to a USD {@link java.math.BigDecimal}.</li>
 *   <li><strong>settle()</strong>: re-probe to obtain a fresh
 *       PaymentRequirement, sign an {@code EIP-3009
 *       transferWithAuthorization} for the atomic amount, base64-encode
 *       a {@code PaymentPayload} into a {@code X-PAYMENT} header, and
 *       re-issue the request. On a 2xx response the transaction id is
 *       taken from the base64 {@code X-PAYMENT-RESPONSE} header, if
 *       present, and surfaced as
 *       {@link Settlement.Settled#transactionId()}.</li>
 * </ol>
 *
 * <h2>Idempotency</h2>
 *
 * <p>The {@code idempotencyKey} drives the EIP-3009 nonce: unless an
 * explicit nonce is supplied, the authorization is keyed on
 * {@code keccak256(idempotencyKey.getBytes(UTF_8))} so a re-play of the
 * same quote signs the same authorization. Within this broker, settling
 * a key that has already settled returns
 * {@link Settlement.AlreadySettled}.</p>
 *
 * <h2>Mandate enforcement</h2>
 *
 * <p>If the configured {@link com.zalsavan.accountability.AuthorityScope}
 * has a spend ceiling, the broker adds the new charge to the payer's
 * cumulative spend since the scope's {@code issuedAt}, as read from the
 * {@link com.zalsavan.accountability.LiabilitySink}. If the total would
 * exceed {@link com.zalsavan.accountability.AuthorityScope#spendCeilingUSD()}
 * the settlement is denied with {@link Settlement.Rejected}. Without a
 * sink the prior spend is taken to be the full ceiling. An expired scope
 * denies every settlement, with or without a ceiling.</p>
 *
 * <h2>Receipt</h2>
 *
 * <p>When a sink is wired, every settled, rejected, or expired attempt
 * appends one {@link com.zalsavan.accountability.AgentLiabilityRecord} of
 * action type {@code WEB_SERVICE} with name {@code x402.settle}.</p>
 */
public final class X402PaymentBroker implements PaymentBroker {

    private static final Logger LOG = LoggerFactory.getLogger(X402PaymentBroker.class);

    /** {@link Service#metadata()} key holding the resource URL to probe/pay. */
    public static final String METADATA_RESOURCE_URL = "x402.resource";

    /** {@link Service#metadata()} key for an HTTP method override (default {@code GET}). */
    public static final String METADATA_HTTP_METHOD = "x402.method";

    /**
     * {@link Service#metadata()} key for a 32-byte nonce hex (64 hex chars).
     * When present, this is used verbatim as the EIP-3009 nonce; otherwise
     * the nonce is derived from {@code keccak256(idempotencyKey)}.
     */
    public static final String METADATA_NONCE_HEX = "x402.nonce";

    /**
     * Divisor for atomicToUSD: 2_500_000 atomic units become 2.500000 USD.
     */
    private static final BigDecimal ATOMIC_UNITS_PER_USDC = BigDecimal.valueOf(1_000_000L);
    /**
     * Basis-point divisor for the slippage tolerance: 50 bps of an expected 2.00 USD gives 2.00 *
     * 50 / 10000 = 0.01 USD.
     */
    private static final BigDecimal BPS_DIVISOR = BigDecimal.valueOf(10_000L);

    private final X402Config config;
    private final ObjectMapper json;
    private final SecureRandom nonceSource;
    /**
     * Maps an idempotency key to a future that completes only when a settle for that key returns
     * Settled. Successful entries stay for the broker's lifetime, so later settles of the same key
     * return AlreadySettled; failed attempts remove their own entry.
     */
    private final ConcurrentHashMap<String, CompletableFuture<Settlement.Settled>> settledByKey =
            new ConcurrentHashMap<>();
    /**
     * One lock object per payer id, created on the first capped settle for that payer and never
     * removed.
     */
    private final ConcurrentHashMap<String, Object> payerLocks = new ConcurrentHashMap<>();

    private X402PaymentBroker(X402Config config, SecureRandom nonceSource) {
        this.config = Objects.requireNonNull(config, "config");
        // Each broker owns its own ObjectMapper, used both to read 402 bodies and to write the
        // X-PAYMENT header.
        this.json = new ObjectMapper();
        this.nonceSource = nonceSource;
    }

    public static X402PaymentBroker create(X402Config config) {
        // Uses a freshly seeded SecureRandom as the nonce source.
        return new X402PaymentBroker(config, new SecureRandom());
    }

    /** Creates a broker with the given {@link SecureRandom}. */
    public static X402PaymentBroker create(X402Config config, SecureRandom nonceSource) {
        // Checked here because the private constructor stores the value without checking it.
        Objects.requireNonNull(nonceSource, "nonceSource");
        return new X402PaymentBroker(config, nonceSource);
    }

    /**
     * Gets its result from one unpaid request to the resource: a non-402 status, an unreadable
     * body or no matching requirement each throw QuoteRejectedException rather than returning a
     * quote. The first requirement handled for the configured network sets the price, which must
     * lie within the caller's slippage tolerance. No payment is signed and nothing is recorded
     * here.
     */
    @Override
    public Quote quote(AgentPrincipal payer, AgentPrincipal payee, Service service) {
        Objects.requireNonNull(payer, "payer");
        Objects.requireNonNull(payee, "payee");
        Objects.requireNonNull(service, "service");

        String resourceUrl = service.metadata().get(METADATA_RESOURCE_URL);
        // Both a missing and a blank resource URL are rejected before any network call.
        if (resourceUrl == null || resourceUrl.isBlank()) {
            throw new QuoteRejectedException(
                    "service.metadata['" + METADATA_RESOURCE_URL + "'] is required for x402 quoting");
        }

        // Defaults to GET and is upper-cased, so "post" and "POST" send the same method; every
        // method is sent with no body.
        String method = service.metadata().getOrDefault(METADATA_HTTP_METHOD, "GET")
                .toUpperCase(Locale.ROOT);
        HttpRequest probe = HttpRequest.newBuilder()
                .uri(URI.create(resourceUrl))
                .method(method, HttpRequest.BodyPublishers.noBody())
                .header("Accept", "application/json")
                .build();

        HttpResponse<String> response;
        try {
            // I/O failures and interrupts both become QuoteRejectedException; the interrupt flag
            // is restored first so callers up the stack still see it.
            response = config.httpClient().send(probe, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new QuoteRejectedException("x402 probe failed: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new QuoteRejectedException("x402 probe interrupted", e);
        }

        // Any status but 402, including a plain 200, is a rejection: a quote needs the resource to
        // demand payment.
        if (response.statusCode() != 402) {
            throw new QuoteRejectedException(
                    "expected HTTP 402 from " + resourceUrl + ", got " + response.statusCode());
        }

        AcceptsBody body;
        try {
            body = json.readValue(response.body(), AcceptsBody.class);
        } catch (IOException e) {
            throw new QuoteRejectedException(
                    "malformed 402 body from " + resourceUrl, e);
        }
        // Covers both an absent and an empty accepts list.
        if (body.accepts == null || body.accepts.isEmpty()) {
            throw new QuoteRejectedException("402 response has empty 'accepts' list");
        }

        // The order of the server's accepts list decides: the first entry handled for the
        // configured network wins, and later entries are ignored.
        PaymentRequirement chosen = body.accepts.stream()
                .filter(pr -> pr.isHandled(config.network()))
                .findFirst()
                .orElseThrow(() -> new QuoteRejectedException(
                        "no PaymentRequirement matches scheme='" + PaymentRequirement.SCHEME_EXACT
                                + "' + network='" + config.network().canonicalId() + "' in 402 response"));

        // The price comes from the requirement's maximum amount in atomic units, at 6 decimal
        // places.
        BigDecimal priceUSD = atomicToUSD(chosen.maxAmountAsBigInteger());

        // Slippage check against caller's expected price (in USD).
        service.expectedPriceUSD().ifPresent(expected -> {
            // The tolerance is symmetric because delta is absolute. With expected 2.00 and 50 bps,
            // tolerance is 0.01000000: a price of 2.02 (delta 0.02) is rejected, and so is 1.98. A
            // price of 1.995 (delta 0.005) passes.
            BigDecimal tolerance = expected
                    .multiply(config.maxSlippageBps())
                    .divide(BPS_DIVISOR, 8, RoundingMode.HALF_UP);
            BigDecimal delta = priceUSD.subtract(expected).abs();
            if (delta.compareTo(tolerance) > 0) {
                throw new QuoteRejectedException(
                        "price " + priceUSD + " USD outside slippage tolerance ("
                                + tolerance + " USD) of expected " + expected + " USD");
            }
        });

        // The default is passed to getOrDefault, so the derived key is computed on every call even
        // when metadata supplies an explicit idempotencyKey.
        String idempotencyKey = service.metadata()
                .getOrDefault("idempotencyKey", deriveIdempotencyKey(service, resourceUrl));

        Instant issuedAt = Instant.now();
        Instant expiresAt = issuedAt.plus(config.quoteTtl());
        // Each quote gets a random id. Two quotes of the same service can still share an
        // idempotency key, and with it a settlement slot and an EIP-3009 nonce.
        String quoteId = "x402-" + UUID.randomUUID();

        return new Quote(
                quoteId, payer, payee, service, priceUSD,
                idempotencyKey, issuedAt, expiresAt);
    }

    /**
     * The expiry check runs before the per-key claim, so an expired quote returns Expired even
     * when its key has already settled. Otherwise the call either claims the key and settles, or
     * waits on the call holding the key and reuses its transaction id.
     */
    @Override
    public Settlement settle(Quote quote) {
        Objects.requireNonNull(quote, "quote");

        // This single instant serves both the expiry check and the base of the authorization's
        // validBefore.
        Instant now = Instant.now();
        if (quote.isExpired(now)) {
            return recordAndReturn(quote, new Settlement.Expired(quote.quoteId(), now));
        }

        String key = quote.idempotencyKey();
        // Loops again only when the attempt it waited on ended without a Settled outcome.
        while (true) {
            CompletableFuture<Settlement.Settled> promise = new CompletableFuture<>();
            // putIfAbsent claims the key atomically: a null result means this call owns the
            // attempt, and any other result is the owner's future.
            CompletableFuture<Settlement.Settled> inflight = settledByKey.putIfAbsent(key, promise);
            if (inflight == null) {
                // Stays false on any non-Settled outcome or thrown exception, so the finally block
                // frees the key in both cases.
                boolean recorded = false;
                try {
                    // Under a spend ceiling, one payer's settles run one at a time, so each mandate
                    // check sees the spend that the settle before it recorded.
                    boolean capped = config.authorityScope()
                            .flatMap(AuthorityScope::spendCeilingUSD).isPresent();
                    // Without a ceiling each call locks a fresh object, so settles of the same
                    // payer run in parallel and only calls sharing a key are serialized.
                    Object payerLock = capped
                            ? payerLocks.computeIfAbsent(quote.payer().id(), id -> new Object())
                            : new Object();
                    Settlement outcome;
                    synchronized (payerLock) {
                        outcome = doSettle(quote, now);
                    }
                    // Only a Settled outcome completes the future; Rejected or Expired leave
                    // waiters to claim the key themselves.
                    if (outcome instanceof Settlement.Settled s) {
                        promise.complete(s);
                        recorded = true;
                    }
                    // Concurrent waiters on a non-Settled outcome retry the settlement.
                    return outcome;
                } finally {
                    if (!recorded) {
                        // The two-argument remove deletes the entry only if it is still this
                        // attempt's future. completeExceptionally then wakes the waiters, whose
                        // join throws CompletionException, so they loop. An exception from
                        // doSettle, such as a bad nonce, still runs this cleanup before
                        // propagating.
                        settledByKey.remove(key, promise);
                        promise.completeExceptionally(
                                new IllegalStateException("x402 settlement did not complete for key "
                                        + key));
                    }
                }
            }
            try {
                // Blocks until the owning attempt finishes. This AlreadySettled result is returned
                // directly, not through recordAndReturn, so no liability record is appended for
                // it.
                Settlement.Settled prior = inflight.join();
                return new Settlement.AlreadySettled(
                        quote.quoteId(), prior.transactionId(), Instant.now());
            } catch (CompletionException | CancellationException e) {
                // Prior attempt failed - retry.
            }
        }
    }

    /**
     * Goes through mandate check, re-probe, price comparison, signing, the paid request and
     * transaction-id parsing, in that order. The mandate is checked before any network call, so a
     * denied settle sends no request. Every return goes through recordAndReturn.
     */
    private Settlement doSettle(Quote quote, Instant now) {
        // 1. Mandate enforcement.
        Settlement mandateBlock = enforceMandate(quote);
        if (mandateBlock != null) {
            return recordAndReturn(quote, mandateBlock);
        }

        // 2. Re-probe so we sign payment against the freshest payTo/asset.
        String resourceUrl = quote.service().metadata().get(METADATA_RESOURCE_URL);
        // Only a missing URL is caught here; unlike quote(), a blank value is not checked.
        if (resourceUrl == null) {
            return recordAndReturn(quote, new Settlement.Rejected(quote.quoteId(),
                    "service.metadata['" + METADATA_RESOURCE_URL + "'] missing at settle time",
                    Instant.now()));
        }

        PaymentRequirement requirement;
        try {
            // Failures of the re-probe come back as QuoteRejectedException and become a recorded
            // Rejected outcome, not an exception.
            requirement = resolveRequirement(quote, resourceUrl);
        } catch (QuoteRejectedException e) {
            return recordAndReturn(quote, new Settlement.Rejected(
                    quote.quoteId(), e.getMessage(), Instant.now()));
        }

        BigDecimal requiredUSD = atomicToUSD(requirement.maxAmountAsBigInteger());
        // Only a higher re-probed price is rejected. Quoted 2.00 and re-probed 2.01 is rejected;
        // re-probed 1.99 proceeds, and the signed value is the re-probed amount, not the quoted
        // one.
        if (requiredUSD.compareTo(quote.priceUSD()) > 0) {
            return recordAndReturn(quote, new Settlement.Rejected(
                    quote.quoteId(),
                    "re-probed price " + requiredUSD.toPlainString() + " USD exceeds quoted price "
                            + quote.priceUSD().toPlainString() + " USD",
                    Instant.now()));
        }

        // 3. Build + sign EIP-3009.
        byte[] nonce = nonceFor(quote);
        // With validAfter 0 the authorization is valid at once. If now is epoch second T and
        // maxTimeoutSeconds is 60, validBefore is T + 60.
        long validAfter = 0L;
        long validBefore = now.getEpochSecond() + requirement.maxTimeoutSeconds();
        // payTo and asset are lower-cased before signing and again when copied into the header.
        // The chain id comes from the configured network, while the token name and version come
        // from the re-probed requirement.
        TransferAuthorization auth = TransferAuthorization.builder()
                .from(config.wallet().address())
                .to(requirement.payTo().toLowerCase(Locale.ROOT))
                .value(requirement.maxAmountAsBigInteger())
                .validAfter(BigInteger.valueOf(validAfter))
                .validBefore(BigInteger.valueOf(validBefore))
                .nonce(nonce)
                .tokenName(requirement.tokenName())
                .tokenVersion(requirement.tokenVersion())
                .chainId(config.network().chainId())
                .verifyingContract(requirement.asset().toLowerCase(Locale.ROOT))
                .build();

        byte[] signature = config.wallet().signTypedData(auth.toTypedData());

        // 4. Encode X-PAYMENT header (base64 PaymentPayload v1).
        String paymentHeader = encodePaymentHeader(requirement, auth, signature);

        // 5. Re-issue the request with X-PAYMENT.
        String method = quote.service().metadata()
                .getOrDefault(METADATA_HTTP_METHOD, "GET").toUpperCase(Locale.ROOT);
        // Repeats the probe's method and URL, adding only the X-PAYMENT header.
        HttpRequest paid = HttpRequest.newBuilder()
                .uri(URI.create(resourceUrl))
                .method(method, HttpRequest.BodyPublishers.noBody())
                .header("Accept", "application/json")
                .header("X-PAYMENT", paymentHeader)
                .build();

        HttpResponse<String> response;
        try {
            response = config.httpClient().send(paid, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            return recordAndReturn(quote, new Settlement.Rejected(
                    quote.quoteId(), "settlement HTTP failed: " + e.getMessage(), Instant.now()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return recordAndReturn(quote, new Settlement.Rejected(
                    quote.quoteId(), "settlement interrupted", Instant.now()));
        }

        // A 402 after paying means the payment was refused, and the response body is kept in the
        // rejection reason.
        if (response.statusCode() == 402) {
            return recordAndReturn(quote, new Settlement.Rejected(
                    quote.quoteId(), "facilitator rejected payment: " + response.body(),
                    Instant.now()));
        }
        // Any other status outside 200–299 is also Rejected, though the signed authorization has
        // already been sent.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            return recordAndReturn(quote, new Settlement.Rejected(
                    quote.quoteId(),
                    "resource returned non-success status " + response.statusCode(),
                    Instant.now()));
        }

        // Any 2xx yields Settled; only the transaction id varies. It is the decoded header's
        // transaction field when present, otherwise "x402-no-tx-", "x402-malformed-response-" (bad
        // base64 throws IllegalArgumentException, bad JSON throws IOException) or "x402-nonce-",
        // each followed by the nonce in hex.
        Optional<String> txHeader = response.headers().firstValue("X-PAYMENT-RESPONSE");
        String txId;
        if (txHeader.isPresent()) {
            try {
                byte[] decoded = Base64.getDecoder().decode(txHeader.get());
                SettlementResponse sr = json.readValue(decoded, SettlementResponse.class);
                txId = sr.transaction != null ? sr.transaction
                        : ("x402-no-tx-" + HexFormat.of().formatHex(nonce));
            } catch (IllegalArgumentException | IOException e) {
                LOG.warn("malformed X-PAYMENT-RESPONSE header: {}", e.getMessage());
                txId = "x402-malformed-response-" + HexFormat.of().formatHex(nonce);
            }
        } else {
            txId = "x402-nonce-" + HexFormat.of().formatHex(nonce);
        }

        return recordAndReturn(quote, new Settlement.Settled(
                quote.quoteId(), txId, Instant.now(), Optional.empty()));
    }

    /**
     * Returns null to allow the settle, or a Rejected outcome to deny it. Checks run in order: no
     * scope allows, an expired scope denies, no ceiling allows, and otherwise prior spend plus the
     * quoted price must not exceed the ceiling. Equality is allowed: with ceiling 10.00 and prior
     * 9.50, a 0.50 price passes and 0.51 (projected 10.01) is denied.
     */
    private Settlement enforceMandate(Quote quote) {
        if (config.authorityScope().isEmpty()) {
            return null;
        }
        AuthorityScope scope = config.authorityScope().get();
        Instant now = Instant.now();
        if (scope.isExpired(now)) {
            return new Settlement.Rejected(quote.quoteId(),
                    "AuthorityScope expired at " + scope.expiresAt(), now);
        }
        if (scope.spendCeilingUSD().isEmpty()) {
            return null;
        }
        BigDecimal ceiling = scope.spendCeilingUSD().get();

        BigDecimal prior;
        if (config.liabilitySink().isEmpty()) {
            // No accountability layer wired; prior spend cannot be verified, so treat the ceiling as reached.
            prior = ceiling;
        } else {
            prior = cumulativeSpendUSD(quote.payer().id(), scope, config.liabilitySink().get());
        }
        BigDecimal projected = prior.add(quote.priceUSD());
        if (projected.compareTo(ceiling) > 0) {
            return new Settlement.Rejected(quote.quoteId(),
                    "mandate ceiling exceeded: " + projected.toPlainString()
                            + " USD projected > " + ceiling.toPlainString() + " USD ceiling",
                    now);
        }
        return null;
    }

    /**
     * Sums the priceUSD parameter of this payer's records from the scope's issuedAt onward. Only
     * records with a present outcome that does not start with "ERROR" and an action named
     * "x402.settle" are counted. A priceUSD that is not a decimal number throws
     * NumberFormatException out of settle. The try-with-resources closes the sink's stream.
     */
    private BigDecimal cumulativeSpendUSD(String payerId, AuthorityScope scope, LiabilitySink sink) {
        AuditQuery q = AuditQuery.builder()
                .agentId(payerId)
                .from(scope.issuedAt())
                .build();
        try (Stream<AgentLiabilityRecord> records = sink.query(q)) {
            return records
                    .filter(rec -> rec.outcome().isPresent()
                            && !rec.outcome().get().startsWith("ERROR"))
                    .filter(rec -> "x402.settle".equals(rec.action().name()))
                    .map(rec -> rec.action().parameters().get("priceUSD"))
                    .filter(Objects::nonNull)
                    .map(Object::toString)
                    .map(BigDecimal::new)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
        }
    }

    /**
     * A failing sink write is only logged, and the outcome is returned unchanged. A settlement
     * whose record failed therefore still reports Settled but adds nothing to later ceiling sums.
     */
    private Settlement recordAndReturn(Quote quote, Settlement outcome) {
        if (config.liabilitySink().isEmpty()) {
            return outcome;
        }
        try {
            AgentLiabilityRecord rec = buildLiabilityRecord(quote, outcome);
            config.liabilitySink().get().record(rec);
        } catch (RuntimeException e) {
            LOG.warn("liability sink failed for quote {}: {}",
                    quote.quoteId(), e.getMessage(), e);
        }
        return outcome;
    }

    private AgentLiabilityRecord buildLiabilityRecord(Quote quote, Settlement outcome) {
        AgentPrincipal payer = quote.payer();
        // Without a configured scope the record carries an unrestricted one-day scope.
        AuthorityScope scope = config.authorityScope()
                .orElseGet(() -> AuthorityScope.unrestricted(Duration.ofDays(1)));
        LiabilityClass liability = classify(outcome);

        // Every value is a string, so priceUSD round-trips through toPlainString into the
        // BigDecimal parse in cumulativeSpendUSD. Map.of rejects nulls, so a null field throws
        // NullPointerException, which recordAndReturn catches and logs.
        Map<String, Object> params = Map.of(
                "quoteId", quote.quoteId(),
                "priceUSD", quote.priceUSD().toPlainString(),
                "idempotencyKey", quote.idempotencyKey(),
                "network", config.network().canonicalId(),
                "payeeId", quote.payee().id(),
                "serviceName", quote.service().name(),
                "outcomeType", outcomeType(outcome));
        Action action = new Action(
                ActionType.WEB_SERVICE,
                "x402.settle",
                Optional.of(config.facilitator().toString()),
                params,
                "x402 settlement: " + quote.priceUSD().toPlainString()
                        + " USD to " + quote.payee().id());

        AgentLiabilityRecord base = new AgentLiabilityRecord(
                payer.id(),
                payer.version(),
                quote.issuedAt(),
                action,
                scope,
                liability,
                quote.quoteId(),
                Optional.empty(),
                Optional.empty());

        // Success records keep the transaction id, and AlreadySettled ids are prefixed "already:".
        // Rejections and expiries become failures carrying the reason or expiry time.
        return switch (outcome) {
            case Settlement.Settled s -> base.withSuccess(s.transactionId());
            case Settlement.AlreadySettled a -> base.withSuccess("already:" + a.transactionId());
            case Settlement.Rejected r -> base.withFailure(new RuntimeException(r.reason()));
            case Settlement.Expired e -> base.withFailure(
                    new RuntimeException("quote expired at " + e.resolvedAt()));
        };
    }

    /**
     * Rates a rejection highest, a new settlement medium, and a replay or expiry low. Having no
     * default branch, this switch covers the four Settlement variants, so an added variant fails
     * to compile here and in the two switches beside it.
     */
    private static LiabilityClass classify(Settlement outcome) {
        return switch (outcome) {
            case Settlement.Settled s -> LiabilityClass.MEDIUM;
            case Settlement.AlreadySettled a -> LiabilityClass.LOW;
            case Settlement.Rejected r -> LiabilityClass.HIGH;
            case Settlement.Expired e -> LiabilityClass.LOW;
        };
    }

    /**
     * Stored under outcomeType in each record's parameters.
     */
    private static String outcomeType(Settlement outcome) {
        return switch (outcome) {
            case Settlement.Settled s -> "settled";
            case Settlement.AlreadySettled a -> "already_settled";
            case Settlement.Rejected r -> "rejected";
            case Settlement.Expired e -> "expired";
        };
    }

    /**
     * Repeats quote()'s probe with the same method and URL. A null accepts list is treated as
     * empty, so it ends in "no compatible PaymentRequirement" rather than a null error. No
     * slippage check is applied here; doSettle compares the price against the quote instead.
     */
    private PaymentRequirement resolveRequirement(Quote quote, String resourceUrl) {
        HttpRequest probe = HttpRequest.newBuilder()
                .uri(URI.create(resourceUrl))
                .method(quote.service().metadata()
                        .getOrDefault(METADATA_HTTP_METHOD, "GET").toUpperCase(Locale.ROOT),
                        HttpRequest.BodyPublishers.noBody())
                .header("Accept", "application/json")
                .build();
        HttpResponse<String> response;
        try {
            response = config.httpClient().send(probe, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new QuoteRejectedException("re-probe failed: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new QuoteRejectedException("re-probe interrupted", e);
        }
        if (response.statusCode() != 402) {
            throw new QuoteRejectedException("expected HTTP 402 on re-probe, got "
                    + response.statusCode());
        }
        AcceptsBody body;
        try {
            body = json.readValue(response.body(), AcceptsBody.class);
        } catch (IOException e) {
            throw new QuoteRejectedException("malformed 402 body on re-probe", e);
        }
        return Optional.ofNullable(body.accepts).orElse(List.of()).stream()
                .filter(pr -> pr.isHandled(config.network()))
                .findFirst()
                .orElseThrow(() -> new QuoteRejectedException(
                        "no compatible PaymentRequirement on re-probe"));
    }

    /**
     * An explicit hex nonce, with an optional lower-case "0x" prefix, is used as given; otherwise
     * the nonce is derived from the idempotency key. Bad hex makes parseHex throw
     * IllegalArgumentException, and a wrong length throws IllegalStateException. Both escape
     * settle as exceptions, not as Rejected outcomes.
     */
    private byte[] nonceFor(Quote quote) {
        String hex = quote.service().metadata().get(METADATA_NONCE_HEX);
        if (hex != null && !hex.isBlank()) {
            String stripped = hex.startsWith("0x") ? hex.substring(2) : hex;
            byte[] raw = HexFormat.of().parseHex(stripped);
            if (raw.length != 32) {
                throw new IllegalStateException("service.metadata['" + METADATA_NONCE_HEX
                        + "'] must be 32 bytes (64 hex chars)");
            }
            return raw;
        }
        return deriveNonce(quote.idempotencyKey());
    }

    static byte[] deriveNonce(String idempotencyKey) {
        // web3j's Hash.sha3 is Keccak-256, giving 32 bytes: the same key always yields the same
        // nonce and thus the same authorization.
        return Hash.sha3(idempotencyKey.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Joins URL, name, quantity and every metadata entry except the nonce key, sorted by key, then
     * hashes the text to 64 hex chars. With URL U, name n, quantity 1 and only the resource entry,
     * the input is "U|n|1|x402.resource=U". A changed method or other entry changes the key, while
     * a changed explicit nonce does not.
     */
    private String deriveIdempotencyKey(Service service, String resourceUrl) {
        StringBuilder sb = new StringBuilder(resourceUrl)
                .append('|').append(service.name())
                .append('|').append(service.quantity().toPlainString());
        service.metadata().keySet().stream().sorted()
                .filter(k -> !METADATA_NONCE_HEX.equals(k))
                .forEach(k -> sb.append('|').append(k).append('=').append(service.metadata().get(k)));
        return HexFormat.of().formatHex(Hash.sha3(
                sb.toString().getBytes(StandardCharsets.UTF_8)));
    }

    static BigDecimal atomicToUSD(BigInteger atomic) {
        // Dividing an integer by 10^6 at scale 6 is always exact, so HALF_UP never rounds: 1
        // atomic unit is 0.000001 USD.
        return new BigDecimal(atomic).divide(ATOMIC_UNITS_PER_USDC, 6, RoundingMode.HALF_UP);
    }

    /**
     * Builds an x402Version 1 JSON object holding scheme, network, a 0x-hex signature and the
     * authorization. Amounts and times are decimal strings and the nonce is 0x-hex. The bytes are
     * encoded with standard base64, not the URL-safe variant. Map.of has no fixed iteration order,
     * so key order in the JSON may vary between runs.
     */
    private String encodePaymentHeader(
            PaymentRequirement requirement, TransferAuthorization auth, byte[] signature) {
        try {
            Map<String, Object> authJson = Map.of(
                    "from", auth.from(),
                    "to", auth.to(),
                    "value", auth.value().toString(),
                    "validAfter", auth.validAfter().toString(),
                    "validBefore", auth.validBefore().toString(),
                    "nonce", "0x" + HexFormat.of().formatHex(auth.nonce()));
            Map<String, Object> payload = Map.of(
                    "signature", "0x" + HexFormat.of().formatHex(signature),
                    "authorization", authJson);
            Map<String, Object> root = Map.of(
                    "x402Version", 1,
                    "scheme", requirement.scheme(),
                    "network", requirement.network(),
                    "payload", payload);
            byte[] bytes = json.writeValueAsBytes(root);
            return Base64.getEncoder().encodeToString(bytes);
        } catch (IOException e) {
            throw new IllegalStateException("failed to encode X-PAYMENT header", e);
        }
    }

    /** Inner types used to deserialize the 402 body and X-PAYMENT-RESPONSE. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static final class AcceptsBody {
        public int x402Version;
        /**
         * Stays null when the body has no accepts field; quote() and resolveRequirement both
         * handle that case.
         */
        public List<PaymentRequirement> accepts;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    static final class SettlementResponse {
        /**
         * Null when the decoded header lacks the field, which gives the "x402-no-tx-" fallback id.
         */
        public String transaction;
        public String network;
        public boolean success;
    }
}
