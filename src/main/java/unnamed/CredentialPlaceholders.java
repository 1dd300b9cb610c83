package unnamed;

/** Tells a credential that was never filled in. */
public final class CredentialPlaceholders {
    private CredentialPlaceholders() {
    }

    /** True for a blank value or a "YOUR_..." placeholder. */
    public static boolean isPlaceholder(String value) {
        return value == null || value.trim().isEmpty() || value.trim().startsWith("YOUR_");
    }
}
