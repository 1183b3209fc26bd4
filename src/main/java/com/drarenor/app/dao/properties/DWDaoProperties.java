package com.drarenor.app.dao.properties;

/**
 * Settings of the DAO layer; one shared instance that the application configures.
 */
public class DWDaoProperties {

    private static final DWDaoProperties DEFAULT_PROPERTIES = new DWDaoProperties();

    private final MgmtFieldProperties mgmtFieldProperties = new MgmtFieldProperties();

    /**
     * The secret that the column crypto key is made from.
     */
    private String cryptoKey;

    public static DWDaoProperties getDefaultProperties() {
        return DEFAULT_PROPERTIES;
    }

    public MgmtFieldProperties getMgmtFieldProperties() {
        return mgmtFieldProperties;
    }

    public String getCryptoKey() {
        return cryptoKey;
    }

    public void setCryptoKey(String cryptoKey) {
        this.cryptoKey = cryptoKey;
    }

    /**
     * Management field settings: off by default, with no resolver class.
     */
    public static class MgmtFieldProperties {

        private boolean mgmtFieldEnabled;

        private boolean mgmtFieldIgnoreCustomValue;

        /**
         * Class name of the application's IDWManagementFieldResolver.
         */
        private String mgmtFieldResolver;

        public boolean isMgmtFieldEnabled() {
            return mgmtFieldEnabled;
        }

        public void setMgmtFieldEnabled(boolean mgmtFieldEnabled) {
            this.mgmtFieldEnabled = mgmtFieldEnabled;
        }

        public boolean isMgmtFieldIgnoreCustomValue() {
            return mgmtFieldIgnoreCustomValue;
        }

        public void setMgmtFieldIgnoreCustomValue(boolean mgmtFieldIgnoreCustomValue) {
            this.mgmtFieldIgnoreCustomValue = mgmtFieldIgnoreCustomValue;
        }

        public String getMgmtFieldResolver() {
            return mgmtFieldResolver;
        }

        public void setMgmtFieldResolver(String mgmtFieldResolver) {
            this.mgmtFieldResolver = mgmtFieldResolver;
        }
    }
}
