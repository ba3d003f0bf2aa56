package jp.co.valvilio.reward.rewardsdk.exception;

/**
 * An address that cannot be built or read.
 */
public class MalformedUrlException extends Exception {
    /**
     * Distinct from java.net.MalformedURLException, whose name differs only in case.
     */
    public MalformedUrlException(String message) {
        super(message);
    }
}
