package com.pelvera.android.framework.photoeditor;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * A class representing custom effects. Provide string values given in
 * EffectFactory and parameters(optional)
 */
public class CustomEffect {

    private final Map<String, Object> mapParameters;
    private final String sEffectName;

    CustomEffect(Builder builder) {
        this.sEffectName = builder.sEffectName;
        // The builder's map is shared, not copied. Later setParameter calls on the same builder
        // change every effect already built from it.
        this.mapParameters = builder.mapParameters;
    }

    /**
     * Obtain the string value required to set effect.
     * @return short string value representing the effect
     */
    public String getEffectName() {
        return sEffectName;
    }

    /**
     * Obtain the map of parameter values for the corresponding effect factory value.
     * {@link #getEffectName()}
     * @return map of String k-v pair parameters.
     */
    public Map<String,Object> getParameters() { return mapParameters; }

    /**
     * The builder class used to construct the CustomEffect object.
     */
    public static class Builder {

        final String sEffectName;
        final Map<String, Object> mapParameters = new HashMap<String, Object>();

        /**
         * Initiating builder with Effect key string
         * @param sEffectName A short string value representing the effect
         */
        public Builder(String sEffectName) throws RuntimeException {
            // Both null and empty names are rejected.
            if (TextUtils.isEmpty(sEffectName))
                throw new RuntimeException("Effect name cannot be empty."
                        + "Please provide effect name from EffectFactory");
            this.sEffectName = sEffectName;
        }

        /**
         * Sets the parameter for the effect factory key. In case of multiple
         * parameters for the effect, this method can be called repeatedly. Any parameter
         * keys already present in the map will be overridden
         * @param sParamKey String value mapping to the parameter
         * @param sParamValue parameter value to be set
         * @return A reference to builder so that the method can be chained
         */
        public Builder setParameter(String sParamKey, Object sParamValue) {
            // Putting an existing key again replaces its earlier value.
            mapParameters.put(sParamKey, sParamValue);
            return this;
        }

        /**
         * Build the effect with the provided configuration.
         *
         * @return CustomEffect object with the given parameters
         */
        public CustomEffect build() {
            return new CustomEffect(this);
        }
    }
}
