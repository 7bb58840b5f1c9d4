// Stand-in for the ad SDK's request of the native ad (ads are not rebuilt): carries nothing.
package unnamed;

public class AdConfig {
    public static class Builder {
        public AdConfig build() {
            return new AdConfig();
        }
    }
}
