package jp.co.valvilio.reward.rewardsdk.network.request;

/**
 * The HTTP methods the API uses, with the name a connection is given.
 */
public enum HttpMethod {
    GET("GET"), POST("POST");

    /**
     * The name a connection is given; here it is always the constant's own name.
     */
    private final String value;

    HttpMethod(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
