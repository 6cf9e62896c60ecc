package lct.vdispatch.appBase.utils;

/**
 * A country for phone numbers: its ISO code and dial code.
 */
public class Country {
    private String code;
    private String dialCode;

    public void setCode(String code) { this.code = code; }

    /**
     * There is no getter for code; only dialCode can be read back.
     */
    public String getDialCode() { return dialCode; }

    public void setDialCode(String dialCode) { this.dialCode = dialCode; }
}
