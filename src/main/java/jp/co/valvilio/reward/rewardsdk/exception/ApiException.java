package jp.co.valvilio.reward.rewardsdk.exception;

/**
 * A failed API call: the status code and what went wrong.
 */
public class ApiException extends Exception {
    public ApiException(int code, String message) {
        // The message is the code, a space, then the text, for example "200 Connection failed".
        super(code + " " + message);
    }
}
