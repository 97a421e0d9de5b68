package com.zalsavan.payment.x402;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;

/**
 * Reference {@link Wallet} factory that resolves a private key from
 * an environment variable and returns a {@link Web3jWallet}.
 *
 * <p>Convention (followed by adopters who use this helper):
 *
 * <pre>
 * X402_PRIVATE_KEY        = &lt;MAINNET hex private key&gt;
 * X402_SEPOLIA_PRIVATE_KEY = &lt;SEPOLIA hex private key&gt;  (optional)
 * </pre>
 *
 * <p>This is NOT a full password-protected keystore file reader. It
 * is a small helper that makes the common dev-machine pattern
 * discoverable + uniformly formatted across SDK consumers.
 * Production deployments should use a vault, KMS or HSM via a
 * custom {@link Wallet} implementation.
 */
public final class EnvKeystoreWallet {

    public static final String PRIVATE_KEY_SUFFIX = "_PRIVATE_KEY";

    /**
     * Holds only static factory methods, so it is never instantiated.
     */
    private EnvKeystoreWallet() {}

    /**
     * Reads {@code &lt;envVarPrefix&gt;_PRIVATE_KEY} from the process
     * environment and constructs a {@link Web3jWallet} on the given
     * network. Throws if the env var is missing or blank.
     *
     * @param envVarPrefix typically "X402" or "X402_SEPOLIA"
     * @param network       the network to bind the wallet to
     */
    public static Web3jWallet fromEnv(String envVarPrefix, Network network) {
        return fromEnv(envVarPrefix, network, System::getenv);
    }

    /**
     * Test-friendly variant that takes an explicit env-lookup
     * function. Production callers should use {@link
     * #fromEnv(String, Network)}.
     */
    public static Web3jWallet fromEnv(String envVarPrefix,
                                        Network network,
                                        Function<String, String> envLookup) {
        // All arguments are checked up front, before the environment is read.
        Objects.requireNonNull(envVarPrefix, "envVarPrefix");
        Objects.requireNonNull(network, "network");
        Objects.requireNonNull(envLookup, "envLookup");
        if (envVarPrefix.isBlank()) {
            throw new IllegalArgumentException("envVarPrefix cannot be blank");
        }
        // Locale.ROOT keeps upper-casing independent of the default locale, so "x402_sepolia"
        // always becomes "X402_SEPOLIA_PRIVATE_KEY".
        String pkVar = envVarPrefix.toUpperCase(Locale.ROOT) + PRIVATE_KEY_SUFFIX;
        String pkValue = envLookup.apply(pkVar);
        // Blank counts as missing. The message names only the variable, never its value.
        if (pkValue == null || pkValue.isBlank()) {
            throw new MissingEnvVarException(pkVar + " is not set — required to construct the wallet");
        }
        // Trimmed so stray whitespace or a trailing newline from a shell export does not reach key
        // parsing.
        return Web3jWallet.fromPrivateKey(pkValue.trim(), network);
    }

    /**
     * Thrown when {@code &lt;prefix&gt;_PRIVATE_KEY} is missing or
     * blank in the environment.
     */
    public static final class MissingEnvVarException extends RuntimeException {
        public MissingEnvVarException(String message) { super(message); }
    }
}
