/*
 * Company settings: the dispatch server base URL, a region code that stays null unless assigned,
 * and a US default country built fresh on each call.
 */
package lct.vdispatch.appBase;

import lct.vdispatch.appBase.utils.Country;

public class CompanyConfig {

    public static String BASE_URL_COMPANY = "https://dispatch.example:4443";

    public static String FIXED_REGION_CODE;

    public static Country getDefaultCountry() {
        Country defaultCountry = new Country();
        defaultCountry.setCode("US");
        defaultCountry.setDialCode("+1");

        return defaultCountry;
    }

}
