package jp.co.valvilio.reward.rewardsdk.config.signin;

/**
 * The sign-in set-up the reward server answers: whether sign-in is enabled, the address of the
 * sign-in form, the address a failed sign-in ends on, and the script (a format taking the escaped
 * id and password) that fills in and submits the form.
 */
public class SigninConfig {
    private final boolean enabled;
    private final String startUrl;
    private final String endUrl;
    private final String script;

    /**
     * Every field is final and set once here; the addresses are not checked.
     */
    public SigninConfig(boolean enabled, String startUrl, String endUrl, String script) {
        this.enabled = enabled;
        this.startUrl = startUrl;
        this.endUrl = endUrl;
        this.script = script;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getStartUrl() {
        return startUrl;
    }

    public String getEndUrl() {
        return endUrl;
    }

    public String getScript() {
        return script;
    }
}
