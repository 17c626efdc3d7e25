package io.oblatec.sdk.consent

/**
 * Consent string source which method was use to set consent string.
 */
enum class ConsentStringSource(val value: String) {
    /**
     * A function call was used to set Consent String
     */
    Function("function"),

    /**
     * CMP of the device has been used by sdk to take Consent String
     */
    Device(value = "device"),

    /**
     * Nothing from mentioned above
     */
    None(value = "");
}
