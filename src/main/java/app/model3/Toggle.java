/*
 * Holds one flag that is false until setEnabled, which returns this so calls can chain.
 */
package app.model3;

public class Toggle {

    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public Toggle setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

}
