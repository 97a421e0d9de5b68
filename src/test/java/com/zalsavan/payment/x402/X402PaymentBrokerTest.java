/*
 * Runs X402PaymentBroker against a local x402 resource server from the stubs package and against
 * tiny scripted HTTP servers. It checks quoting, each settlement outcome, the spend ceiling of an
 * AuthorityScope and the liability record written for each settle. The ceiling is checked against
 * what the LiabilitySink holds, so a broker with a ceiling but no sink refuses to pay. Brokers
 * sharing one sink and scope share one ceiling.
 */
package com.zalsavan.payment.x402;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zalsavan.accountability.AgentLiabilityRecord;
import com.zalsavan.accountability.AuditQuery;
import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.accountability.LiabilitySink;
import com.zalsavan.identity.AgentPrincipal;
import com.zalsavan.payment.Quote;
import com.zalsavan.payment.Service;
import com.zalsavan.payment.Settlement;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.X402ResourceServer;

/** Quotes and settles through the broker against the stand-in resource server in stubs/. */
class X402PaymentBrokerTest {

    static final AgentPrincipal PAYER = new AgentPrincipal("payer-1", "1");
    static final AgentPrincipal PAYEE = new AgentPrincipal("payee-1", "1");
    /**
     * KEY_WALLET signs with a real key; FAKE_WALLET returns fake signatures that the payment step
     * refuses.
     */
    static final Wallet KEY_WALLET = Web3jWallet.fromPrivateKey(TransferAuthorizationTest.KEY, Network.BASE_SEPOLIA);
    static final Wallet FAKE_WALLET = InMemoryWallet.forTesting("0x" + "ab".repeat(20), Network.BASE_SEPOLIA);

    /**
     * Scripted servers started by odd(), stopped after each test.
     */
    private final List<HttpServer> oddServers = new ArrayList<>();
    private X402ResourceServer stub;

    /** Keeps records in memory and answers queries by agent and time, as a caller's sink would. */
    static class ListSink implements LiabilitySink {
        final List<AgentLiabilityRecord> records = new CopyOnWriteArrayList<>();

        @Override
        public void record(AgentLiabilityRecord record) {
            records.add(record);
        }

        @Override
        public Stream<AgentLiabilityRecord> query(AuditQuery query) {
            return records.stream().filter(r -> r.agentId().equals(query.agentId())
                    && !r.timestamp().isBefore(query.from()));
        }
    }

    @BeforeEach
    void startStub() throws IOException {
        // A fresh stub for each test, so a test that stops it leaves the next one unaffected.
        stub = X402ResourceServer.start("0");
    }

    @AfterEach
    void stopServers() {
        stub.stop();
        oddServers.forEach(s -> s.stop(0));
    }

    static X402PaymentBroker broker(Wallet wallet, LiabilitySink sink, AuthorityScope scope) {
        // Every broker pays on BASE_SEPOLIA through the same facilitator URI; a null sink or scope
        // is accepted and means none.
        return X402PaymentBroker.create(X402Config.builder().wallet(wallet).network(Network.BASE_SEPOLIA)
                .facilitator(URI.create("http://127.0.0.1:1/")).liabilitySink(sink).authorityScope(scope).build());
    }

    /**
     * The URL and an explicit idempotency key go into metadata only when given; with no key the
     * broker derives one, equal for equal services.
     */
    static Service service(String url, String idempotencyKey, BigDecimal expected) {
        Map<String, String> metadata = new HashMap<>();
        if (url != null) {
            metadata.put(X402PaymentBroker.METADATA_RESOURCE_URL, url);
        }
        if (idempotencyKey != null) {
            metadata.put("idempotencyKey", idempotencyKey);
        }
        return new Service("weather", BigDecimal.ONE, Optional.ofNullable(expected), metadata);
    }

    Quote quote(X402PaymentBroker broker, String key) {
        // Quotes the stub's weather resource for the fixed payer and payee, under an explicit
        // idempotency key if one is given.
        return broker.quote(PAYER, PAYEE, service(stub.uri() + "weather", key, null));
    }

    /** A server that gives the replies ("STATUS BODY") in turn, the last one from then on. */
    String odd(String... replies) throws IOException {
        // Binds the loopback address on a port the system chooses.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<>(List.of(replies));
        server.createContext("/", exchange -> {
            // Polls while more than one reply remains and only peeks at the last, so the last
            // reply repeats for every later request.
            String reply = queue.size() > 1 ? queue.poll() : queue.peek();
            // A reply is a three-digit status, one space, then the body; for example "402 not
            // json" sends status 402 with the body "not json".
            byte[] body = reply.substring(4).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(reply.substring(0, 3)), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        oddServers.add(server);
        // Every path reaches the single "/" context; /r is just the resource path handed to the
        // broker.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/r";
    }

    /**
     * Builds a 402 reply whose single accepts entry asks for an exact payment of this amount on
     * the given network, to a fixed payee and asset.
     */
    static String accepts(String network, long amount) {
        return "402 {\"accepts\":[{\"scheme\":\"exact\",\"network\":\"" + network + "\",\"maxAmountRequired\":\""
                + amount + "\",\"payTo\":\"0x1111111111111111111111111111111111111111\","
                + "\"asset\":\"0x036CbD53842c5426634e7929541eC2318f3dCF7e\",\"maxTimeoutSeconds\":60}]}";
    }

    @Test
    void quotesTheStandInPriceInUsd() {
        Quote quote = quote(broker(KEY_WALLET, null, null), null);
        // The stub's price comes back with six decimal places, and the default 60-second quote TTL
        // sets expiresAt.
        assertEquals(new BigDecimal("1.500000"), quote.priceUSD());
        assertEquals(Duration.ofSeconds(60), Duration.between(quote.issuedAt(), quote.expiresAt()));
        // Without an explicit key, two quotes of the same service from different brokers get the
        // same idempotency key.
        assertEquals(quote.idempotencyKey(), quote(broker(KEY_WALLET, null, null), null).idempotencyKey());
        // An expected price of 1.4930 is accepted, about 47 bps under 1.500000 and inside the 50
        // bps default slippage; the quote keeps the probed price, not the expected one.
        assertEquals(new BigDecimal("1.500000"), broker(KEY_WALLET, null, null)
                .quote(PAYER, PAYEE, service(stub.uri() + "w", null, new BigDecimal("1.4930"))).priceUSD());
    }

    @Test
    void quoteRefusesWhatItCannotPay() throws IOException {
        X402PaymentBroker broker = broker(KEY_WALLET, null, null);
        X402ResourceServer mainnet = X402ResourceServer.start("0", "1500000", "0x1111111111111111111111111111111111111111",
                "0x036CbD53842c5426634e7929541eC2318f3dCF7e", "USDC", "2", "base-mainnet");
        try {
            // Each must fail at quote time: no resource URL, a 200 instead of a 402, a 402 that is
            // not JSON, an empty accepts list, a base-mainnet requirement for a base-sepolia
            // broker, and an expected price of 1.49, about 67 bps off 1.500000 and beyond the 50
            // bps default.
            for (Service bad : List.of(
                    service(null, null, null),
                    service(odd("200 {}"), null, null),
                    service(odd("402 not json"), null, null),
                    service(odd("402 {\"accepts\":[]}"), null, null),
                    service(mainnet.uri() + "weather", null, null),
                    service(stub.uri() + "weather", null, new BigDecimal("1.49")))) {
                assertThrows(QuoteRejectedException.class, () -> broker.quote(PAYER, PAYEE, bad));
            }
        } finally {
            // Stopped in finally, so it is released even when an assertion fails.
            mainnet.stop();
        }
    }

    @Test
    void settlesOnceThenAnswersAlreadySettledWithoutARequest() {
        X402PaymentBroker broker = broker(KEY_WALLET, null, null);
        Quote quote = quote(broker, null);
        Settlement.Settled settled = assertInstanceOf(Settlement.Settled.class, broker.settle(quote));
        // A transaction id is 0x and 64 lowercase hex digits; the id itself is the failure
        // message.
        assertTrue(settled.transactionId().matches("0x[0-9a-f]{64}"), settled.transactionId());

        // With the stub stopped, the second settle cannot reach the resource, so AlreadySettled
        // with the first transaction id must come from the broker's own record of the idempotency
        // key.
        stub.stop();
        Settlement again = broker.settle(quote);
        assertEquals(settled.transactionId(), assertInstanceOf(Settlement.AlreadySettled.class, again).transactionId());
    }

    @Test
    void settleRejectsOrExpiresWhatItCannotPay() throws IOException {
        X402PaymentBroker broker = broker(KEY_WALLET, null, null);
        Quote quote = quote(broker, null);
        // A quote whose expiresAt equals issuedAt is already expired, so settle returns Expired
        // without paying.
        assertInstanceOf(Settlement.Expired.class, broker.settle(expired(quote)));

        // A quote made by one broker is settled by another; the fake wallet's signature is refused
        // when paying.
        assertTrue(rejection(broker(FAKE_WALLET, null, null), quote(broker, "fake")).startsWith("facilitator rejected payment"));

        // The quote sees 1_000_000 and the settle's re-probe sees 2_000_000, the repeated last
        // reply, so the price rose between quote and payment.
        String rising = odd(accepts("base-sepolia", 1_000_000), accepts("base-sepolia", 2_000_000));
        assertTrue(rejection(broker, broker.quote(PAYER, PAYEE, service(rising, null, null))).startsWith("re-probed price"));

        // The quote and the re-probe both see 1_000_000; the paid request then gets the repeated
        // 500, which the reason reports.
        String failing = odd(accepts("base-sepolia", 1_000_000), accepts("base-sepolia", 1_000_000), "500 down");
        assertTrue(rejection(broker, broker.quote(PAYER, PAYEE, service(failing, null, null))).contains("status 500"));

        stub.stop();
        // Without the stub the re-probe cannot connect, so the untouched default-key quote is
        // rejected before any payment.
        assertTrue(rejection(broker, quote).startsWith("re-probe failed"));
    }

    /** The same quote, expired at the instant it was issued. */
    static Quote expired(Quote quote) {
        // Sets expiresAt to issuedAt, and Quote.isExpired treats reaching expiresAt as expired.
        return new Quote(quote.quoteId(), PAYER, PAYEE, quote.service(), quote.priceUSD(),
                quote.idempotencyKey(), quote.issuedAt(), quote.issuedAt());
    }

    static String rejection(X402PaymentBroker broker, Quote quote) {
        // Fails the test unless the outcome is Rejected, and returns its reason.
        return assertInstanceOf(Settlement.Rejected.class, broker.settle(quote)).reason();
    }

    @Test
    void spendCeilingCountsOnlySettledPaymentsAndEveryAttemptIsRecorded() {
        ListSink sink = new ListSink();
        AuthorityScope scope = new AuthorityScope(Instant.now().minusSeconds(1), Instant.now().plusSeconds(600),
                Optional.of(new BigDecimal("3.00")));
        // Both brokers share the sink and the scope, so payments settled through either count
        // toward the same 3.00 ceiling.
        X402PaymentBroker fake = broker(FAKE_WALLET, sink, scope);
        X402PaymentBroker real = broker(KEY_WALLET, sink, scope);

        // At 1.500000 each, the refused and expired attempts add nothing, first and second bring
        // the total to 3.00, and third would make 4.50, so it is rejected. Had failed attempts
        // counted, second would already have gone over.
        rejection(fake, quote(fake, "refused"));
        assertInstanceOf(Settlement.Expired.class, real.settle(expired(quote(real, "stale"))));
        assertInstanceOf(Settlement.Settled.class, real.settle(quote(real, "first")));
        assertInstanceOf(Settlement.Settled.class, real.settle(quote(real, "second")));
        assertTrue(rejection(real, quote(real, "third")).startsWith("mandate ceiling exceeded"));

        // Five attempts leave five records in order; outcomes starting with ERROR mark the
        // refused, expired and over-ceiling attempts, so failures are recorded too.
        assertEquals(List.of(true, true, false, false, true),
                sink.records.stream().map(r -> r.outcome().orElseThrow().startsWith("ERROR")).toList());
        // Every attempt, expired ones included, is recorded under the action name x402.settle.
        assertTrue(sink.records.stream().allMatch(r -> "x402.settle".equals(r.action().name())));
    }

    @Test
    void spendCeilingRejectsWithoutASinkOrPastTheScope() {
        AuthorityScope ceiling = new AuthorityScope(Instant.now(), Instant.now().plusSeconds(600),
                Optional.of(new BigDecimal("100")));
        // A ceiling with no sink refuses even a 1.5 payment under a ceiling of 100.
        assertTrue(rejection(broker(KEY_WALLET, null, ceiling), quote(broker(KEY_WALLET, null, null), "a"))
                .startsWith("mandate ceiling exceeded"));

        AuthorityScope expired = new AuthorityScope(Instant.now().minusSeconds(600), Instant.now().minusSeconds(1),
                Optional.of(new BigDecimal("100")));
        // An expired scope is refused before the ceiling is checked, with or without a sink, and
        // also when it has no ceiling.
        assertTrue(rejection(broker(KEY_WALLET, new ListSink(), expired), quote(broker(KEY_WALLET, null, null), "b"))
                .startsWith("AuthorityScope expired"));

        AuthorityScope expiredUnlimited = new AuthorityScope(Instant.now().minusSeconds(600),
                Instant.now().minusSeconds(1), Optional.empty());
        assertTrue(rejection(broker(KEY_WALLET, null, expiredUnlimited), quote(broker(KEY_WALLET, null, null), "c"))
                .startsWith("AuthorityScope expired"));
    }

    @Test
    void concurrentSettlesOfOnePayerStayUnderTheCeiling() throws Exception {
        // The sink's query blocks until both settles have queried, for at most one second, so both
        // read the records before either records a payment. If the broker holds the second settle
        // back until the first finishes, the first waits out the timeout instead of hanging.
        CountDownLatch bothQueried = new CountDownLatch(2);
        ListSink sink = new ListSink() {
            @Override
            public Stream<AgentLiabilityRecord> query(AuditQuery query) {
                bothQueried.countDown();
                try {
                    bothQueried.await(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return super.query(query);
            }
        };
        // A ceiling of 2.00 fits one 1.500000 payment but not two, which would total 3.00.
        AuthorityScope scope = new AuthorityScope(Instant.now().minusSeconds(1), Instant.now().plusSeconds(600),
                Optional.of(new BigDecimal("2.00")));
        X402PaymentBroker broker = broker(KEY_WALLET, sink, scope);
        List<Callable<Settlement>> settles = Stream.of(quote(broker, "one"), quote(broker, "two"))
                .<Callable<Settlement>>map(q -> () -> broker.settle(q)).toList();
        // Both settles run at once; closing the pool waits for them to finish.
        try (ExecutorService pool = Executors.newFixedThreadPool(2)) {
            List<Settlement> outcomes = new ArrayList<>();
            for (Future<Settlement> f : pool.invokeAll(settles)) {
                outcomes.add(f.get());
            }
            // Exactly one settles; the other must not, even though both queried the sink before
            // either payment was recorded.
            assertEquals(1, outcomes.stream().filter(Settlement.Settled.class::isInstance).count());
        }
    }
}
