package unnamed;

/** Throws a checked exception on without declaring it. */
public final class ThrowHelper {
    private ThrowHelper() {
    }

    public static void rethrow(Throwable error) {
        ThrowHelper.<RuntimeException>throwUnchecked(error);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwUnchecked(Throwable error) throws T {
        throw (T) error;
    }
}
