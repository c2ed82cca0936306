package io.presage.else_.do_;

import java.util.List;

/**
 * One API key's settings out of a profig.
 */
public class BenimaruNikaido {

    /**
     * The ads configuration of one API key.
     */
    public static class KyoKusanagi {

        private final int adsTimeout;

        public KyoKusanagi(int adsTimeout) {
            this.adsTimeout = adsTimeout;
        }

        public int getAdsTimeout() {
            return adsTimeout;
        }
    }

    private final String apiKey;
    private final boolean dataOptin;
    private final KyoKusanagi adsConfig;
    private final List<String> optins;

    public BenimaruNikaido(String apiKey, boolean dataOptin, KyoKusanagi adsConfig, List<String> optins) {
        this.apiKey = apiKey;
        this.dataOptin = dataOptin;
        this.adsConfig = adsConfig;
        this.optins = optins;
    }

    public String getApiKey() {
        return apiKey;
    }

    public boolean isDataOptin() {
        return dataOptin;
    }

    public KyoKusanagi getAdsConfig() {
        return adsConfig;
    }

    /**
     * The opt-ins such as "launch" and "ads".
     */
    public List<String> getOptins() {
        return optins;
    }
}
