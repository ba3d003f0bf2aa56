/*
 * Holds what a finished API call returns: the response body, any Set-Cookie values and the request
 * URL, from which getOrigin derives scheme and host.
 */
package jp.co.valvilio.reward.rewardsdk.g.c;

import java.net.URL;
import java.util.List;

/**
 * Class to hold data from the Responses object from API calls
 */
public class ApiResponse {
    private List<String> cookies;
    private String body;
    private URL url;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public void setCookies(List<String> cookies) {
        this.cookies = cookies;
    }

    public List<String> getCookies() {
        return this.cookies;
    }

    public String getOrigin() {
        return url.getProtocol() + "://" + url.getHost();
    }

}
