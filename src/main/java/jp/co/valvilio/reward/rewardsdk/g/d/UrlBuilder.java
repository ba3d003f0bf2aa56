package jp.co.valvilio.reward.rewardsdk.g.d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.valvilio.reward.rewardsdk.exception.MalformedUrlException;

/**
 * Helper class for building URLS.
 */
public class UrlBuilder {
    private String baseUrl;
    private String port;
    private List<String> pathSegments = new ArrayList<>();
    /**
     * A repeated name keeps only its last value, and the order of parameters in the built URL is
     * not fixed.
     */
    private Map<String, String> queryParams = new HashMap<>();

    /**
     * @return the parsed URL
     * @throws MalformedUrlException
     */
    public String build() throws MalformedUrlException {
        // Validate parameters
        if (baseUrl == null) {
            throw new MalformedUrlException("URL is null");
        }
        // Build the resulting string
        StringBuilder sb = new StringBuilder();
        // Base url
        sb.append(baseUrl);
        // Port
        if (port != null && !"".equals(port)) {
            // A null or empty port adds nothing.
            sb.append(":");
            sb.append(port);
        }
        // Path segments
        if (!pathSegments.isEmpty()) {
            for (String seg : pathSegments) {
                // Each segment gets a leading "/", so a base URL ending in "/" produces "//".
                sb.append("/");
                sb.append(seg);
            }
        }
        // Query parameters
        if (!queryParams.isEmpty()) {
            // Append generic separator
            sb.append("?");
            // For each parameters append the key-value pair followed by ampersand
            for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Names and values are appended as given, with no percent-encoding, so callers
                // pass text that is already encoded.
                sb.append(key);
                sb.append("=");
                sb.append(value);
                sb.append("&");
            }
            // Remove the final amphersand
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Set the base url
     * @param url
     * @return
     */
    public UrlBuilder setBaseUrl(String url) {
        this.baseUrl = url;
        return this;
    }

    /**
     * Add query parameter name and value
     * @param name
     * @param value
     * @return
     */
    public UrlBuilder addQuery(String name, String value) {
        this.queryParams.put(name, value);
        return this;
    }

    /**
     * Set the port of the url
     * @param port
     * @return
     */
    public UrlBuilder setPort(String port) {
        this.port = port;
        return this;
    }

    /**
     * Add path segment for url
     * @param seg
     * @return
     */
    public UrlBuilder addPath(String seg) {
        this.pathSegments.add(seg);
        return this;
    }
}
