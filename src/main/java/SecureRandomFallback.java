import java.util.Random;

/**
 * The random source for a VM that has no SHA1PRNG: a plain Random, seeded from the clock.
 */
public final class SecureRandomFallback {
    public static Random create() {
        return new Random(System.currentTimeMillis() ^ System.nanoTime());
    }
}
