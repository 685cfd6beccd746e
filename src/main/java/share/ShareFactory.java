/*
 * Holds one SystemShareSender and returns that same instance to every caller.
 */
package share;

/**
 * Hands out the app's share sender.
 */
public final class ShareFactory {
    public static final ShareFactory instance = new ShareFactory();
    private final ShareSender shareImpl = new SystemShareSender();

    private ShareFactory() {
    }

    public ShareSender getShareImpl() {
        return shareImpl;
    }
}
