package jp.co.valvilio.reward.rewardsdk.config.base;

/**
 * Where the SDK runs: LOCAL is a server on this machine (plain http, cookies without "secure"), STG
 * the staging service, PROD the live one.
 */
public enum Environment {
    /**
     * RewardConfig maps rewardenvironment to these with valueOf, which needs the exact,
     * case-sensitive name.
     */
    LOCAL, STG, PROD
}
